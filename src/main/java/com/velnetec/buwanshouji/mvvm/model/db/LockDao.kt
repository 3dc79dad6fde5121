/*
 * Room DAO behind LockRepository for five tables. Fast, tomato and schedule each have a live list
 * sorted by trend for the screens, query-all and query-by-state lists for sync, a highest-trend
 * lookup, a plain insert, a replacing save and a hard delete. Tomatoes and schedules load together
 * with their white apps, and white apps are always scoped by the pair of index ids. Lock histories
 * are read newest first.
 */
package com.velnetec.buwanshouji.mvvm.model.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.velnetec.buwanshouji.LockHistory

/**
 * Fasts, tomatoes, schedules, white apps and lock histories. Rows with syncState -1 are deleted
 * ones kept for sync: the lists the screens show leave them out, the query-all ones keep them.
 */
@Dao
interface LockDao {
    /**
     * Ascending trend is the display order; the LiveData re-queries whenever the Fast table
     * changes.
     */
    @Query("SELECT * FROM Fast WHERE syncState >= 0 ORDER BY trend")
    fun getFastsLive(): LiveData<List<Fast>>

    /**
     * Includes rows marked -1, so their deletion can still be synced.
     */
    @Query("SELECT * FROM Fast")
    suspend fun queryAllFasts(): List<Fast>

    /**
     * Exact match, e.g. state 1 returns only rows changed since their last sync.
     */
    @Query("SELECT * FROM Fast WHERE syncState = :state")
    suspend fun queryFastsByState(state: Int): List<Fast>

    /**
     * Highest trend, deleted rows included, or null when empty; a new row given that trend + 1
     * sorts last.
     */
    @Query("SELECT * FROM Fast ORDER BY trend DESC LIMIT 1")
    suspend fun getLatestFast(): Fast?

    @Insert
    suspend fun insertFast(fast: Fast)

    /**
     * REPLACE overwrites the row with the same id; id 0 lets Room generate a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFast(fast: Fast)

    /**
     * Removes the row for good, matched by id, unlike marking syncState -1.
     */
    @Delete
    suspend fun deleteFast(fast: Fast)

    /**
     * Transaction is needed because Relation loads the white apps in a second query; the LiveData
     * also re-emits when either Tomato or WhiteApp changes.
     */
    @Transaction
    @Query("SELECT * FROM Tomato WHERE syncState >= 0 ORDER BY trend")
    fun getTomatoesLive(): LiveData<List<TomatoWithSub>>

    /**
     * By row id; null when no tomato has that id.
     */
    @Transaction
    @Query("SELECT * FROM Tomato WHERE id = :id")
    suspend fun getTomatoWithSub(id: Long): TomatoWithSub?

    @Transaction
    @Query("SELECT * FROM Tomato WHERE tomatoIndexId = :indexId")
    suspend fun getTomatoWithSubByIndexId(indexId: String): TomatoWithSub?

    @Query("SELECT * FROM Tomato")
    suspend fun queryAllTomatoes(): List<Tomato>

    /**
     * Same exact-state rule as queryFastsByState.
     */
    @Query("SELECT * FROM Tomato WHERE syncState = :state")
    suspend fun queryTomatoesByState(state: Int): List<Tomato>

    @Query("SELECT * FROM Tomato ORDER BY trend DESC LIMIT 1")
    suspend fun getLatestTomato(): Tomato?

    @Insert
    suspend fun insertTomato(tomato: Tomato)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveTomato(tomato: Tomato)

    @Delete
    suspend fun deleteTomato(tomato: Tomato)

    /**
     * Like getTomatoesLive, with white apps matched on scheduleIndexId.
     */
    @Transaction
    @Query("SELECT * FROM Schedule WHERE syncState >= 0 ORDER BY trend")
    fun getSchedulesLive(): LiveData<List<ScheduleWithSub>>

