/*
 * Wraps the coroutine-based token credential manager in blocking calls for Java callers. Each
 * public call runs the matching suspend call of the delegate inside runBlocking, and runCatching
 * catches any exception. The Kotlin Result is then passed to
 * AuthFoundationResult.fromKotlinResult. The delegate's event flow is collected on a private
 * background scope and copied to every registered Consumer. close cancels that scope, which ends
 * event forwarding.
 */
package com.okta.authfoundation.credential.jvm

import com.okta.authfoundation.client.jvm.AuthFoundationResult
import com.okta.authfoundation.client.kmp.OAuth2Client
import com.okta.authfoundation.credential.TokenMetadata
import com.okta.authfoundation.credential.kmp.Credential
import com.okta.authfoundation.credential.kmp.DefaultCredentialIdStore
import com.okta.authfoundation.credential.kmp.TokenData
import com.okta.authfoundation.credential.kmp.TokenStorage
import com.okta.authfoundation.events.Event
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import java.util.function.Predicate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

public class TokenCredentialManager @JvmOverloads constructor(
    private val client: OAuth2Client,
    storage: TokenStorage,
    defaultIdStore: DefaultCredentialIdStore,
    onStorageError: Predicate<Exception>? = null,
) : Closeable {
    /**
     * A Java Predicate is adapted into a Kotlin function for the delegate, and a null predicate
     * stays null.
     */
    private val delegate: com.okta.authfoundation.credential.kmp.TokenCredentialManager =
        com.okta.authfoundation.credential.kmp.TokenCredentialManager(
            client,
            storage,
            defaultIdStore,
            onStorageError?.let { predicate -> { e: Exception -> predicate.test(e) } },
        )

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, and the
     * scope runs on Dispatchers.Default threads.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * CopyOnWriteArrayList lets add and remove run while the collector iterates. Each loop reads a
     * snapshot, so a listener added during delivery first sees the next event.
     */
    internal val listeners = CopyOnWriteArrayList<Consumer<Event>>()

    init {
        // Collection starts at construction, so each event reaches only the listeners present when
        // it is delivered.
        coroutineScope.launch {
            delegate.events.collect {
                for (listener in listeners) {
                    // A listener that throws must not stop delivery to the others or to later events.
                    try {
                        listener.accept(it)
                    } catch (e: Exception) {
                        // The failure is the listener's own; forwarding goes on.
                    }
                }
            }
        }
    }

    /**
     * Calling close on the returned Closeable removes one occurrence of the listener. A listener
     * added twice receives each event twice until both handles are closed.
     */
    fun addEventListener(listener: Consumer<Event>): Closeable {
        listeners.add(listener)

        return Closeable {
            listeners.remove(listener)
        }
    }

    @JvmOverloads
    public fun store(
        tokenData: TokenData,
        tags: Map<String, String> = mapOf(),
    ): AuthFoundationResult<Credential> {
        // runBlocking blocks the calling thread. getOrThrow turns a failed delegate Result into an
        // exception, which runCatching captures as a failure.
        return runCatching {
            runBlocking {
                delegate.store(tokenData, tags).getOrThrow()
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    public fun get(id: String): AuthFoundationResult<Credential> {
        return runCatching {
            runBlocking {
                delegate.get(id).getOrThrow()
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    public fun allIds(): AuthFoundationResult<List<String>> {
        return runCatching {
            runBlocking {
                delegate.allIds().getOrThrow()
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    public fun metadata(id: String): AuthFoundationResult<TokenMetadata> {
        return runCatching {
            runBlocking {
                delegate.metadata(id).getOrThrow()
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    public fun delete(id: String): AuthFoundationResult<Unit> {
        return runCatching {
            runBlocking {
                // The delegate's data source is called directly, so any exception thrown by remove
                // becomes the failure.
                delegate.dataSource.remove(id)
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    /**
     * A successful null value means no default credential is set.
     */
    public fun getDefault(): AuthFoundationResult<Credential?> {
        return runCatching {
            runBlocking {
                delegate.getDefault().getOrThrow()
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    public fun setDefault(credential: Credential?): AuthFoundationResult<Unit> {
        return runCatching {
            runBlocking {
                delegate.setDefault(credential).getOrThrow()
            }
        }.let { AuthFoundationResult.fromKotlinResult(it) }
    }

    @JvmOverloads
    public fun createTokenData(
        accessToken: String,
        tokenType: String = "Bearer",
        expiresIn: Int = 3600,
        scope: String? = null,
        refreshToken: String? = null,
        idToken: String? = null,
        deviceSecret: String? = null,
    ): TokenData {
        // Each call gets a new random UUID as its id, so two calls never share one. For example,
        // createTokenData("abc") gives a Bearer token that expires in 3600. The unnamed null fills
        // the parameter at that position.
        return TokenData(
            id = UUID.randomUUID().toString(),
            tokenType = tokenType,
            expiresIn = expiresIn,
            accessToken = accessToken,
            scope = scope,
            refreshToken = refreshToken,
            idToken = idToken,
            deviceSecret = deviceSecret,
            null,
            clientSettings = client.configuration,
        )
    }

    /**
     * Only the forwarding scope is cancelled. The blocking methods use runBlocking rather than
     * this scope, so they still run after close.
     */
    override fun close() {
        coroutineScope.cancel()
    }
}
