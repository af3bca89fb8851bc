package com.okta.authfoundation.credential.kmp.storage

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.SQLiteDriver
import com.okta.authfoundation.credential.kmp.storage.typeconverters.JsonObjectTypeConverter
import com.okta.authfoundation.credential.kmp.storage.typeconverters.StringStringMapTypeConverter

/** The Room database that holds the tokens; [close] it when done. */
@Database(entities = [TokenEntity::class], version = 1, exportSchema = false)
@TypeConverters(StringStringMapTypeConverter::class, JsonObjectTypeConverter::class)
public abstract class TokenDatabase : RoomDatabase() {
    public abstract fun tokenDao(): TokenDao

    public companion object {
        /** Opens (or creates) the database file at [path] through [driver]. */
        public fun build(path: String, driver: SQLiteDriver): TokenDatabase =
            Room.databaseBuilder<TokenDatabase>(path) { TokenDatabase_Impl() }.setDriver(driver).build()
    }
}
