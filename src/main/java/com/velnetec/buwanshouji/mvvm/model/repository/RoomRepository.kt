/*
 * Wraps the room endpoints of the shared API client as suspend functions returning ApiResponse. A
 * single instance per process comes from getInstance, built lazily under a lock.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.AllRoom
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.MyJoinedRoom

/**
 * Every method passes the service result straight through, like PaymentRepository.
 */
class RoomRepository private constructor(private val appContext: Context) {

    /** lastRoomId 0 asks for the first page; later pages follow the last room held. */
    suspend fun getAllRooms(type: Int, lastRoomId: Long, lastLevelCount: Long): ApiResponse<List<AllRoom>> =
        ApiClient.instance.getApi().getAllRooms(type, lastRoomId, lastLevelCount)

    suspend fun getMyJoinedRooms(): ApiResponse<List<MyJoinedRoom>> = ApiClient.instance.getApi().getMyJoinedRooms()

    companion object {

        @Volatile
        private var instance: RoomRepository? = null

        // Same double-checked locking as the other repositories: an unlocked read first, then a
        // locked read and build. Only the first caller's Context is kept.
        fun getInstance(appContext: Context): RoomRepository {
            return instance
                ?: synchronized(this) {
                    instance ?: RoomRepository(appContext).also { instance = it }
                }
        }
    }
}
