/*
 * Maps an id token's optional ds_hash claim, which stays null when the claim is absent.
 */
package com.okta.authfoundation.client.kmp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class IdTokenDsHash(
    @SerialName("ds_hash")
    val dsHash: String? = null,
)
