/*
 * Holds every TokenInfo field in a data class, so equality and copy work on all fields. The
 * secondary constructor takes clientId and issuerUrl from a client configuration. toTokenData
 * rebuilds any TokenInfo under a chosen id; CredentialImpl uses it to keep a refreshed token under
 * the credential's id.
 */
package com.okta.authfoundation.credential.kmp

import com.okta.authfoundation.client.OAuth2ClientConfiguration
import com.okta.authfoundation.client.TokenInfo

/**
 * A [TokenInfo] that a [TokenStorage] keeps.
 */
public data class TokenData(
    override val id: String,
    override val tokenType: String,
    override val expiresIn: Int,
    override val accessToken: String,
    override val scope: String?,
    override val refreshToken: String?,
    override val idToken: String?,
    override val deviceSecret: String?,
    override val issuedTokenType: String?,
    override val clientId: String,
    override val issuerUrl: String,
) : TokenInfo {
    /**
     * Only clientId and issuerUrl are read from clientSettings.
     */
    public constructor(
        id: String,
        tokenType: String,
        expiresIn: Int,
        accessToken: String,
        scope: String?,
        refreshToken: String?,
        idToken: String?,
        deviceSecret: String?,
        issuedTokenType: String?,
        clientSettings: OAuth2ClientConfiguration,
    ) : this(
        id, tokenType, expiresIn, accessToken, scope, refreshToken, idToken, deviceSecret,
        issuedTokenType, clientSettings.clientId, clientSettings.issuerUrl,
    )

    /**
     * With the default id, toTokenData turns any TokenInfo implementation into a TokenData with
     * the same id.
     */
    internal companion object {
        /** The same token under another [id]. */
        fun TokenInfo.toTokenData(id: String = this.id): TokenData = TokenData(
            id, tokenType, expiresIn, accessToken, scope, refreshToken, idToken, deviceSecret,
            issuedTokenType, clientId, issuerUrl,
        )
    }
}
