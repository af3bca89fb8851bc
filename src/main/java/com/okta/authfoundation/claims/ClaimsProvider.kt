/*
 * Exposes a JSON object of claims and decodes the whole object into a typed value.
 * DefaultClaimsProvider decodes with the Json instance it was given.
 */
package com.okta.authfoundation.claims

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Gives access to a set of JSON claims.
 */
public interface ClaimsProvider {
    public val claims: JsonObject

    public fun <T> deserializeClaims(deserializer: DeserializationStrategy<T>): T
}

public class DefaultClaimsProvider(
    override val claims: JsonObject,
    private val json: Json,
) : ClaimsProvider {
    /**
     * Errors from Json decoding propagate to the caller.
     */
    override fun <T> deserializeClaims(deserializer: DeserializationStrategy<T>): T =
        json.decodeFromJsonElement(deserializer, claims)
}
