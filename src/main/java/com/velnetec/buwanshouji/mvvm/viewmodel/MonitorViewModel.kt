/*
 * Wraps three repositories for screens that manage a day limit, per-app limits and usage lengths.
 * Writes are fire-and-forget coroutines on Dispatchers.IO inside viewModelScope, so callers get no
 * result and see changes through the LiveData observers or later suspend reads. App limit writes
 * post a "startSyncAppLimit" event on LiveEventBus after storing. An app limit with a positive id
 * is never removed here; deleting it stores state -1 with a higher version instead.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velnetec.buwanshouji.AppLimit
import com.velnetec.buwanshouji.DayLimit
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.mvvm.model.repository.AppLimitRepository
import com.velnetec.buwanshouji.mvvm.model.repository.DayLimitRepository
import com.velnetec.buwanshouji.mvvm.model.repository.UsageRepository
import com.velnetec.buwanshouji.service.CheckService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MonitorViewModel(
    val dayLimitRepository: DayLimitRepository,
    val appLimitRepository: AppLimitRepository,
    val usageRepository: UsageRepository
) : BaseViewModel(){
    private val TAG = "MonitorViewModel"


    //应用监控相关
    fun insertDayLimit(dayLimit: DayLimit){
        // The caller gets no completion signal, and the saved value reaches the UI only through
        // observeDayLimit.
        viewModelScope.launch(Dispatchers.IO){
            dayLimitRepository.saveDayLimit(dayLimit)
        }

    }
    fun  deleteDayLimit(dayLimit: DayLimit){
        viewModelScope.launch(Dispatchers.IO) {
            dayLimitRepository.deleteDayLimit(dayLimit)
            // Runs in the same coroutine after the delete call returns, so the reset follows the
            // delete.
            CheckService.lastMinute = -1
        }
    }
    fun observeDayLimit(): LiveData<DayLimit?>{
        return dayLimitRepository.getDayLimitsLive()
    }



    fun createAppLimit(appLimit: AppLimit){
        viewModelScope.launch(Dispatchers.IO) {
            val latest = appLimitRepository.getLatestAppLimit()
            // next index after the latest stored limit, 0 if none exists
            val index = latest?.index?.plus(1) ?: 0
            appLimit.index = index
            appLimitRepository.saveAppLimit(appLimit)
            // The post comes after the save in the same coroutine, so it fires only once
            // saveAppLimit has returned.
            LiveEventBus.get<String>("startSyncAppLimit").post("");
        }
    }

    suspend fun getAllAppLimits(): List<AppLimit> {
        return appLimitRepository.getAllAppLimits()
    }
    suspend fun getAppLimitsByState(state:Int):List<AppLimit>{
        return appLimitRepository.getAppLimitsByState(state)
    }
    fun observeAppLimits(): LiveData<List<AppLimit>> {
        return appLimitRepository.getAppLimitsLive()
    }
    fun deleteAppLimit(appLimit: AppLimit){
        viewModelScope.launch(Dispatchers.IO) {
            // A limit with id 0 or below is deleted outright with no sync event, while one with a
            // positive id is kept and marked, so a stored version of 3 is written back as 4 with
            // state -1 and then synced.
            if(appLimit.id <= 0){
                appLimitRepository.deleteAppLimit(appLimit)
            }else{
                appLimit.updateTime = System.currentTimeMillis()
                appLimit.state = -1
                appLimit.version++
                appLimitRepository.updateAppLimit(appLimit)
                LiveEventBus.get<String>("startSyncAppLimit").post("");
            }
        }
    }
    fun updateAppLimit(appLimit: AppLimit){
        viewModelScope.launch(Dispatchers.IO) {
            // Only rows with a positive id get state 1, a bumped version and a new updateTime.
            // Every row is then written over the stored one and a sync is posted.
            if(appLimit.id > 0){
                //能否修改后再删除。
                appLimit.updateTime = System.currentTimeMillis()
                appLimit.state = 1
                appLimit.version++
            }
            appLimitRepository.updateAppLimit(appLimit)
            LiveEventBus.get<String>("startSyncAppLimit").post("");
        }
    }

    suspend fun getTodayUsageLength() =
        usageRepository.getTodayUsageLength()

    /**
     * Forwards the white list unchanged, and the repository does the excluding.
     */
    suspend fun getTodayUsageLengthWithoutWhite(whiteList: List<WhiteApp>) =
        usageRepository.getTodayUsageLengthWithoutWhite(whiteList)



    /**
     * Uses the getTodayUsageLength overload that takes a package and time range, unlike
     * getTodayAppUsageLengthFromTrueTime below, which calls a different repository method with the
     * same arguments.
     */
    suspend fun getTodayAppUsageLength(pkg: String, startTime: Long, endTime: Long) =
        usageRepository.getTodayUsageLength(pkg, startTime, endTime)

    suspend fun getTodayAppUsageLengthFromTrueTime(pkg: String, startTime: Long, endTime: Long) =
        usageRepository.getTodayUsageLengthFromTrueTime(pkg, startTime, endTime)





}
