package com.okta.authfoundation.credential.kmp

import com.okta.authfoundation.credential.TokenMetadata

/**
 * The persisted storage of tokens and their metadata, by token id.
 */
public interface TokenStorage {
    public suspend fun allIds(): List<String>

    public suspend fun metadata(id: String): TokenMetadata?

    public suspend fun setMetadata(metadata: TokenMetadata)

    /** Fails when a token with the same id is stored already. */
    public suspend fun add(token: TokenData, metadata: TokenMetadata)

    public suspend fun remove(id: String)

    /** Rewrites the stored token that has the same id, keeping its metadata. */
    public suspend fun replace(token: TokenData)

    public suspend fun getToken(id: String): TokenData?
}
