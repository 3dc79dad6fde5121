/*
 * Room DAO for DayLimit; the live query re-emits the newest row whenever the table changes, so
 * observers see inserts and deletes.
 */
package com.velnetec.buwanshouji

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DayLimitDao {
    /** The newest day limit, or null when none is stored. */
    @Query("SELECT * FROM DayLimit ORDER BY id DESC LIMIT 1")
    fun getDayLimitsLive(): LiveData<DayLimit?>

    /**
     * REPLACE makes a second insert with the same id overwrite the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayLimit(dayLimit: DayLimit)

    @Delete
    suspend fun deleteDayLimit(dayLimit: DayLimit)
}
