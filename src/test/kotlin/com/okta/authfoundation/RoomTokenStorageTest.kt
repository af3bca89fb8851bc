/*
 * Runs RoomTokenStorage over a real database file in a temporary directory, through a JDBC-backed
 * SQLite driver. The database is reopened between steps, so each check reads what was actually
 * persisted. One token has every field set and another only the required ones. The tests cover
 * reading both back, metadata, replace, remove and a refused duplicate id.
 */
package com.okta.authfoundation

import com.okta.authfoundation.credential.TokenMetadata
import com.okta.authfoundation.credential.kmp.TokenData
import com.okta.authfoundation.credential.kmp.storage.RoomTokenStorage
import com.okta.authfoundation.credential.kmp.storage.TokenDatabase
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.io.TempDir
import stubs.JdbcSQLiteDriver

class RoomTokenStorageTest {
    @TempDir
    lateinit var dir: File

    private fun <T> withStorage(block: suspend (RoomTokenStorage) -> T): T {
        // Every call builds a new database on the same file and closes it in finally, even when
        // the block throws.
        val database = TokenDatabase.build(File(dir, "tokens.db").path, JdbcSQLiteDriver())
        try {
            return runBlocking { block(RoomTokenStorage(database.tokenDao())) }
        } finally {
            database.close()
        }
    }

    /**
     * The access token holds a non-ASCII character to check that the UTF-8 bytes stored in the
     * BLOB decode back to the same string.
     */
    private val full = TokenData("a", "Bearer", 3600, "at-ä", "openid", "rt", "id.token.x", "ds", "urn:type", "client", "https://issuer")
    /**
     * Every optional field is null, to check that the nullable columns round-trip as null.
     */
    private val bare = TokenData("b", "DPoP", 60, "at2", null, null, null, null, null, "client", "https://issuer")
    private val payload = buildJsonObject { put("sub", JsonPrimitive("user-1")) }

    @Test
    fun tokensSurviveReopeningAndCanBeReplacedAndRemoved() {
        withStorage {
            it.add(full, TokenMetadata("a", mapOf("k" to "v"), payload))
            it.add(bare, TokenMetadata("b", emptyMap(), buildJsonObject { }))
        }
        withStorage {
            // The ids are sorted because the order of allEntries is not defined by the query.
            assertEquals(listOf("a", "b"), it.allIds().sorted())
            assertEquals(full, it.getToken("a"))
            assertEquals(bare, it.getToken("b"))
            assertEquals(TokenMetadata("a", mapOf("k" to "v"), payload), it.metadata("a"))
            // replace changes only token fields; the tags given to add are still present after
            // reopening.
            it.replace(full.copy(accessToken = "new", refreshToken = null))
            it.remove("b")
        }
        withStorage {
            assertEquals(full.copy(accessToken = "new", refreshToken = null), it.getToken("a"))
            assertEquals(mapOf("k" to "v"), it.metadata("a")?.tags)
            assertNull(it.getToken("b"))
            assertEquals(listOf("a"), it.allIds())
        }
    }

    @Test
    fun duplicateIdIsRefusedAndTheFirstStays() = withStorage {
        it.add(full, TokenMetadata("a", emptyMap(), payload))
        // The second add with id "a" throws on the aborted insert, and the first token is still
        // returned afterwards.
        assertFails { it.add(bare.copy(id = "a"), TokenMetadata("a", emptyMap(), payload)) }
        assertEquals(full, it.getToken("a"))
    }
}
