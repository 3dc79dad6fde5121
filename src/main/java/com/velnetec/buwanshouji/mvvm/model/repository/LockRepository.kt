/*
 * Single entry point for the lock tab's data, holding one LockDao. Five LiveData lists are created
 * once, so every observer shares the same Room queries, which re-run when their tables change. The
 * suspend methods pass straight through to the DAO or to ApiClient; network answers still need
 * unwrapping by the caller. loadAllAppsInfo asks PackageManager directly and touches neither.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import com.velnetec.buwanshouji.AppInfo
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.mvvm.model.db.AppDatabase
import com.velnetec.buwanshouji.mvvm.model.db.Fast
import com.velnetec.buwanshouji.mvvm.model.db.Schedule
import com.velnetec.buwanshouji.mvvm.model.db.ScheduleWithSub
import com.velnetec.buwanshouji.mvvm.model.db.Tomato
import com.velnetec.buwanshouji.mvvm.model.db.TomatoWithSub
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient

/**
 * The lock tab's data: fasts, tomatoes, schedules, white apps and lock histories in the database,
 * the word of the day and lock backgrounds from the server.
 */
class LockRepository private constructor(private val appContext: Context) {

    /**
     * The database is obtained here, not opened; Room opens the file on the first query.
     */
    private val dao = AppDatabase.getInstance(appContext).lockDao()

    /**
     * These LiveData fields are built with the singleton; Room runs their queries only while they
     * are observed.
     */
    val fastsLiveData: LiveData<List<Fast>> = dao.getFastsLive()

    val tomatoesLiveData: LiveData<List<TomatoWithSub>> = dao.getTomatoesLive()

    val schedulesLiveData: LiveData<List<ScheduleWithSub>> = dao.getSchedulesLive()

    /**
     * Empty ids on both sides select the global white apps.
     */
    val globalWhiteAppsLiveData: LiveData<List<WhiteApp>> = dao.getWhiteAppsLive("", "")

    val unfinishedLockHistoryLiveData: LiveData<LockHistory?> = dao.getUnfinishedLockHistoryLive()

    /** The apps the launcher shows (ACTION_MAIN + CATEGORY_LAUNCHER). */
    fun loadAllAppsInfo(): List<AppInfo> {
        val pm = appContext.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One entry per launcher activity, so an app with two launcher activities appears twice;
        // labels and icons load on the calling thread, taking longer with more apps.
        return pm.queryIntentActivities(intent, 0).map {
            AppInfo(it.loadLabel(pm).toString(), it.activityInfo.packageName, it.loadIcon(pm))
        }
    }

    /**
     * The network methods return the raw ApiResponse; Retrofit's suspend calls leave the calling
     * thread themselves.
     */
    suspend fun getWellKnowWord() = ApiClient.instance.getApi().getWellKnowWord()

    suspend fun likeWord(id: Int) = ApiClient.instance.getApi().likeWord(id)

    suspend fun shareWord(id: Int) = ApiClient.instance.getApi().shareWord(id)

    suspend fun checkForceUnlockPwd(pwd: String) = ApiClient.instance.getApi().checkForceUnlockPwd(pwd)

    suspend fun fetchLockBgs(style: Int, lastId: Long, count: Int) =
        ApiClient.instance.getApi().getLockBgs(style, lastId, count)

    /** The white apps not deleted of a tomato or schedule; with both ids empty the global ones. */
    suspend fun queryWhiteApps(tomatoIndexId: String = "", scheduleIndexId: String = "") =
        dao.queryWhiteApps(tomatoIndexId, scheduleIndexId)

    /**
     * Includes rows marked deleted, unlike queryWhiteApps.
     */
    suspend fun queryAllWhiteApps() = dao.queryAllWhiteApps()

    suspend fun queryWhiteAppsByState(state: Int) = dao.queryWhiteAppsByState(state)

    /**
     * A schedule's white apps have an empty tomatoIndexId, hence the empty first argument.
     */
    fun getWhiteAppsByScheduleId(scheduleIndexId: String) = dao.getWhiteAppsLive("", scheduleIndexId)

