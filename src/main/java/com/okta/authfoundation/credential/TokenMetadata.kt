package com.okta.authfoundation.credential

import kotlinx.serialization.json.JsonObject

/**
 * What is stored beside a token: its [tags], and in [payloadData] the claims of its ID token
 * (empty without one).
 */
public data class TokenMetadata(
    val id: String,
    val tags: Map<String, String>,
    val payloadData: JsonObject,
)
