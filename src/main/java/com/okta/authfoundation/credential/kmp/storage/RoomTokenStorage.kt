/*
 * Stores each token and its metadata as one TokenEntity row through TokenDao, converting in both
 * directions. Reads go through getById or allEntries. setMetadata and replace first read the
 * existing row, do nothing when the id is absent, and then write an updated copy back. The access
 * token is kept as UTF-8 bytes and decoded again on read.
 */
package com.okta.authfoundation.credential.kmp.storage

import com.okta.authfoundation.credential.TokenMetadata
import com.okta.authfoundation.credential.kmp.TokenData
import com.okta.authfoundation.credential.kmp.TokenStorage
import kotlinx.serialization.json.JsonObject

/**
 * A [TokenStorage] that keeps each token and its metadata as one row of [TokenDao].
 */
public class RoomTokenStorage(private val tokenDao: TokenDao) : TokenStorage {
    override suspend fun allIds(): List<String> = tokenDao.allEntries().map { it.id }

    override suspend fun metadata(id: String): TokenMetadata? =
        tokenDao.getById(id)?.let { TokenMetadata(it.id, it.tags, it.payloadData) }

    override suspend fun setMetadata(metadata: TokenMetadata) {
        // Only tags and payloadData change here; every token field in the row stays as it was.
        val entity = tokenDao.getById(metadata.id) ?: return
        tokenDao.updateTokenEntity(entity.copy(tags = metadata.tags, payloadData = metadata.payloadData))
    }

    override suspend fun add(token: TokenData, metadata: TokenMetadata) {
        // issuedAt is in whole epoch seconds; integer division drops the milliseconds, so 12345 ms
        // becomes 12.
        val now = System.currentTimeMillis() / 1000
        // The DAO insert aborts on a duplicate id, so add throws and the row already stored stays
        // unchanged.
        tokenDao.insertTokenEntity(token.toEntity(now, metadata.tags, metadata.payloadData))
    }

    override suspend fun remove(id: String) {
        tokenDao.getById(id)?.let { tokenDao.deleteTokenEntity(it) }
    }

    override suspend fun replace(token: TokenData) {
        val entity = tokenDao.getById(token.id) ?: return
        // The new token keeps the row's original issuedAt, tags and payloadData.
        tokenDao.updateTokenEntity(token.toEntity(entity.issuedAt, entity.tags, entity.payloadData))
    }

    override suspend fun getToken(id: String): TokenData? = tokenDao.getById(id)?.let {
        TokenData(
            it.id, it.tokenType, it.expiresIn, it.accessToken.decodeToString(), it.scope, it.refreshToken,
            it.idToken, it.deviceSecret, it.issuedTokenType, it.clientId, it.issuerUrl,
        )
    }

    /**
     * encryptionExtras is written as an empty map on every add and replace.
     */
    private fun TokenData.toEntity(issuedAt: Long, tags: Map<String, String>, payloadData: JsonObject) = TokenEntity(
        id, clientId, issuerUrl, tokenType, expiresIn, accessToken.encodeToByteArray(), scope, refreshToken,
        idToken, deviceSecret, issuedTokenType, issuedAt, tags, payloadData, emptyMap(),
    )
}
