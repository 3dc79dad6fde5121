/*
 * Connects screens to LockRepository for fasts, tomatoes, schedules, white-listed apps and lock
 * histories: it re-exposes repository LiveData, wraps repository queries, and runs writes in
 * viewModelScope. Many writes follow one sync protocol: a record with syncState above zero is set
 * to 1 (or to -1 on delete), its version is increased and syncTime is stamped before saving, while
 * a record at zero or below is saved or deleted as it is. After many writes an empty string is
 * posted on a LiveEventBus channel such as "startSyncSchedule". Schedule creates and updates also
 * set CheckService.lastMinute to -1. Network calls go through launchOnIO and NetworkHelper and
 * post NetworkState values with status 0 on success, 1 for an empty lock-background page and 2
 * from error callbacks.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.SPUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velnetec.buwanshouji.AppInfo
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.mvvm.model.db.Fast
import com.velnetec.buwanshouji.mvvm.model.db.LockConfig
import com.velnetec.buwanshouji.mvvm.model.db.Schedule
import com.velnetec.buwanshouji.mvvm.model.db.ScheduleWithSub
import com.velnetec.buwanshouji.mvvm.model.db.Tomato
import com.velnetec.buwanshouji.mvvm.model.db.TomatoWithSub
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.mvvm.model.net.NetworkHelper
import com.velnetec.buwanshouji.mvvm.model.net.api.ForceUnlockPwd
import com.velnetec.buwanshouji.mvvm.model.net.api.LockBg
import com.velnetec.buwanshouji.mvvm.model.net.api.NetworkState
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.service.CheckService
import com.velnetec.buwanshouji.utils.getRandomIndexId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All reads and writes go through the injected repository; this class keeps no database handle of
 * its own.
 */
class LockViewModel(val lockRepository: LockRepository) : BaseViewModel() {

    private val TAG = "LockViewModel"

    /**
     * Backing store for lockBgLiveData; across refreshLockBg calls it holds every background page
     * loaded so far.
     */
    private val _lockBgLiveData = MutableLiveData<NetworkState<List<LockBg>>>()

    /**
     * Backing store for forceUnlockPwd; holds only the result of the latest password check.
     */
    private val _forceUnlockPwd = MutableLiveData<NetworkState<ForceUnlockPwd>>()

    /**
     * These four fields are the repository's own LiveData objects, so observers see repository
     * changes without this class re-posting them.
     */
    val fastsLiveData: LiveData<List<Fast>> = lockRepository.fastsLiveData

    val tomatoesLiveData: LiveData<List<TomatoWithSub>> = lockRepository.tomatoesLiveData

    val schedulesLiveData: LiveData<List<ScheduleWithSub>> = lockRepository.schedulesLiveData

    val globalWhiteAppsLiveData: LiveData<List<WhiteApp>> = lockRepository.globalWhiteAppsLiveData

    /**
     * Backing store for allAppsInfo; it is written only by the coroutine that the lazy initializer
     * starts.
     */
    private val _allAppsInfo = MutableLiveData<List<AppInfo>>()

