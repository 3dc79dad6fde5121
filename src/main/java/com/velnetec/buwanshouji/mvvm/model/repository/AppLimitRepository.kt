/*
 * Forwards every AppLimit query, update, insert and delete unchanged to one AppLimitDao, which is
 * held by a single process-wide instance obtained from getInstance.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import com.velnetec.buwanshouji.AppLimit
import com.velnetec.buwanshouji.AppLimitDao

class AppLimitRepository private constructor(private val appLimitDao: AppLimitDao) {

    suspend fun getAllAppLimits() = appLimitDao.getAllAppLimits()

    /**
     * This is the only member that does not suspend, so it can be called from outside a coroutine.
     */
    fun getAppLimitsLive() = appLimitDao.getAppLimitsLive()

    suspend fun getAppLimitsByState(state: Int) = appLimitDao.getAppLimitsByState(state)

    suspend fun updateAppLimit(appLimit: AppLimit) = appLimitDao.updateAppLimit(appLimit)

    suspend fun getLatestAppLimit() = appLimitDao.getLatestAppLimit()

    suspend fun saveAppLimit(appLimit: AppLimit) = appLimitDao.insertAppLimit(appLimit)

     suspend fun deleteAppLimit(appLimit: AppLimit) = appLimitDao.deleteAppLimit(appLimit)

    companion object {

        // For Singleton instantiation
        @Volatile private var instance: AppLimitRepository? = null

        fun getInstance(
            appLimitDao: AppLimitDao
        ): AppLimitRepository {

            // This is double-checked locking. The unlocked read skips synchronization once the
            // instance is set, and the second read under the lock stops racing threads from
            // building two instances. Any DAO passed after the first call is ignored.
            return instance
                ?: synchronized(this) {
                    instance
                        ?: AppLimitRepository(appLimitDao).also{
                            instance = it
                        }
                }
        }
    }
}
