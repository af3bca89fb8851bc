package com.okta.authfoundation.jwt

import com.okta.authfoundation.claims.ClaimsProvider
import com.okta.authfoundation.claims.DefaultClaimsProvider
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The header of a [Jwt]. */
@Serializable
class JwtHeader(val alg: String, val kid: String? = null, val typ: String? = null)

/** A parsed JSON Web Token; made by [JwtParser], whose json ignores unknown keys in [deserializeClaims]. */
class Jwt internal constructor(
    val header: JwtHeader,
    override val claims: JsonObject,
    json: Json,
    private val signedPart: String,
    private val signature: ByteArray,
) : ClaimsProvider by DefaultClaimsProvider(claims, json) {
    /** True when an RSA key of [jwks] (the one with the header's kid, if any) verifies this RS256 token. */
    fun hasValidSignature(jwks: Jwks): Boolean {
        if (header.alg != "RS256") return false
        return jwks.keys.filter { it.kty == "RSA" && (header.kid == null || it.kid == header.kid) }.any { key ->
            runCatching {
                val decoder = Base64.getUrlDecoder()
                val spec = RSAPublicKeySpec(BigInteger(1, decoder.decode(key.n!!)), BigInteger(1, decoder.decode(key.e!!)))
                Signature.getInstance("SHA256withRSA").run {
                    initVerify(KeyFactory.getInstance("RSA").generatePublic(spec))
                    update(signedPart.toByteArray(Charsets.US_ASCII))
                    verify(signature)
                }
            }.getOrDefault(false)
        }
    }
}
