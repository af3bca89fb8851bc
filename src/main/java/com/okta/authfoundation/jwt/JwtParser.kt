/*
 * Splits a compact JWT on dots, base64url-decodes the header, claims and signature, and builds a
 * Jwt. The Jwt keeps the first two parts, still encoded and joined by a dot, as the input its
 * signature check verifies.
 */
package com.okta.authfoundation.jwt

import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Parses compact JWTs on [dispatcher]; malformed input throws IllegalArgumentException. */
class JwtParser(json: Json, private val dispatcher: CoroutineDispatcher) {
    /**
     * Copies the caller's settings and adds ignoreUnknownKeys, so header fields other than alg,
     * kid and typ do not fail decoding.
     */
    private val json = Json(json) { ignoreUnknownKeys = true }

    suspend fun parse(jwt: String): Jwt = withContext(dispatcher) {
        val parts = jwt.split('.')
        // For example, "a.b" or "a.b.c.d" fails here before any decoding happens.
        require(parts.size == 3) { "A JWT must have three dot-separated parts." }
        val decoder = Base64.getUrlDecoder()
        val header = json.decodeFromString(JwtHeader.serializer(), decoder.decode(parts[0]).decodeToString())
        val claims = json.parseToJsonElement(decoder.decode(parts[1]).decodeToString()).jsonObject
        Jwt(header, claims, json, "${parts[0]}.${parts[1]}", decoder.decode(parts[2]))
    }
}
