/*
 * Maps an id token's optional at_hash claim, which stays null when the claim is absent.
 */
package com.okta.authfoundation.client.kmp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class IdTokenAtHash(
    @SerialName("at_hash")
    val atHash: String? = null,
)