    /**
     * And the reverse for a tomato's white apps.
     */
    fun getWhiteAppsByTomatoId(tomatoIndexId: String) = dao.getWhiteAppsLive(tomatoIndexId, "")

    /**
     * Deleted rows count here too, so trend keeps rising past them.
     */
    suspend fun getLatestWhiteApp(tomatoIndexId: String, scheduleIndexId: String) =
        dao.getLatestWhiteApp(tomatoIndexId, scheduleIndexId)

    suspend fun existsWhiteApp(tomatoIndexId: String, scheduleIndexId: String, pkg: String, mainActivity: String) =
        dao.existsWhiteApp(tomatoIndexId, scheduleIndexId, pkg, mainActivity)

    /**
     * insert aborts on a taken id while save replaces; insertWhiteApps adds a list in one
     * transaction.
     */
    suspend fun insertWhiteApp(whiteApp: WhiteApp) = dao.insertWhiteApp(whiteApp)

    suspend fun insertWhiteApps(whiteApps: List<WhiteApp>) = dao.insertWhiteApps(whiteApps)

    suspend fun saveWhiteApp(whiteApp: WhiteApp) = dao.saveWhiteApp(whiteApp)

    suspend fun deleteWhiteApp(whiteApp: WhiteApp) = dao.deleteWhiteApp(whiteApp)

    /**
     * Fasts, tomatoes and schedules each get the same set: all rows, rows in one syncState, the
     * highest trend, insert, replacing save and hard delete.
     */
    suspend fun queryAllFasts() = dao.queryAllFasts()

    suspend fun queryFastsByState(state: Int) = dao.queryFastsByState(state)

    suspend fun getLatestFast() = dao.getLatestFast()

    suspend fun insertFast(fast: Fast) = dao.insertFast(fast)

    suspend fun saveFast(fast: Fast) = dao.saveFast(fast)

    suspend fun deleteFast(fast: Fast) = dao.deleteFast(fast)

    /**
     * By row id, while getTomatoWithSubByIndexId and getScheduleWithSub match the index id shared
     * with white apps.
     */
    suspend fun getTomatoWithSub(id: Long) = dao.getTomatoWithSub(id)

    suspend fun getTomatoWithSubByIndexId(tomatoIndexId: String) = dao.getTomatoWithSubByIndexId(tomatoIndexId)

    suspend fun queryAllTomatoes() = dao.queryAllTomatoes()

    suspend fun queryTomatoesByState(state: Int) = dao.queryTomatoesByState(state)

    suspend fun getLatestTomato() = dao.getLatestTomato()

    suspend fun insertTomato(tomato: Tomato) = dao.insertTomato(tomato)

    suspend fun saveTomato(tomato: Tomato) = dao.saveTomato(tomato)

    suspend fun deleteTomato(tomato: Tomato) = dao.deleteTomato(tomato)

    suspend fun getScheduleWithSub(scheduleIndexId: String) = dao.getScheduleWithSub(scheduleIndexId)

    suspend fun queryAllSchedules() = dao.queryAllSchedules()

    suspend fun querySchedulesByState(state: Int) = dao.querySchedulesByState(state)

    suspend fun getLatestSchedule() = dao.getLatestSchedule()

    suspend fun insertSchedule(schedule: Schedule) = dao.insertSchedule(schedule)

    suspend fun saveSchedule(schedule: Schedule) = dao.saveSchedule(schedule)

    suspend fun deleteSchedule(schedule: Schedule) = dao.deleteSchedule(schedule)

    /**
     * Newest first.
     */
    suspend fun queryLockHistories() = dao.queryLockHistories()

    suspend fun insertLockHistory(lockHistory: LockHistory) = dao.insertLockHistory(lockHistory)

    suspend fun saveLockHistory(lockHistory: LockHistory) = dao.saveLockHistory(lockHistory)

    suspend fun deleteLockHistory(lockHistory: LockHistory) = dao.deleteLockHistory(lockHistory)

    companion object {
        @Volatile
        private var instance: LockRepository? = null

        fun getInstance(context: Context): LockRepository {
            return instance ?: synchronized(this) {
                // applicationContext, so the singleton holds no activity; only the first caller's
                // context is used.
                instance ?: LockRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
