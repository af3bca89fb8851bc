package com.okta.authfoundation.credential.kmp.storage

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.json.JsonObject

/**
 * A stored token with its tags and ID-token claims ([payloadData]). [accessToken] holds the
 * token's UTF-8 bytes; [encryptionExtras] stays empty.
 */
@Entity(tableName = "CommonTokenEntity")
public data class TokenEntity(
    @PrimaryKey val id: String,
    val clientId: String,
    val issuerUrl: String,
    val tokenType: String,
    val expiresIn: Int,
    val accessToken: ByteArray,
    val scope: String?,
    val refreshToken: String?,
    val idToken: String?,
    val deviceSecret: String?,
    val issuedTokenType: String?,
    val issuedAt: Long,
    val tags: Map<String, String>,
    val payloadData: JsonObject,
    val encryptionExtras: Map<String, String>,
)
