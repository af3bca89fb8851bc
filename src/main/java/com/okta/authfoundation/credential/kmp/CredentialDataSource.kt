package com.okta.authfoundation.credential.kmp

import com.okta.authfoundation.client.TokenInfo
import com.okta.authfoundation.credential.TokenMetadata
import com.okta.authfoundation.credential.events.TokenStorageAccessErrorEvent
import com.okta.authfoundation.events.Event
import com.okta.authfoundation.jwt.JwtParser
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The manager's access to [storage]. When the storage throws, a [TokenStorageAccessErrorEvent] is
 * emitted and [onStorageError] is asked: true means handled, and the call gives null, empty or
 * nothing; otherwise the error propagates.
 */
internal class CredentialDataSource(
    private val storage: TokenStorage,
    private val events: MutableSharedFlow<Event>,
    private val onStorageError: ((Exception) -> Boolean)?,
) {
    /** Stores [token] with [tags] and its ID token's claims as the payload. */
    suspend fun createToken(token: TokenData, tags: Map<String, String>): TokenData {
        val payload = token.idToken?.let { JwtParser(Json, Dispatchers.Default).parse(it).claims } ?: JsonObject(emptyMap())
        access(Unit) { storage.add(token, TokenMetadata(token.id, tags, payload)) }
        return token
    }

    suspend fun replaceToken(token: TokenData): Unit = access(Unit) { storage.replace(token) }

    suspend fun getToken(id: String): TokenInfo? = access(null) { storage.getToken(id) }

    suspend fun metadata(id: String): TokenMetadata? = access(null) { storage.metadata(id) }

    suspend fun setMetadata(metadata: TokenMetadata): Unit = access(Unit) { storage.setMetadata(metadata) }

    suspend fun allIds(): List<String> = access(emptyList()) { storage.allIds() }

    suspend fun remove(id: String): Unit = access(Unit) { storage.remove(id) }

    private suspend fun <T> access(whenHandled: T, block: suspend () -> T): T = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        events.tryEmit(TokenStorageAccessErrorEvent(e))
        if (onStorageError?.invoke(e) == true) whenHandled else throw e
    }
}
