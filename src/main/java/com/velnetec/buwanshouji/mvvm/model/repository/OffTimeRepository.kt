/*
 * Exposes the off-time endpoints of the shared API client as suspend functions, so callers await
 * them from a coroutine instead of blocking. One instance per process comes from getInstance,
 * which uses double-checked locking on the companion object.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.MyTrend
import com.velnetec.buwanshouji.mvvm.model.net.api.OffTimeDetail

/**
 * Every method passes the service result straight through, like PaymentRepository.
 */
class OffTimeRepository private constructor(private val appContext: Context) {

    /** day: 0 today, -1 yesterday. */
    suspend fun getMyTrend(day: Int): ApiResponse<MyTrend> = ApiClient.instance.getApi().getMyTrend(day)

    suspend fun getTodayTopList(): ApiResponse<List<OffTimeDetail>> = ApiClient.instance.getApi().getTodayTopList()

    suspend fun getTodayTrendList(): ApiResponse<List<OffTimeDetail>> = ApiClient.instance.getApi().getTodayTrendList()

    suspend fun getYesterdayTopList(): ApiResponse<List<OffTimeDetail>> =
        ApiClient.instance.getApi().getYesterdayTopList()

    /** Locked minutes of the last seven days, oldest first. */
    suspend fun getLockLength(): ApiResponse<List<Int>> = ApiClient.instance.getApi().getLockLength()

    companion object {

        // @Volatile makes the instance written inside the lock visible to the unlocked first read
        // in getInstance on other threads.
        @Volatile
        private var instance: OffTimeRepository? = null

        // The first read skips the lock once an instance exists. The second read inside
        // synchronized stops two threads that both saw null from each building one. A Context
        // passed on a later call is not used, because the first instance is returned.
        fun getInstance(appContext: Context): OffTimeRepository {
            return instance
                ?: synchronized(this) {
                    instance ?: OffTimeRepository(appContext).also { instance = it }
                }
        }
    }
}
