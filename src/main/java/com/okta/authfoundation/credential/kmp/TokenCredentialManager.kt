package com.okta.authfoundation.credential.kmp

import com.okta.authfoundation.client.kmp.OAuth2Client
import com.okta.authfoundation.credential.TokenMetadata
import com.okta.authfoundation.credential.events.CredentialCreatedEvent
import com.okta.authfoundation.credential.events.DefaultCredentialChangedEvent
import com.okta.authfoundation.events.Event
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.jvm.JvmName

/**
 * Manages the storage and retrieval of Tokens, creating [Credential] instances
 * @param client the OAuth 2.0 client implementation, to be used by the created [Credential] instances.
 * @param storage the persisted storage for the tokens
 * @param defaultIdStore stores which Token ID should be used by default (if any)
 * @param onStorageError passed to the data source, called when an error occurs while accessing the token storage.
 */
public class TokenCredentialManager(
    public val client: OAuth2Client,
    storage: TokenStorage,
    public val defaultIdStore: DefaultCredentialIdStore,
    public val onStorageError: ((Exception) -> Boolean)? = null,
) {
    /**
     * Replay is 0, so events emitted with no subscriber are lost. Past 64 buffered events for a
     * slow subscriber the oldest are dropped, so tryEmit below never suspends and never fails.
     */
    private val _events = MutableSharedFlow<Event>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * The data source gets the same flow, so its events reach subscribers of events alongside the
     * manager's own.
     */
    internal val dataSource: CredentialDataSource = CredentialDataSource(storage, _events, onStorageError)

    public val events: SharedFlow<Event> = _events.asSharedFlow()

    /**
     * Store the given [token] and [tags] and returns a [Credential] to interact
     * with the token using the [client]
     */
    public suspend fun store(token: TokenData, tags: Map<String, String> = emptyMap()): Result<Credential> = runCatching {
        val storedToken = dataSource.createToken(token, tags)
        CredentialImpl(
            storedToken,
            client,
            tags,
            dataSource,
            _events,
            defaultIdStore,
        ).also {
            // Runs only after createToken returned, so a failed store emits nothing.
            _events.tryEmit(CredentialCreatedEvent(it))
        }
    }

    /**
     * Queries for a Credential with the given [id], and returns a new [Credential] that uses the token, if it is stored as [TokenData].
     */
    public suspend fun get(id: String): Result<Credential?> = runCatching {
        (dataSource.getToken(id) as? TokenData)?.let { storedToken ->
            CredentialImpl(
                storedToken,
                client,
                dataSource.metadata(id)?.tags ?: emptyMap(),
                dataSource,
                _events,
                defaultIdStore,
            )
        }
    }

    /**
     * Returns all the stored credential ids.
     */
    public suspend fun allIds(): Result<List<String>> = runCatching {
        dataSource.allIds()
    }

    /**
     * Returns the metadata for a given credential ID, if it exists
     */
    public suspend fun metadata(id: String): Result<TokenMetadata?> = runCatching {
        dataSource.metadata(id)
    }

    /**
     * Sets the metadata on a given credential
     */
    public suspend fun setMetadata(metadata: TokenMetadata): Result<Unit> = runCatching {
        dataSource.setMetadata(metadata)
    }

    /**
     * Returns the default [Credential] that was specified by [setDefault]
     */
    public suspend fun getDefault(): Result<Credential?> = runCatching {
        // A failure from the id store fails the whole result. A missing default id, or a stored
        // token that is not TokenData, gives a null credential instead.
        defaultIdStore.getDefaultCredentialId().getOrThrow()?.let { defaultId ->
            (dataSource.getToken(defaultId) as? TokenData)?.let { storedToken ->
                CredentialImpl(
                    storedToken,
                    client,
                    dataSource.metadata(defaultId)?.tags ?: emptyMap(),
                    dataSource,
                    _events,
                    defaultIdStore,
                )
            }
        }
    }

    /**
     * Persist the given [Credential] object's id as the default credential.
     */
    public suspend fun setDefault(credential: Credential?): Result<Unit> = runCatching {
        // Passing null clears the stored default instead of setting one.
        if (credential != null) {
            defaultIdStore.setDefaultCredentialId(credential.id).getOrThrow()
        } else {
            defaultIdStore.clearDefaultCredentialId().getOrThrow()
        }

        // Emitted only when the id store call succeeded, because getOrThrow above skips this line
        // on failure.
        _events.tryEmit(DefaultCredentialChangedEvent(credential))
    }

    /**
     * Find Credentials that have token metadata matching the given predicate
     */
    public suspend fun find(where: (TokenMetadata) -> Boolean): Result<List<Credential>> = runCatching {
        // Ids without metadata are skipped before the predicate runs, and tokens are loaded only
        // for ids that match.
        dataSource.allIds()
            .mapNotNull { dataSource.metadata(it) }
            .filter(where)
            .mapNotNull { metadata ->
                val storedToken = dataSource.getToken(metadata.id)
                if (storedToken is TokenData) {
                    CredentialImpl(
                        storedToken,
                        client,
                        metadata.tags,
                        dataSource,
                        _events,
                        defaultIdStore,
                    )
                } else {
                    null
                }
            }
    }

    /**
     * Find Credentials that match the given predicate
     */
    @JvmName("findByCredential")
    public suspend fun find(predicate: (Credential) -> Boolean): Result<List<Credential>> = runCatching {
        // Unlike the metadata overload, ids without metadata still count here, with empty tags. A
        // credential is built for every stored TokenData before the predicate is tested.
        dataSource.allIds().mapNotNull { credentialId ->
            (dataSource.getToken(credentialId) as? TokenData)?.let { storedToken ->
                val credential = CredentialImpl(
                    storedToken,
                    client,
                    dataSource.metadata(credentialId)?.tags ?: emptyMap(),
                    dataSource,
                    _events,
                    defaultIdStore,
                )
                if (predicate(credential)) credential else null
            }
        }
    }
}
