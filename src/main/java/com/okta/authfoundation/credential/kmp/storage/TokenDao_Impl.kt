/*
 * Stores and loads TokenEntity rows in the SQLite table CommonTokenEntity through a RoomDatabase.
 * Three statement adapters are built once in init: insert, delete and update. The suspend write
 * methods run them with performSuspending in a writing transaction. The two read methods prepare a
 * SELECT, resolve every column index by name, and rebuild TokenEntity values field by field. Both
 * the write and read paths share the same two converter instances. Those converters turn tags,
 * encryptionExtras and payloadData into JSON text when writing and parse them back when reading,
 * so changing a converter's format affects rows that are already stored.
 */
package com.okta.authfoundation.credential.kmp.storage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.okta.authfoundation.credential.kmp.storage.typeconverters.JsonObjectTypeConverter
import com.okta.authfoundation.credential.kmp.storage.typeconverters.StringStringMapTypeConverter
import kotlin.reflect.KClass
import kotlinx.serialization.json.JsonObject

@Suppress("CAST_NEVER_SUCCEEDS", "KotlinRedundantDiagnosticSuppress")
public class TokenDao_Impl(
  __db: RoomDatabase,
) : TokenDao {
  /**
   * Database handle passed to every performSuspending call; it is assigned in init before any
   * adapter can be used.
   */
  private val __db: RoomDatabase

  /**
   * Adapter whose bind fills all fifteen columns in the order its INSERT lists them.
   */
  private val __insertAdapterOfTokenEntity: EntityInsertAdapter<TokenEntity>

  /**
   * One instance serves both map columns, tags and encryptionExtras, in both directions:
   * convertToJsonString when binding and convertToObject when reading rows.
   */
  private val __stringStringMapTypeConverter: StringStringMapTypeConverter = StringStringMapTypeConverter()

  /**
   * Converts payloadData to JSON text for binding and parses it back for reads.
   */
  private val __jsonObjectTypeConverter: JsonObjectTypeConverter = JsonObjectTypeConverter()

  /**
   * Adapter that removes a row by id alone; all other fields of the passed entity are ignored.
   */
  private val __deleteAdapterOfTokenEntity: EntityDeleteOrUpdateAdapter<TokenEntity>

  /**
   * Adapter that rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfTokenEntity: EntityDeleteOrUpdateAdapter<TokenEntity>
  init {
    this.__db = __db
    // With OR ABORT, a constraint conflict stops the statement and surfaces as an exception
    // instead of replacing or skipping the row.
    this.__insertAdapterOfTokenEntity = object : EntityInsertAdapter<TokenEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `CommonTokenEntity` (`id`,`clientId`,`issuerUrl`,`tokenType`,`expiresIn`,`accessToken`,`scope`,`refreshToken`,`idToken`,`deviceSecret`,`issuedTokenType`,`issuedAt`,`tags`,`payloadData`,`encryptionExtras`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and must match the column list above one for one. Moving a
      // column in the SQL without renumbering these binds would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TokenEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.clientId)
        statement.bindText(3, entity.issuerUrl)
        statement.bindText(4, entity.tokenType)
        // The Int is widened for the INTEGER column, so 3600 is stored as 3600L. Reads narrow it
        // again with toInt, which gives 3600 back for any value written from an Int.
        statement.bindLong(5, entity.expiresIn.toLong())
        // The access token is stored as raw bytes in a BLOB column, not as text.
        statement.bindBlob(6, entity.accessToken)
        // Each nullable text field follows the same pattern: a Kotlin null becomes SQL NULL, and
        // any other value is bound as text at its own position (7 through 11).
        val _tmpScope: String? = entity.scope
        if (_tmpScope == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpScope)
        }
        val _tmpRefreshToken: String? = entity.refreshToken
        if (_tmpRefreshToken == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRefreshToken)
        }
        val _tmpIdToken: String? = entity.idToken
        if (_tmpIdToken == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpIdToken)
        }
        val _tmpDeviceSecret: String? = entity.deviceSecret
        if (_tmpDeviceSecret == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDeviceSecret)
        }
        val _tmpIssuedTokenType: String? = entity.issuedTokenType
        if (_tmpIssuedTokenType == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpIssuedTokenType)
        }
        // issuedAt is already a Long and is bound unchanged.
        statement.bindLong(12, entity.issuedAt)
        // If the converter returns null, the column is stored as NULL. The readers then pass that
        // null back to convertToObject and throw IllegalStateException when no map comes out.
        val _tmp: String? = __stringStringMapTypeConverter.convertToJsonString(entity.tags)
        if (_tmp == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp)
        }
        // payloadData itself is non-null, but the converter result is typed as nullable, so a NULL
        // can still be written at position 14.
        val _tmpPayloadData: JsonObject = entity.payloadData
        val _tmp_1: String? = __jsonObjectTypeConverter.convertToJsonString(_tmpPayloadData)
        if (_tmp_1 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_1)
        }
        // Uses the same map converter as tags, so both columns share one JSON layout.
        val _tmp_2: String? = __stringStringMapTypeConverter.convertToJsonString(entity.encryptionExtras)
        if (_tmp_2 == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmp_2)
        }
      }
    }
    // Binding only the id means a stale or partial entity still deletes the stored row that has
    // the same id.
    this.__deleteAdapterOfTokenEntity = object : EntityDeleteOrUpdateAdapter<TokenEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `CommonTokenEntity` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TokenEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfTokenEntity = object : EntityDeleteOrUpdateAdapter<TokenEntity>() {
      // The SET list holds fifteen parameters and the WHERE adds a sixteenth, so bind must fill
      // positions 1 through 16.
      protected override fun createQuery(): String = "UPDATE OR ABORT `CommonTokenEntity` SET `id` = ?,`clientId` = ?,`issuerUrl` = ?,`tokenType` = ?,`expiresIn` = ?,`accessToken` = ?,`scope` = ?,`refreshToken` = ?,`idToken` = ?,`deviceSecret` = ?,`issuedTokenType` = ?,`issuedAt` = ?,`tags` = ?,`payloadData` = ?,`encryptionExtras` = ? WHERE `id` = ?"

      // Positions 1 to 15 are bound exactly as in the insert adapter; keep the two in step when a
      // column changes.
      protected override fun bind(statement: SQLiteStatement, entity: TokenEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.clientId)
        statement.bindText(3, entity.issuerUrl)
        statement.bindText(4, entity.tokenType)
        statement.bindLong(5, entity.expiresIn.toLong())
        statement.bindBlob(6, entity.accessToken)
        val _tmpScope: String? = entity.scope
        if (_tmpScope == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpScope)
        }
        val _tmpRefreshToken: String? = entity.refreshToken
        if (_tmpRefreshToken == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRefreshToken)
        }
        val _tmpIdToken: String? = entity.idToken
        if (_tmpIdToken == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpIdToken)
        }
        val _tmpDeviceSecret: String? = entity.deviceSecret
        if (_tmpDeviceSecret == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDeviceSecret)
        }
        val _tmpIssuedTokenType: String? = entity.issuedTokenType
        if (_tmpIssuedTokenType == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpIssuedTokenType)
        }
        statement.bindLong(12, entity.issuedAt)
        val _tmp: String? = __stringStringMapTypeConverter.convertToJsonString(entity.tags)
        if (_tmp == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp)
        }
        val _tmpPayloadData: JsonObject = entity.payloadData
        val _tmp_1: String? = __jsonObjectTypeConverter.convertToJsonString(_tmpPayloadData)
        if (_tmp_1 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_1)
        }
        val _tmp_2: String? = __stringStringMapTypeConverter.convertToJsonString(entity.encryptionExtras)
        if (_tmp_2 == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmp_2)
        }
        // The WHERE clause uses the same id that position 1 writes back. The row is therefore
        // found by its current id, and the id cannot be changed through this update. If no row has
        // that id, nothing changes and no error is raised.
        statement.bindText(16, entity.id)
      }
    }
  }

  /**
   * The flags ask for a writable connection (isReadOnly false) inside a transaction. A failing
   * INSERT OR ABORT throws out of this call, and the transaction is rolled back.
   */
  public override suspend fun insertTokenEntity(tokenEntity: TokenEntity): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    __insertAdapterOfTokenEntity.insert(_connection, tokenEntity)
  }

  /**
   * The affected-row count from handle is discarded, so deleting an id that is not stored
   * completes silently.
   */
  public override suspend fun deleteTokenEntity(tokenEntity: TokenEntity): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    __deleteAdapterOfTokenEntity.handle(_connection, tokenEntity)
  }

  /**
   * All entities in the vararg are updated on one connection within a single transaction. An
   * exception from any of them rolls back the whole batch. An empty call runs no statement.
   */
  public override suspend fun updateTokenEntity(vararg tokenEntity: TokenEntity): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    __updateAdapterOfTokenEntity.handleMultiple(_connection, tokenEntity)
  }

  /**
   * Reads on a read-only connection with no transaction and returns every row. An empty table
   * yields an empty list.
   */
  public override suspend fun allEntries(): List<TokenEntity> {
    // There is no ORDER BY, so callers must not rely on the order of the returned list.
    val _sql: String = "SELECT * FROM CommonTokenEntity"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once, before stepping, so SELECT * column order does not
        // matter. A missing column throws immediately, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfIssuerUrl: Int = getColumnIndexOrThrow(_stmt, "issuerUrl")
        val _columnIndexOfTokenType: Int = getColumnIndexOrThrow(_stmt, "tokenType")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refreshToken")
        val _columnIndexOfIdToken: Int = getColumnIndexOrThrow(_stmt, "idToken")
        val _columnIndexOfDeviceSecret: Int = getColumnIndexOrThrow(_stmt, "deviceSecret")
        val _columnIndexOfIssuedTokenType: Int = getColumnIndexOrThrow(_stmt, "issuedTokenType")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPayloadData: Int = getColumnIndexOrThrow(_stmt, "payloadData")
        val _columnIndexOfEncryptionExtras: Int = getColumnIndexOrThrow(_stmt, "encryptionExtras")
        // The list is filled one entity per row as step advances.
        val _result: MutableList<TokenEntity> = mutableListOf()
        // step returns false once the rows are exhausted, which ends the loop.
        while (_stmt.step()) {
          val _item: TokenEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpIssuerUrl: String
          _tmpIssuerUrl = _stmt.getText(_columnIndexOfIssuerUrl)
          val _tmpTokenType: String
          _tmpTokenType = _stmt.getText(_columnIndexOfTokenType)
          val _tmpExpiresIn: Int
          // Stored values came from an Int, so narrowing restores them; a larger value written by
          // other code would be truncated by toInt.
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpAccessToken: ByteArray
          _tmpAccessToken = _stmt.getBlob(_columnIndexOfAccessToken)
          // isNull is checked before getText so that a SQL NULL becomes a Kotlin null, not a value
          // read from an empty column.
          val _tmpScope: String?
          if (_stmt.isNull(_columnIndexOfScope)) {
            _tmpScope = null
          } else {
            _tmpScope = _stmt.getText(_columnIndexOfScope)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpIdToken: String?
          if (_stmt.isNull(_columnIndexOfIdToken)) {
            _tmpIdToken = null
          } else {
            _tmpIdToken = _stmt.getText(_columnIndexOfIdToken)
          }
          val _tmpDeviceSecret: String?
          if (_stmt.isNull(_columnIndexOfDeviceSecret)) {
            _tmpDeviceSecret = null
          } else {
            _tmpDeviceSecret = _stmt.getText(_columnIndexOfDeviceSecret)
          }
          val _tmpIssuedTokenType: String?
          if (_stmt.isNull(_columnIndexOfIssuedTokenType)) {
            _tmpIssuedTokenType = null
          } else {
            _tmpIssuedTokenType = _stmt.getText(_columnIndexOfIssuedTokenType)
          }
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpTags: Map<String, String>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfTags)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfTags)
          }
          // A NULL or unparseable tags column that the converter maps to null aborts the whole
          // read with this exception. No partial list is returned.
          val _tmp_1: Map<String, String> = __stringStringMapTypeConverter.convertToObject(_tmp)
              ?: throw IllegalStateException("Expected NON-NULL 'kotlin.collections.Map<kotlin.String, kotlin.String>', but it was NULL.")
          _tmpTags = _tmp_1
          val _tmpPayloadData: JsonObject
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfPayloadData)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfPayloadData)
          }
          // Unlike the map columns, there is no null check here; the parsed result is assigned
          // directly to the non-null payloadData.
          _tmpPayloadData = __jsonObjectTypeConverter.convertToObject(_tmp_2)
          val _tmpEncryptionExtras: Map<String, String>
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfEncryptionExtras)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfEncryptionExtras)
          }
          // encryptionExtras gets the same non-null guarantee and failure as tags above.
          val _tmp_4: Map<String, String> = __stringStringMapTypeConverter.convertToObject(_tmp_3)
              ?: throw IllegalStateException("Expected NON-NULL 'kotlin.collections.Map<kotlin.String, kotlin.String>', but it was NULL.")
          _tmpEncryptionExtras = _tmp_4
          _item = TokenEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            issuerUrl = _tmpIssuerUrl,
            tokenType = _tmpTokenType,
            expiresIn = _tmpExpiresIn,
            accessToken = _tmpAccessToken,
            scope = _tmpScope,
            refreshToken = _tmpRefreshToken,
            idToken = _tmpIdToken,
            deviceSecret = _tmpDeviceSecret,
            issuedTokenType = _tmpIssuedTokenType,
            issuedAt = _tmpIssuedAt,
            tags = _tmpTags,
            payloadData = _tmpPayloadData,
            encryptionExtras = _tmpEncryptionExtras,
          )
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released on normal return and also when a
        // column lookup or a converter throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): TokenEntity? {
    // The id is passed as a bound parameter, not placed in the SQL text.
    val _sql: String = "SELECT * FROM CommonTokenEntity WHERE id = ?"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Position 1 corresponds to the only placeholder in the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column indices are resolved as in allEntries; the row mapping below is the same field by
        // field and must be kept in step with it.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfIssuerUrl: Int = getColumnIndexOrThrow(_stmt, "issuerUrl")
        val _columnIndexOfTokenType: Int = getColumnIndexOrThrow(_stmt, "tokenType")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refreshToken")
        val _columnIndexOfIdToken: Int = getColumnIndexOrThrow(_stmt, "idToken")
        val _columnIndexOfDeviceSecret: Int = getColumnIndexOrThrow(_stmt, "deviceSecret")
        val _columnIndexOfIssuedTokenType: Int = getColumnIndexOrThrow(_stmt, "issuedTokenType")
        val _columnIndexOfIssuedAt: Int = getColumnIndexOrThrow(_stmt, "issuedAt")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfPayloadData: Int = getColumnIndexOrThrow(_stmt, "payloadData")
        val _columnIndexOfEncryptionExtras: Int = getColumnIndexOrThrow(_stmt, "encryptionExtras")
        val _result: TokenEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpIssuerUrl: String
          _tmpIssuerUrl = _stmt.getText(_columnIndexOfIssuerUrl)
          val _tmpTokenType: String
          _tmpTokenType = _stmt.getText(_columnIndexOfTokenType)
          val _tmpExpiresIn: Int
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpAccessToken: ByteArray
          _tmpAccessToken = _stmt.getBlob(_columnIndexOfAccessToken)
          val _tmpScope: String?
          if (_stmt.isNull(_columnIndexOfScope)) {
            _tmpScope = null
          } else {
            _tmpScope = _stmt.getText(_columnIndexOfScope)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpIdToken: String?
          if (_stmt.isNull(_columnIndexOfIdToken)) {
            _tmpIdToken = null
          } else {
            _tmpIdToken = _stmt.getText(_columnIndexOfIdToken)
          }
          val _tmpDeviceSecret: String?
          if (_stmt.isNull(_columnIndexOfDeviceSecret)) {
            _tmpDeviceSecret = null
          } else {
            _tmpDeviceSecret = _stmt.getText(_columnIndexOfDeviceSecret)
          }
          val _tmpIssuedTokenType: String?
          if (_stmt.isNull(_columnIndexOfIssuedTokenType)) {
            _tmpIssuedTokenType = null
          } else {
            _tmpIssuedTokenType = _stmt.getText(_columnIndexOfIssuedTokenType)
          }
          val _tmpIssuedAt: Long
          _tmpIssuedAt = _stmt.getLong(_columnIndexOfIssuedAt)
          val _tmpTags: Map<String, String>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfTags)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfTags)
          }
          // Same null-map failure as in allEntries: the call throws instead of returning a partly
          // built entity.
          val _tmp_1: Map<String, String> = __stringStringMapTypeConverter.convertToObject(_tmp)
              ?: throw IllegalStateException("Expected NON-NULL 'kotlin.collections.Map<kotlin.String, kotlin.String>', but it was NULL.")
          _tmpTags = _tmp_1
          val _tmpPayloadData: JsonObject
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfPayloadData)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfPayloadData)
          }
          _tmpPayloadData = __jsonObjectTypeConverter.convertToObject(_tmp_2)
          val _tmpEncryptionExtras: Map<String, String>
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfEncryptionExtras)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfEncryptionExtras)
          }
          val _tmp_4: Map<String, String> = __stringStringMapTypeConverter.convertToObject(_tmp_3)
              ?: throw IllegalStateException("Expected NON-NULL 'kotlin.collections.Map<kotlin.String, kotlin.String>', but it was NULL.")
          _tmpEncryptionExtras = _tmp_4
          _result = TokenEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            issuerUrl = _tmpIssuerUrl,
            tokenType = _tmpTokenType,
            expiresIn = _tmpExpiresIn,
            accessToken = _tmpAccessToken,
            scope = _tmpScope,
            refreshToken = _tmpRefreshToken,
            idToken = _tmpIdToken,
            deviceSecret = _tmpDeviceSecret,
            issuedTokenType = _tmpIssuedTokenType,
            issuedAt = _tmpIssuedAt,
            tags = _tmpTags,
            payloadData = _tmpPayloadData,
            encryptionExtras = _tmpEncryptionExtras,
          )
        } else {
          // No matching row gives null, not an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because both converters this class uses are created in its own fields
     * rather than supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
