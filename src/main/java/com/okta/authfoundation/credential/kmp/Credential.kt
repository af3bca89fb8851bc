package com.okta.authfoundation.credential.kmp

import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.client.kmp.OAuth2Client
import com.okta.authfoundation.credential.events.DefaultCredentialChangedEvent
import com.okta.authfoundation.credential.kmp.TokenData.Companion.toTokenData
import com.okta.authfoundation.events.Event
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A stored token, with the calls that act on it.
 */
public interface Credential {
    public val id: String

    /** The stored token; a refresh replaces it. */
    public val token: TokenData

    public val tags: Map<String, String>

    /** Refreshes the token through the client and stores the new one under the same [id]. */
    public suspend fun refreshToken(): Result<TokenInfo>

    /** Removes the token from the storage, and the default id when it is this one. */
    public suspend fun delete(): Result<Unit>
}

internal class CredentialImpl(
    token: TokenData,
    private val client: OAuth2Client,
    override val tags: Map<String, String>,
    private val dataSource: CredentialDataSource,
    private val events: MutableSharedFlow<Event>,
    private val defaultIdStore: DefaultCredentialIdStore,
) : Credential {
    override val id: String = token.id

    @Volatile
    override var token: TokenData = token
        private set

    override suspend fun refreshToken(): Result<TokenInfo> = runCatching {
        val refreshToken = token.refreshToken ?: error("The token has no refresh token.")
        val refreshed = client.refreshToken(refreshToken).getOrThrow().toTokenData(id)
        dataSource.replaceToken(refreshed)
        token = refreshed
        refreshed
    }

    override suspend fun delete(): Result<Unit> = runCatching {
        dataSource.remove(id)
        if (defaultIdStore.getDefaultCredentialId().getOrThrow() == id) {
            defaultIdStore.clearDefaultCredentialId().getOrThrow()
            events.tryEmit(DefaultCredentialChangedEvent(null))
        }
    }
}
