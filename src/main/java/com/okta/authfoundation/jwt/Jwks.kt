package com.okta.authfoundation.jwt

import kotlinx.serialization.Serializable

/** A JSON Web Key Set. */
class Jwks(val keys: List<Jwk>)

/** A JSON Web Key; [n] and [e] are the base64url RSA modulus and exponent. */
class Jwk(val kty: String, val alg: String?, val kid: String?, val use: String?, val n: String?, val e: String?)

@Serializable
internal class SerializableJwks(val keys: List<SerializableJwk>) {
    fun toJwks(): Jwks = Jwks(keys.map { Jwk(it.kty, it.alg, it.kid, it.use, it.n, it.e) })
}

@Serializable
internal class SerializableJwk(
    val kty: String,
    val alg: String? = null,
    val kid: String? = null,
    val use: String? = null,
    val n: String? = null,
    val e: String? = null,
)
