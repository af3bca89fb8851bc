/*
 * Supplies the Room database behind TokenDatabase. Its open delegate creates the CommonTokenEntity
 * table and Room's master table, and records IDENTITY_HASH there. Each time the database opens,
 * the delegate checks that the table found matches the columns parsed from CREATE_TABLE. One
 * lazily built DAO is shared by all callers. The invalidation tracker watches the single table,
 * and the database declares no auto migrations.
 */
package com.okta.authfoundation.credential.kmp.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * [TokenDatabase] as Room's code generation would emit it: schema version 1, one table.
 */
public class TokenDatabase_Impl : TokenDatabase() {
    /**
     * lazy builds TokenDao_Impl on the first tokenDao() call and returns that same instance
     * afterwards.
     */
    private val _tokenDao: Lazy<TokenDao> = lazy { TokenDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 1, with the same hash passed as both the identity hash and the legacy
        // identity hash.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            public override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL(CREATE_TABLE)
                connection.execSQL(RoomMasterTable.CREATE_QUERY)
                // INSERT OR REPLACE keeps a single master row with a fixed id, so creating the
                // tables again overwrites that row instead of failing.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `CommonTokenEntity`")
            }

            public override fun onCreate(connection: SQLiteConnection) {}

            public override fun onOpen(connection: SQLiteConnection) {
                // Starts the invalidation tracker on the connection being opened.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Removes any FTS sync triggers before a migration runs; this table declares no
                // FTS.
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {}

            /** Compares the table found with the columns of [CREATE_TABLE]; only `id` is a key. */
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                // Each match yields a column name, its type and an optional NOT NULL. "`scope`
                // TEXT" gives a nullable scope, and "`id` TEXT NOT NULL" gives a required id at
                // primary-key position 1. The table name and PRIMARY KEY(`id`) do not match,
                // because their closing backquote is not followed by a space and a word.
                val _columns = Regex("`(\\w+)` (\\w+)( NOT NULL)?").findAll(CREATE_TABLE).associate {
                    val (name, type, notNull) = it.destructured
                    name to TableInfo.Column(name, type, notNull.isNotEmpty(), if (name == "id") 1 else 0, null, TableInfo.CREATED_FROM_ENTITY)
                }
                // The expected table has no foreign keys or indices, so a table found with either
                // one fails the comparison.
                val _info = TableInfo("CommonTokenEntity", _columns, emptySet(), emptySet())
                val _existing = TableInfo.read(connection, "CommonTokenEntity")
                // On a mismatch, the result is false and carries both table descriptions for the
                // error message.
                if (_info != _existing) {
                    return RoomOpenDelegate.ValidationResult(false, "CommonTokenEntity(com.okta.authfoundation.credential.kmp.storage.TokenEntity).\n Expected:\n$_info\n Found:\n$_existing")
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "CommonTokenEntity")

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        mapOf(TokenDao::class to TokenDao_Impl.getRequiredConverters())

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

    public override fun tokenDao(): TokenDao = _tokenDao.value

    private companion object {
        const val IDENTITY_HASH: String = "737c398703e09a594dc011b856617a69"
        /**
         * Column order and types follow TokenEntity's fields: accessToken is a BLOB, and only the
         * columns of nullable fields lack NOT NULL.
         */
        const val CREATE_TABLE: String = "CREATE TABLE IF NOT EXISTS `CommonTokenEntity` (`id` TEXT NOT NULL, `clientId` TEXT NOT NULL, `issuerUrl` TEXT NOT NULL, `tokenType` TEXT NOT NULL, `expiresIn` INTEGER NOT NULL, `accessToken` BLOB NOT NULL, `scope` TEXT, `refreshToken` TEXT, `idToken` TEXT, `deviceSecret` TEXT, `issuedTokenType` TEXT, `issuedAt` INTEGER NOT NULL, `tags` TEXT NOT NULL, `payloadData` TEXT NOT NULL, `encryptionExtras` TEXT NOT NULL, PRIMARY KEY(`id`))"
    }
}
