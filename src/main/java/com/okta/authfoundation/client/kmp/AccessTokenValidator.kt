package com.okta.authfoundation.client.kmp

import com.okta.authfoundation.jwt.Jwt
import java.security.MessageDigest
import java.util.Base64

/** Validates an access token against the ID token's at_hash; a failure throws [Error]. */
interface AccessTokenValidator {
    suspend fun validate(accessToken: String, idToken: Jwt)

    class Error(message: String) : IllegalStateException(message)
}

/** Passes when at_hash is absent or matches the access token. */
class DefaultAccessTokenValidator : AccessTokenValidator {
    override suspend fun validate(accessToken: String, idToken: Jwt) {
        val atHash = idToken.deserializeClaims(IdTokenAtHash.serializer()).atHash ?: return
        if (atHash != leftHalfSha256(accessToken)) throw AccessTokenValidator.Error("at_hash does not match the access token.")
    }
}

/** base64url (no padding) of the left half of SHA-256 over the ASCII bytes of [value]. */
internal fun leftHalfSha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.US_ASCII))
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.copyOf(digest.size / 2))
}