    /**
     * On the first read, a coroutine starts that loads all app info on IO, and _allAppsInfo is
     * returned at once, still without a value until postValue lands. The default lazy mode is
     * synchronized, so the load runs once per view model, and later reads get the same object
     * without reloading.
     */
    val allAppsInfo: MutableLiveData<List<AppInfo>> by lazy {
        this.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val list = lockRepository.loadAllAppsInfo()
                _allAppsInfo.postValue(list)
            }
        }
        _allAppsInfo
    }

    /**
     * This is the same object as _lockBgLiveData, typed as mutable, so whatever callers set here
     * is also what refreshLockBg reads back when it appends.
     */
    val lockBgLiveData: MutableLiveData<NetworkState<List<LockBg>>> = _lockBgLiveData

    /**
     * Null when the repository reports no unfinished lock history.
     */
    val unfinishedLockHistoryLiveData: LiveData<LockHistory?> =
        lockRepository.unfinishedLockHistoryLiveData

    val forceUnlockPwd: MutableLiveData<NetworkState<ForceUnlockPwd>> = _forceUnlockPwd

    /**
     * The suspend methods from here to getTomatoWithSubByIndexId pass straight through to the
     * repository. Callers must be in a coroutine, and this class adds no dispatcher switch.
     */
    suspend fun queryWhiteApps(): List<WhiteApp> {
        return lockRepository.queryWhiteApps()
    }

    suspend fun querySchedulesByState(state: Int): List<Schedule> {
        return lockRepository.querySchedulesByState(state)
    }

    suspend fun getScheduleWithSub(scheduleId: String): ScheduleWithSub? {
        return lockRepository.getScheduleWithSub(scheduleId)
    }

    suspend fun queryTomatoesByState(state: Int): List<Tomato> {
        return lockRepository.queryTomatoesByState(state)
    }

    suspend fun getTomatoWithSub(tomatoId: Long): TomatoWithSub? {
        return lockRepository.getTomatoWithSub(tomatoId)
    }

    /**
     * Looks up by the String index id, unlike getTomatoWithSub, which takes the Long id.
     */
    suspend fun getTomatoWithSubByIndexId(tomatoId: String): TomatoWithSub? {
        return lockRepository.getTomatoWithSubByIndexId(tomatoId)
    }

    suspend fun queryLockHistories(): List<LockHistory> {
        return lockRepository.queryLockHistories()
    }

    /**
     * Returns LiveData instead of suspending, so the caller keeps getting updates for this
     * schedule's white apps.
     */
    fun getWhiteAppsByScheduleId(scheduleId: String): LiveData<List<WhiteApp>> {
        return lockRepository.getWhiteAppsByScheduleId(scheduleId)
    }

    suspend fun queryWhiteAppsByState(state: Int): List<WhiteApp> {
        return lockRepository.queryWhiteAppsByState(state)
    }

    fun getWhiteAppsByTomatoId(tomatoId: String): LiveData<List<WhiteApp>> {
        return lockRepository.getWhiteAppsByTomatoId(tomatoId)
    }

    /**
     * Builds a fresh LockConfig from SPUtils preferences on each call. Each key missing from
     * storage falls back to its default: a fixed background image address, style 3, model 3, and
     * start and end times of 0. Nothing here suspends, despite the modifier.
     */
    suspend fun loadLockConfig(): LockConfig {
        val lockConfig = LockConfig()
        lockConfig.lockBg = SPUtils.getInstance().getString(
            "ghjkddkd73jdhjkhkjhjklj2",
            "https://images.example/default-lock-bg.jpg"
        )
        lockConfig.lockStyle = SPUtils.getInstance().getInt("jkjkljkl32323222222222222323kl2jklj2", 3)
        lockConfig.lockModel = SPUtils.getInstance().getInt("jkjkljkl5435435435jkl2sdsdsdsdsdsdsjklj2", 3)
        // 0L is returned for both times when no lock time has been stored.
        lockConfig.lockStartTime = SPUtils.getInstance().getLong("jkjkljkl323232323kl2jklj2aaaa2", 0L)
        lockConfig.lockEndTime = SPUtils.getInstance().getLong("jkjkljkl5435435435jkl2jklj2ssss2", 0L)

        return lockConfig
    }

    /**
     * Sends pwd to the repository check and parses the response. A parsed result is posted with
     * status 0, and an API exception or thrown error posts status 2 with null data after
     * NetworkHelper handles it, so observers cannot tell the two failure kinds apart.
     */
    fun refreshForceUnlockPwd(pwd: String) {
        launchOnIO({
            NetworkHelper.handleResult(
                NetworkHelper.parseResponse(
                    lockRepository.checkForceUnlockPwd(
                        pwd
                    )
                ),
                { forceUnlockPwd ->
                    _forceUnlockPwd.postValue(
                        NetworkState(
                            status = 0,
                            data = forceUnlockPwd
                        )
                    )
                },
                { apiException ->
                    NetworkHelper.handleApiException(apiException)
                    // data is null here, so observers must check status before reading data.
                    _forceUnlockPwd.postValue(
                        NetworkState(
                            status = 2,
                            data = null
                        )
                    )
                }
            )
        }, { e ->
            NetworkHelper.handleThrowable(e)
            _forceUnlockPwd.postValue(NetworkState(status = 2, data = null))
        })
    }

    /**
     * Requests one page of 20 backgrounds for style after lastId and appends it to what is already
     * held. Example: 20 items held and 20 returned gives 40 posted with status 0; a following
     * empty page posts status 1 and keeps those 40.
     */
    fun refreshLockBg(style: Int, lastId: Long) {
        launchOnIO({
            NetworkHelper.handleResult(
                NetworkHelper.parseResponse(lockRepository.fetchLockBgs(style, lastId, 20)),
                { list ->
                    if (list.isEmpty()) {
                        // An empty page keeps the current list, or an empty list if none was
                        // loaded yet, and marks status 1.
                        _lockBgLiveData.postValue(
                            NetworkState(
                                status = 1,
                                data = _lockBgLiveData.value?.data ?: listOf()
                            )
                        )
                    } else {
                        // Existing items go in first and the new page after them, so the list
                        // keeps load order across pages.
                        val listResult: MutableList<LockBg> = mutableListOf()
                        if (_lockBgLiveData.value != null) {
                            listResult.addAll(_lockBgLiveData.value!!.data!!)
                        }
                        listResult.addAll(list)
                        _lockBgLiveData.postValue(
                            NetworkState(
                                status = 0,
                                data = listResult
                            )
                        )

                    }
                },
                { apiException ->
                    NetworkHelper.handleApiException(apiException)
                    // An API error keeps the accumulated list and only changes status to 2.
                    _lockBgLiveData.postValue(
                        NetworkState(
                            status = 2,
                            data = _lockBgLiveData.value?.data ?: listOf()
                        )
                    )
                }
            )
        }, { e ->
            NetworkHelper.handleThrowable(e)
            // A thrown error posts an empty list, so the items accumulated so far are replaced,
            // unlike in the API-error branch.
            _lockBgLiveData.postValue(
                NetworkState(
                    status = 2,
                    data = mutableListOf()
                )
            )
        })
    }

    /**
     * Applies the sync protocol, saves, and then triggers fast syncing. Example: syncState 2 and
     * version 5 become syncState 1 and version 6 with syncTime set to now; with syncState 0, the
     * fast is saved unchanged.
     */
    fun updateFast(fast: Fast) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (fast.syncState > 0) {
                    fast.syncTime = System.currentTimeMillis()
                    fast.syncState = 1
                    fast.version = fast.version + 1
                }
                lockRepository.saveFast(fast)
                // The payload is an empty string; listeners react to the channel, not the value.
                LiveEventBus.get("startSyncFast", String::class.java).post("")
            }
        }
    }

    /**
     * Saves the history without touching any sync fields, then posts on the history sync channel.
     */
    fun updateLockHistory(lockHistory: LockHistory) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                lockRepository.saveLockHistory(lockHistory)
                LiveEventBus.get("startSyncHistory", String::class.java).post("")
            }
        }
    }

    /**
     * Same protocol as updateFast, applied to a schedule, and it also resets
     * CheckService.lastMinute.
     */
    fun updateSchedule(schedule: Schedule) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (schedule.syncState > 0) {
                    schedule.syncState = 1
                    schedule.version = schedule.version + 1
                    schedule.syncTime = System.currentTimeMillis()
                }
                lockRepository.saveSchedule(schedule)
                LiveEventBus.get("startSyncSchedule", String::class.java).post("")
                // Set after the save in the same coroutine, so the reset follows the stored
                // schedule change.
                CheckService.lastMinute = -1
            }
        }
    }

    /**
     * The parent schedule and each of its white apps are marked separately, so a parent at 0 can
     * have children at 1 or the other way round. Both the schedule and white-app channels are
     * posted after all saves.
     */
    fun updateScheduleWithSub(scheduleWithSub: ScheduleWithSub) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val schedule = scheduleWithSub.schedule
                if (schedule.syncState > 0) {
                    schedule.syncState = 1
                    schedule.version = schedule.version + 1
                    schedule.syncTime = System.currentTimeMillis()
                }
                lockRepository.saveSchedule(schedule)
                // Each app is checked on its own syncState; apps at zero or below are saved
                // without version or time changes.
                scheduleWithSub.whiteApps.forEach {
                    if (it.syncState > 0) {
                        it.syncState = 1
                        it.version = it.version + 1
                        it.syncTime = System.currentTimeMillis()
                    }
                    lockRepository.saveWhiteApp(it)
                }
                LiveEventBus.get("startSyncSchedule", String::class.java).post("")
                LiveEventBus.get("startSyncWhiteApp", String::class.java).post("")
                CheckService.lastMinute = -1
            }
        }
    }

    /**
     * launch(Dispatchers.IO) runs the body on IO directly, with the same effect as the nested
     * withContext used in the other methods.
     */
    fun updateTomato(tomato: Tomato) {
        viewModelScope.launch(Dispatchers.IO) {
            if (tomato.syncState > 0) {
                tomato.syncState = 1
                tomato.version = tomato.version + 1
                tomato.syncTime = System.currentTimeMillis()
            }
            lockRepository.saveTomato(tomato)
            LiveEventBus.get("startSyncTomato", String::class.java).post("")
        }
    }

    /**
     * Mirrors updateScheduleWithSub for a tomato and its white apps, but leaves
     * CheckService.lastMinute alone.
     */
    fun updateTomatoWithSub(tomatoWithSub: TomatoWithSub) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val tomato = tomatoWithSub.tomato
                if (tomato.syncState > 0) {
                    tomato.syncState = 1
                    tomato.version = tomato.version + 1
                    tomato.syncTime = System.currentTimeMillis()
                }
                lockRepository.saveTomato(tomato)
                tomatoWithSub.whiteApps.forEach {
                    if (it.syncState > 0) {
                        it.syncState = 1
                        it.version = it.version + 1
                        it.syncTime = System.currentTimeMillis()
                    }
                    lockRepository.saveWhiteApp(it)
                }
                LiveEventBus.get("startSyncTomato", String::class.java).post("")
                LiveEventBus.get("startSyncWhiteApp", String::class.java).post("")
            }
        }
    }


    /**
     * Applies the sync protocol and saves, but, unlike the other update methods, posts no sync
     * event.
     */
    fun updateWhiteApp(whiteApp: WhiteApp) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (whiteApp.syncState > 0) {
                    whiteApp.syncState = 1
                    whiteApp.version = whiteApp.version + 1
                    whiteApp.syncTime = System.currentTimeMillis()
                }
                lockRepository.saveWhiteApp(whiteApp)
            }
        }
    }

    /**
     * trend is one more than the latest fast's trend, or 0 when there is none. Example: latest
     * trend 7 gives 8. The sync fields are left as the caller set them.
     */
    fun createFast(fast: Fast) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                fast.trend = lockRepository.getLatestFast()?.trend?.plus(1) ?: 0
                lockRepository.insertFast(fast)
                LiveEventBus.get("startSyncFast", String::class.java).post("")
            }
        }
    }

    /**
     * Inserts only: no sync marking and no event, unlike updateLockHistory.
     */
    fun createLockHistory(lockHistory: LockHistory) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                lockRepository.insertLockHistory(lockHistory)
            }
        }
    }

    /**
     * Inserts a copy of the schedule with the next trend and a fresh random index id, then inserts
     * copies of its white apps linked to that id. The caller's objects are not changed by these
     * assignments.
     */
    fun createScheduleWithSub(scheduleWithSub: ScheduleWithSub) {
        viewModelScope.launch {
            val trend = lockRepository.getLatestSchedule()?.trend?.plus(1) ?: 0

            // copy() here is the data-class shallow copy, so assigning trend and scheduleIndexId
            // touches only the copy.
            val schedule = scheduleWithSub.schedule.copy()
            schedule.trend = trend
            val scheduleIndexId = getRandomIndexId()
            schedule.scheduleIndexId = scheduleIndexId
            lockRepository.insertSchedule(schedule)

            val whiteApps = mutableListOf<WhiteApp>()
            // The child trend is the list position, not a global counter. Example: three apps get
            // trends 0, 1 and 2 in the order given.
            scheduleWithSub.whiteApps.forEachIndexed { index, app ->
                val whiteApp = app.copy()
                whiteApp.scheduleIndexId = scheduleIndexId
                whiteApp.trend = index
                whiteApps.add(whiteApp)
            }
            // All children are inserted in one repository call after the parent insert, so they
            // carry an index id that already exists on a stored schedule.
            lockRepository.insertWhiteApps(whiteApps)

            LiveEventBus.get("startSyncSchedule", String::class.java).post("")
            LiveEventBus.get("startSyncWhiteApp", String::class.java).post("")
            CheckService.lastMinute = -1
        }
    }

    /**
     * Same steps as createScheduleWithSub for a tomato, linking the copied apps through
     * tomatoIndexId; it does not reset CheckService.lastMinute.
     */
    fun createTomatoWithSub(tomatoWithSub: TomatoWithSub) {
        viewModelScope.launch {
            val trend = lockRepository.getLatestTomato()?.trend?.plus(1) ?: 0

            val tomato = tomatoWithSub.tomato.copy()
            tomato.trend = trend
            val tomatoIndexId = getRandomIndexId()
            tomato.tomatoIndexId = tomatoIndexId
            lockRepository.insertTomato(tomato)

            val whiteApps = mutableListOf<WhiteApp>()
            tomatoWithSub.whiteApps.forEachIndexed { index, app ->
                val whiteApp = app.copy()
                whiteApp.tomatoIndexId = tomatoIndexId
                whiteApp.trend = index
                whiteApps.add(whiteApp)
            }
            lockRepository.insertWhiteApps(whiteApps)

            LiveEventBus.get("startSyncTomato", String::class.java).post("")
            LiveEventBus.get("startSyncWhiteApp", String::class.java).post("")
        }
    }

    /**
     * Adds a global white app, meaning one with empty tomato and schedule ids. It is skipped when
     * an app with the same pkg and mainActivity already exists under those empty ids.
     */
    fun createWhiteApp(whiteApp: WhiteApp) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val exists = lockRepository.existsWhiteApp(
                    "",
                    "",
                    whiteApp.pkg,
                    whiteApp.mainActivity
                )
                if (exists) {
                    // Leaves only the withContext block; nothing follows it in launch, so the
                    // coroutine ends without inserting.
                    return@withContext
                }
                // The next trend is taken from the latest global white app, using the same empty
                // ids as the existence check; it is 0 if there is none.
                whiteApp.trend = lockRepository.getLatestWhiteApp("", "")?.trend?.plus(1) ?: 0
                // Both parent ids are cleared so the inserted row matches the global scope used by
                // the lookups above.
                whiteApp.tomatoIndexId = ""
                whiteApp.scheduleIndexId = ""
                lockRepository.insertWhiteApp(whiteApp)
            }
        }
    }

    /**
     * A fast that has never synced (syncState at or below 0) is removed outright. A synced one is
     * kept as syncState -1 with its version increased, and only that branch posts the fast sync
     * event.
     */
    fun deleteFast(fast: Fast) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                if (fast.syncState <= 0) {
                    lockRepository.deleteFast(fast)
                } else {
                    fast.syncTime = System.currentTimeMillis()
                    fast.syncState = -1
                    fast.version = fast.version + 1
                    lockRepository.saveFast(fast)
                    LiveEventBus.get("startSyncFast", String::class.java).post("")
                }
            }
        }
    }

    /**
     * 已同步的白名单标记为删除，未同步的直接删除
     */
    fun deleteGlobalWhiteApp(whiteApp: WhiteApp) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // No sync event is posted in either branch.
                if (whiteApp.syncState > 0) {
                    whiteApp.syncState = -1
                    whiteApp.version = whiteApp.version + 1
                    whiteApp.syncTime = System.currentTimeMillis()
                    lockRepository.saveWhiteApp(whiteApp)
                } else {
                    lockRepository.deleteWhiteApp(whiteApp)
                }
            }
        }
    }

    /**
     * A hard delete with no sync marking and no event.
     */
    fun deleteLockHistory(lockHistory: LockHistory) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                lockRepository.deleteLockHistory(lockHistory)
            }
        }
    }

    /**
     * 已同步的日程及其白名单标记为删除，未同步的直接删除
     */
    fun deleteScheduleWithSub(scheduleWithSub: ScheduleWithSub) {
        // The parent and each white app are decided separately, so synced children are still
        // marked -1 even when the parent itself is deleted outright. Both events are posted in
        // every case.
        viewModelScope.launch(Dispatchers.IO) {
            if (scheduleWithSub.schedule.syncState > 0) {
                scheduleWithSub.schedule.syncState = -1
                scheduleWithSub.schedule.version = scheduleWithSub.schedule.version + 1
                scheduleWithSub.schedule.syncTime = System.currentTimeMillis()
                lockRepository.saveSchedule(scheduleWithSub.schedule)
            } else {
                lockRepository.deleteSchedule(scheduleWithSub.schedule)
            }
            scheduleWithSub.whiteApps.forEach {
                if (it.syncState > 0) {
                    it.syncState = -1
                    it.version = it.version + 1
                    it.syncTime = System.currentTimeMillis()
                    lockRepository.saveWhiteApp(it)
                } else {
                    lockRepository.deleteWhiteApp(it)
                }
            }
            LiveEventBus.get("startSyncSchedule", String::class.java).post("")
            LiveEventBus.get("startSyncWhiteApp", String::class.java).post("")
        }
    }

    /**
     * Same rules as deleteScheduleWithSub for a tomato and its white apps. This launch has no IO
     * dispatcher, so the repository calls run on the scope's own dispatcher.
     */
    fun deleteTomatoWithSub(tomatoWithSub: TomatoWithSub) {
        viewModelScope.launch {
            if (tomatoWithSub.tomato.syncState > 0) {
                tomatoWithSub.tomato.syncState = -1
                tomatoWithSub.tomato.version = tomatoWithSub.tomato.version + 1
                tomatoWithSub.tomato.syncTime = System.currentTimeMillis()
                lockRepository.saveTomato(tomatoWithSub.tomato)
            } else {
                lockRepository.deleteTomato(tomatoWithSub.tomato)
            }
            tomatoWithSub.whiteApps.forEach {
                if (it.syncState > 0) {
                    it.syncState = -1
                    it.version = it.version + 1
                    it.syncTime = System.currentTimeMillis()
                    lockRepository.saveWhiteApp(it)
                } else {
                    lockRepository.deleteWhiteApp(it)
                }
            }
            LiveEventBus.get("startSyncTomato", String::class.java).post("")
            LiveEventBus.get("startSyncWhiteApp", String::class.java).post("")
        }
    }

    /**
     * The remaining queries pass through to the repository with no filtering here; the state
     * argument of queryFastsByState goes through unchanged.
     */
    suspend fun queryAllFasts(): List<Fast> {
        return lockRepository.queryAllFasts()
    }

    suspend fun queryAllSchedules(): List<Schedule> {
        return lockRepository.queryAllSchedules()
    }

    suspend fun queryAllTomatoes(): List<Tomato> {
        return lockRepository.queryAllTomatoes()
    }

    suspend fun queryAllWhiteApps(): List<WhiteApp> {
        return lockRepository.queryAllWhiteApps()
    }

    suspend fun queryFastsByState(state: Int): List<Fast> {
        return lockRepository.queryFastsByState(state)
    }
}
