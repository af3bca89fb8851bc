package com.okta.authfoundation.client.internal

import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.credential.kmp.TokenData
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON answer of the token endpoint.
 */
@Serializable
internal class OAuth2TokenResponse(
    @SerialName("token_type") val tokenType: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("access_token") val accessToken: String,
    @SerialName("scope") val scope: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("device_secret") val deviceSecret: String? = null,
    @SerialName("issued_token_type") val issuedTokenType: String? = null,
) {
    /** A new id for each token, as a [TokenData] so that it can be stored. */
    fun toTokenInfo(clientId: String, issuerUrl: String): TokenInfo = TokenData(
        UUID.randomUUID().toString(), tokenType, expiresIn, accessToken, scope, refreshToken, idToken,
        deviceSecret, issuedTokenType, clientId, issuerUrl,
    )
}
