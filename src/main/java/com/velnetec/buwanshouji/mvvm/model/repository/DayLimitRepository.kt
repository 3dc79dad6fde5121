/*
 * Exposes DayLimit data through one shared instance: a LiveData view plus suspending insert and
 * delete calls, all passed straight to the DayLimitDao.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import androidx.lifecycle.LiveData
import com.velnetec.buwanshouji.DayLimit
import com.velnetec.buwanshouji.DayLimitDao

class DayLimitRepository private constructor(
    private val dayLimitDao: DayLimitDao,
    private val appContext: Context
) {

    /**
     * The LiveData may hold null, so observers must handle the case where no DayLimit is stored.
     */
    fun getDayLimitsLive(): LiveData<DayLimit?> = dayLimitDao.getDayLimitsLive()

    suspend fun saveDayLimit(dayLimit: DayLimit) = dayLimitDao.insertDayLimit(dayLimit)

    suspend fun deleteDayLimit(dayLimit: DayLimit) = dayLimitDao.deleteDayLimit(dayLimit)

    companion object {

        // For Singleton instantiation
        @Volatile
        private var sInstance: DayLimitRepository? = null

        fun getInstance(
            dayLimitDao: DayLimitDao,
            appContext: Context
        ): DayLimitRepository {

            // This uses the same double-checked locking as the other repositories. The DAO and
            // Context from the first call are kept for the life of the process.
            return sInstance
                ?: synchronized(this) {
                    sInstance
                        ?: DayLimitRepository(dayLimitDao, appContext).also {
                            sInstance = it
                        }
                }
        }
    }

}
