/*
 * A validator checks an ID token's claims and throws Error naming the first rule that fails.
 * DefaultIdTokenValidator runs its checks in a fixed order against one time read from OidcClock.
 */
package com.okta.authfoundation.client.kmp

import com.okta.authfoundation.jwt.Jwt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Validates the claims of an ID token; a failure throws [Error]. */
interface IdTokenValidator {
    suspend fun validate(issuerUrl: String, clientId: String, idToken: Jwt, clock: OidcClock, parameters: Parameters)

    /** The nonce and max_age of the request, when it had them. */
    class Parameters(val nonce: String?, val maxAge: Int?)

    /** A failed check; [identifier] names it, e.g. "invalid_issuer". */
    class Error(message: String, val identifier: String) : IllegalStateException(message)
}

/** Checks iss, aud, alg (RS256), exp, iat (at most 5 minutes ahead), nonce and max_age. */
class DefaultIdTokenValidator : IdTokenValidator {
    override suspend fun validate(
        issuerUrl: String,
        clientId: String,
        idToken: Jwt,
        clock: OidcClock,
        parameters: IdTokenValidator.Parameters,
    ) {
        val claims = idToken.claims
        // Only JSON strings count, so a numeric iss gives null and fails the check.
        fun JsonElement?.text() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Only unquoted numbers count and decimals are cut, so 100.9 gives 100 while "100" gives
        // null.
        fun time(name: String) = (claims[name] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull?.toLong()
        fun ensure(ok: Boolean, identifier: String, message: String) {
            if (!ok) throw IdTokenValidator.Error(message, identifier)
        }
        // Read once, so every time check below uses the same instant.
        val now = clock.currentTimeEpochSecond()
        ensure(claims["iss"].text() == issuerUrl, "invalid_issuer", "The ID token's iss is not the issuer.")
        val aud = claims["aud"]
        // aud may be a string or an array; an array passes when any string element equals the
        // client id.
        ensure(
            aud.text() == clientId || (aud as? JsonArray)?.any { it.text() == clientId } == true,
            "invalid_audience",
            "The ID token's aud does not hold the client id.",
        )
        ensure(idToken.header.alg == "RS256", "invalid_algorithm", "The ID token's alg is not RS256.")
        // exp must be strictly after now, so exp equal to now fails.
        ensure(time("exp")?.let { it > now } == true, "expired", "The ID token has no exp or has expired.")
        // With now 1000, an iat of 1300 passes and 1301 fails.
        ensure(time("iat")?.let { it <= now + 300 } == true, "issued_at_future", "The ID token has no iat or is issued in the future.")
        parameters.nonce?.let { ensure(claims["nonce"].text() == it, "nonce_mismatch", "The ID token's nonce does not match.") }
        // Checked only when the request sent max_age. With max_age 600 and now 1000, auth_time 400
        // passes and 399 fails.
        parameters.maxAge?.let { maxAge ->
            ensure(time("auth_time")?.let { now - it <= maxAge } == true, "max_age_exceeded", "The ID token has no auth_time or exceeds max_age.")
        }
    }
}
