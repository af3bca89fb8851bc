/*
 * Checks the Kotlin and Java-facing credential managers against a Room database in a SQLite file
 * under a temporary folder, with a file-backed default-id store and tokens from the shared
 * server's device grant. Each call to manager() opens its own database on the same file and uses
 * the same default-id file, so managers created in one test see each other's writes. Every
 * database opened is recorded and closed after the test. Events are captured with withEvents, or
 * with listeners in the Java-facing test.
 */
package com.okta.authfoundation

import com.okta.authfoundation.client.jvm.AuthFoundationResult
import com.okta.authfoundation.credential.TokenMetadata
import com.okta.authfoundation.credential.events.CredentialCreatedEvent
import com.okta.authfoundation.credential.events.DefaultCredentialChangedEvent
import com.okta.authfoundation.credential.events.TokenStorageAccessErrorEvent
import com.okta.authfoundation.credential.kmp.Credential
import com.okta.authfoundation.credential.kmp.FileDefaultCredentialIdStore
import com.okta.authfoundation.credential.kmp.TokenCredentialManager
import com.okta.authfoundation.credential.kmp.TokenData
import com.okta.authfoundation.credential.kmp.TokenStorage
import com.okta.authfoundation.credential.kmp.storage.RoomTokenStorage
import com.okta.authfoundation.credential.kmp.storage.TokenDatabase
import com.okta.authfoundation.events.Event
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import stubs.JdbcSQLiteDriver
import com.okta.authfoundation.credential.jvm.TokenCredentialManager as JvmTokenCredentialManager

class TokenCredentialManagerTest {
    @TempDir
    lateinit var dir: File
    /**
     * Holds every database that storage() opens, often several per test, so that closeDatabases
     * can close each one.
     */
    private val databases = mutableListOf<TokenDatabase>()
    private val client = testClient()

    @AfterTest
    fun closeDatabases() = databases.forEach { it.close() }

    /**
     * The path is the same on every call, which is why a second manager in the default test reads
     * what the first one stored.
     */
    private fun storage(): TokenStorage =
        RoomTokenStorage(TokenDatabase.build(File(dir, "tokens.db").path, JdbcSQLiteDriver()).also { databases += it }.tokenDao())

    private fun manager(storage: TokenStorage = storage(), onStorageError: ((Exception) -> Boolean)? = null) =
        TokenCredentialManager(client, storage, FileDefaultCredentialIdStore(File(dir, "default-id")), onStorageError)

    /**
     * Each call runs a new device grant, so every token has its own random access token. The cast
     * fails if the client gives a TokenInfo that is not TokenData.
     */
    private suspend fun token() = client.deviceToken().getOrThrow() as TokenData

    @Test
    fun storeGetAndMetadata() = runBlocking {
        val manager = manager()
        val credential = withEvents(manager.events) { events ->
            manager.store(token(), mapOf("app" to "a")).getOrThrow().also {
                // single() requires store to emit exactly one event, and that event must carry the
                // credential that store returned.
                assertEquals(it, (events.single() as CredentialCreatedEvent).credential)
            }
        }
        assertEquals(credential.token, manager.get(credential.id).getOrThrow()?.token)
        assertEquals(mapOf("app" to "a"), manager.get(credential.id).getOrThrow()?.tags)
        // An unknown id yields a success holding null, not a failure.
        assertNull(manager.get("unknown").getOrThrow())
        assertEquals(listOf(credential.id), manager.allIds().getOrThrow())
        val metadata = manager.metadata(credential.id).getOrThrow()!!
        // The metadata payload comes from the ID token, whose sub the server always sets to
        // user-1.
        assertEquals("user-1", metadata.payloadData["sub"]?.jsonPrimitive?.content)
        manager.setMetadata(metadata.copy(tags = mapOf("app" to "b"))).getOrThrow()
        assertEquals(mapOf("app" to "b"), manager.metadata(credential.id).getOrThrow()?.tags)
    }

    @Test
    fun defaultIsKeptAcrossManagersAndClearedByDelete() = runBlocking {
        val first = manager()
        val credential = first.store(token()).getOrThrow()
        withEvents(first.events) { events ->
            first.setDefault(credential).getOrThrow()
            assertEquals(credential, (events.single() as DefaultCredentialChangedEvent).credential)
        }
        val second = manager()
        // This is a separate manager and database connection; it finds the default through the
        // shared default-id file.
        assertEquals(credential.token, second.getDefault().getOrThrow()?.token)
        second.setDefault(null).getOrThrow()
        // A default cleared through the second manager is also gone for the first, so the default
        // is not held apart per manager.
        assertNull(first.getDefault().getOrThrow())
        first.setDefault(credential).getOrThrow()
        // Deleting the credential that is the default must also clear the default and remove its
        // id.
        credential.delete().getOrThrow()
        assertNull(second.getDefault().getOrThrow())
        assertEquals(emptyList(), second.allIds().getOrThrow())
    }

