/*
 * Room DAO for AppLimit rows, keyed by index, which also orders every list; the live query feeds
 * observers the rows not marked deleted, while the suspend queries see all rows or one state.
 */
package com.velnetec.buwanshouji

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppLimitDao {
    /**
     * index is quoted in backticks because INDEX is an SQL keyword.
     */
    @Query("SELECT * FROM AppLimit ORDER BY `index`")
    suspend fun getAllAppLimits(): List<AppLimit>

    /** Rows marked deleted (state -1) are left out. */
    @Query("SELECT * FROM AppLimit WHERE state >= 0 ORDER BY `index`")
    fun getAppLimitsLive(): LiveData<List<AppLimit>>

    @Query("SELECT * FROM AppLimit WHERE state = :state ORDER BY `index`")
    suspend fun getAppLimitsByState(state: Int): List<AppLimit>

    /** Writes the row over the stored one (MonitorViewModel marks or updates rows with it). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAppLimit(appLimit: AppLimit)

    /**
     * The row with the highest index, or null when the table is empty.
     */
    @Query("SELECT * FROM AppLimit ORDER BY `index` DESC LIMIT 1")
    suspend fun getLatestAppLimit(): AppLimit?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppLimit(appLimit: AppLimit)

    /**
     * Deletes by primary key, so only index has to match the stored row.
     */
    @Delete
    suspend fun deleteAppLimit(appLimit: AppLimit)
}
