// Replacement for androidx.sqlite's bundled driver (sqlite-bundled-jvm, not served here): an
// androidx.sqlite SQLiteDriver handing on to org.xerial:sqlite-jdbc, with only the members Room
// calls. For the tests and the example.
package stubs

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

private inline fun <T> jdbc(block: () -> T): T =
    try { block() } catch (e: SQLException) { throw SQLiteException(e.message ?: e.toString()) }

/** Opens each connection as `jdbc:sqlite:<fileName>`, in auto-commit (Room sends BEGIN/END as SQL). */
class JdbcSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        JdbcConnection(jdbc { DriverManager.getConnection("jdbc:sqlite:$fileName") })
}

private class JdbcConnection(private val connection: Connection) : SQLiteConnection {
    var inTx = false

    override fun inTransaction(): Boolean = inTx

    override fun prepare(sql: String): SQLiteStatement = JdbcStatement(this, sql, jdbc { connection.prepareStatement(sql) })

    override fun close() = jdbc { connection.close() }
}

private class JdbcStatement(
    private val connection: JdbcConnection,
    sql: String,
    private val ps: PreparedStatement,
) : SQLiteStatement {
    // sqlite-jdbc's metadata throws on a statement with no result columns.
    private val names: List<String> =
        try { ps.metaData.let { m -> (1..m.columnCount).map { m.getColumnName(it) } } } catch (_: SQLException) { emptyList() }

    /** What running this statement does to the transaction flag: start it, end it, or nothing. */
    private val txAfter: Boolean? = sql.trim().uppercase().let {
        // The flag follows only the SQL text of statements that were run, so a RELEASE that ends
        // the outermost savepoint leaves it set. The bundled driver asks SQLite for its autocommit
        // state instead.
        when {
            it.startsWith("BEGIN") || it.startsWith("SAVEPOINT") -> true
            it.startsWith("COMMIT") || it.startsWith("END") -> false
            it.startsWith("ROLLBACK") && " TO " !in it -> false
            else -> null
        }
    }
    private var executed = false
    private var rs: ResultSet? = null

    private fun row(): ResultSet = rs ?: throw SQLiteException("no row")

    override fun bindBlob(index: Int, value: ByteArray) = jdbc { ps.setBytes(index, value) }
    override fun bindDouble(index: Int, value: Double) = jdbc { ps.setDouble(index, value) }
    override fun bindLong(index: Int, value: Long) = jdbc { ps.setLong(index, value) }
    override fun bindText(index: Int, value: String) = jdbc { ps.setString(index, value) }
    override fun bindNull(index: Int) = jdbc { ps.setNull(index, Types.NULL) }

    override fun step(): Boolean = jdbc {
        if (!executed) {
            executed = true
            rs = if (ps.execute()) ps.resultSet else null
            txAfter?.let { connection.inTx = it }
        }
        rs?.next() ?: false
    }

    override fun getBlob(index: Int): ByteArray = jdbc { row().getBytes(index + 1) }
    override fun getDouble(index: Int): Double = jdbc { row().getDouble(index + 1) }
    override fun getLong(index: Int): Long = jdbc { row().getLong(index + 1) }
    override fun getText(index: Int): String = jdbc { row().getString(index + 1) }
    override fun isNull(index: Int): Boolean = jdbc { row().getObject(index + 1) == null }

    override fun getColumnType(index: Int): Int = when (jdbc { row().getObject(index + 1) }) {
        null -> SQLITE_DATA_NULL
        is Int, is Long -> SQLITE_DATA_INTEGER
        is Float, is Double -> SQLITE_DATA_FLOAT
        is ByteArray -> SQLITE_DATA_BLOB
        else -> SQLITE_DATA_TEXT
    }

    override fun getColumnCount(): Int = names.size
    override fun getColumnName(index: Int): String = names[index]

    override fun reset() = jdbc {
        rs?.close()
        rs = null
        executed = false
    }

    override fun clearBindings() = jdbc { ps.clearParameters() }

    override fun close() = jdbc {
        rs?.close()
        ps.close()
    }
}