    @Test
    fun findByMetadataAndByCredential() = runBlocking {
        val manager = manager()
        val a = manager.store(token(), mapOf("name" to "a")).getOrThrow()
        manager.store(token(), mapOf("name" to "b")).getOrThrow()
        // The type on the lambda parameter chooses between the two find overloads: one by
        // metadata, one by credential.
        assertEquals(listOf(a.id), manager.find { metadata: TokenMetadata -> metadata.tags["name"] == "a" }.getOrThrow().map { it.id })
        assertEquals(listOf(a.id), manager.find { credential: Credential -> credential.tags["name"] == "a" }.getOrThrow().map { it.id })
        assertEquals(emptyList(), manager.find { metadata: TokenMetadata -> metadata.tags["name"] == "c" }.getOrThrow())
    }

    @Test
    fun refreshStoresTheNewTokenUnderTheSameId() = runBlocking {
        val manager = manager()
        val credential = manager.store(token()).getOrThrow()
        val before = credential.token.accessToken
        val refreshed = credential.refreshToken().getOrThrow()
        // Refreshing works because the default scope includes offline_access, so the server issued
        // a refresh token. The server mints a new random access token on each refresh.
        assertTrue(refreshed.accessToken != before)
        assertEquals(refreshed.accessToken, manager.get(credential.id).getOrThrow()?.token?.accessToken)
    }

    @Test
    fun storageErrorIsHandledOrPropagated() = runBlocking<Unit> {
        // Every member except allIds delegates to a working storage, so only the listing fails.
        val failing = object : TokenStorage by storage() {
            override suspend fun allIds(): List<String> = throw IllegalStateException("disk")
        }
        for (handled in listOf(true, false)) {
            // The callback's return decides the outcome: true yields a success with an empty list,
            // and false yields a failure, where getOrNull is null. One access-error event is
            // emitted either way.
            val manager = manager(failing) { handled }
            withEvents(manager.events) { events ->
                val result = manager.allIds()
                assertEquals(if (handled) emptyList() else null, result.getOrNull())
                assertIs<TokenStorageAccessErrorEvent>(events.single())
            }
        }
    }

    @Test
    fun javaFacingManager() {
        val manager = JvmTokenCredentialManager(client, storage(), FileDefaultCredentialIdStore(File(dir, "default-id")))
        val events = CopyOnWriteArrayList<Event>()
        // This listener throws on every event; the test passes only if the next listener still
        // receives them.
        manager.addEventListener(Consumer { throw IllegalStateException("listener") })
        val listener = manager.addEventListener(Consumer { events += it })
        val token = runBlocking { token() }
        val tokenData = manager.createTokenData(token.accessToken, refreshToken = token.refreshToken, idToken = token.idToken)
        val credential = (manager.store(tokenData) as AuthFoundationResult.Success).result
        assertEquals(AuthFoundationResult.Success(listOf(credential.id)), manager.allIds())
        assertEquals(tokenData, (manager.get(credential.id) as AuthFoundationResult.Success).result.token)
        assertEquals(credential.id, (manager.metadata(credential.id) as AuthFoundationResult.Success).result.id)
        manager.setDefault(credential)
        assertEquals(credential.id, (manager.getDefault() as AuthFoundationResult.Success).result?.id)
        // Listener events arrive asynchronously, so the test polls. The earlier tests show store
        // and setDefault emitting one event each, for two in all.
        assertTrue(waitFor { events.size == 2 })
        // Closing the handle unregisters the listener. The delete and setDefault(null) calls below
        // must not add events, which the sleep and count afterwards check.
        listener.close()
        manager.delete(credential.id)
        assertEquals(AuthFoundationResult.Success(emptyList<String>()), manager.allIds())
        manager.setDefault(null)
        Thread.sleep(200)
        assertEquals(2, events.size)
        manager.close()
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        // Polls up to 100 times at 20 ms intervals, so about two seconds, and returns true at the
        // first success.
        repeat(100) { if (condition()) return true else Thread.sleep(20) }
        return false
    }
}