    /**
     * Looks up by scheduleIndexId, not by row id as getTomatoWithSub does.
     */
    @Transaction
    @Query("SELECT * FROM Schedule WHERE scheduleIndexId = :indexId")
    suspend fun getScheduleWithSub(indexId: String): ScheduleWithSub?

    @Query("SELECT * FROM Schedule")
    suspend fun queryAllSchedules(): List<Schedule>

    @Query("SELECT * FROM Schedule WHERE syncState = :state")
    suspend fun querySchedulesByState(state: Int): List<Schedule>

    @Query("SELECT * FROM Schedule ORDER BY trend DESC LIMIT 1")
    suspend fun getLatestSchedule(): Schedule?

    @Insert
    suspend fun insertSchedule(schedule: Schedule)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSchedule(schedule: Schedule)

    @Delete
    suspend fun deleteSchedule(schedule: Schedule)

    /** Global white apps have both index ids empty; a tomato's or schedule's carry its id. */
    @Query("SELECT * FROM WhiteApp WHERE tomatoIndexId = :tomatoIndexId AND scheduleIndexId = :scheduleIndexId AND syncState >= 0 ORDER BY trend")
    fun getWhiteAppsLive(tomatoIndexId: String, scheduleIndexId: String): LiveData<List<WhiteApp>>

    /**
     * Same filter as getWhiteAppsLive, read once.
     */
    @Query("SELECT * FROM WhiteApp WHERE tomatoIndexId = :tomatoIndexId AND scheduleIndexId = :scheduleIndexId AND syncState >= 0 ORDER BY trend")
    suspend fun queryWhiteApps(tomatoIndexId: String, scheduleIndexId: String): List<WhiteApp>

    @Query("SELECT * FROM WhiteApp")
    suspend fun queryAllWhiteApps(): List<WhiteApp>

    @Query("SELECT * FROM WhiteApp WHERE syncState = :state")
    suspend fun queryWhiteAppsByState(state: Int): List<WhiteApp>

    /**
     * No syncState filter, so deleted rows still count toward the highest trend.
     */
    @Query("SELECT * FROM WhiteApp WHERE tomatoIndexId = :tomatoIndexId AND scheduleIndexId = :scheduleIndexId ORDER BY trend DESC LIMIT 1")
    suspend fun getLatestWhiteApp(tomatoIndexId: String, scheduleIndexId: String): WhiteApp?

    /** Rows marked deleted do not count, so a deleted white app can be added again. */
    @Query("SELECT COUNT(*) > 0 FROM WhiteApp WHERE tomatoIndexId = :tomatoIndexId AND scheduleIndexId = :scheduleIndexId AND pkg = :pkg AND mainActivity = :mainActivity AND syncState >= 0")
    suspend fun existsWhiteApp(tomatoIndexId: String, scheduleIndexId: String, pkg: String, mainActivity: String): Boolean

    /**
     * A plain insert aborts on a taken id; leave id 0 to get a generated one.
     */
    @Insert
    suspend fun insertWhiteApp(whiteApp: WhiteApp)

    /**
     * Inserts the whole list in one call, inside one transaction.
     */
    @Insert
    suspend fun insertWhiteApps(whiteApps: List<WhiteApp>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveWhiteApp(whiteApp: WhiteApp)

    @Delete
    suspend fun deleteWhiteApp(whiteApp: WhiteApp)

    /**
     * Newest first, since generated ids grow with each insert.
     */
    @Query("SELECT * FROM LockHistory ORDER BY id DESC")
    suspend fun queryLockHistories(): List<LockHistory>

    /** The newest lock not finished, or null. */
    @Query("SELECT * FROM LockHistory WHERE finished = 0 ORDER BY id DESC LIMIT 1")
    fun getUnfinishedLockHistoryLive(): LiveData<LockHistory?>

    @Insert
    suspend fun insertLockHistory(lockHistory: LockHistory)

    /**
     * REPLACE by id writes a changed row, e.g. one now finished, over the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveLockHistory(lockHistory: LockHistory)

    @Delete
    suspend fun deleteLockHistory(lockHistory: LockHistory)
}
