package com.okta.authfoundation.credential.kmp.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/** Reads and writes rows of CommonTokenEntity. */
@Dao
public interface TokenDao {
    /** Fails when a row with the same id exists; that row stays. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public suspend fun insertTokenEntity(tokenEntity: TokenEntity)

    @Delete
    public suspend fun deleteTokenEntity(tokenEntity: TokenEntity)

    @Update
    public suspend fun updateTokenEntity(vararg tokenEntity: TokenEntity)

    @Query("SELECT * FROM CommonTokenEntity")
    public suspend fun allEntries(): List<TokenEntity>

    @Query("SELECT * FROM CommonTokenEntity WHERE id = :id")
    public suspend fun getById(id: String): TokenEntity?
}
