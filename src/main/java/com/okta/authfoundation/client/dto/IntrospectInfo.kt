package com.okta.authfoundation.client.dto

import com.okta.authfoundation.claims.ClaimsProvider
import com.okta.authfoundation.claims.DefaultClaimsProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The answer of the introspection endpoint: whether the token is [active], and its claims.
 */
public class IntrospectInfo internal constructor(
    public val active: Boolean,
    claimsProvider: ClaimsProvider,
) : ClaimsProvider by claimsProvider {
    internal companion object {
        /** A missing or non-boolean "active" counts as inactive. */
        fun fromJsonObject(jsonObject: JsonObject, json: Json): IntrospectInfo = IntrospectInfo(
            jsonObject["active"]?.jsonPrimitive?.booleanOrNull == true,
            DefaultClaimsProvider(jsonObject, json),
        )
    }
}
