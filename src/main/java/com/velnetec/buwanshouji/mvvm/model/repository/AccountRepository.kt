/*
 * Singleton that fetches the signed-in user's profile from user/info; the envelope goes back
 * unchecked for the caller to unwrap.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.UserInfo

/**
 * Every method passes the service result straight through, like PaymentRepository.
 */
class AccountRepository private constructor(private val appContext: Context) {

    suspend fun fetchUserInfo(): ApiResponse<UserInfo> = ApiClient.instance.getApi().getUserInfo()

    companion object {

        // Volatile and the second check inside synchronized keep one instance across threads.
        @Volatile
        private var instance: AccountRepository? = null

        // Only the first call's context is kept; later arguments are ignored.
        fun getInstance(appContext: Context): AccountRepository {
            return instance
                ?: synchronized(this) {
                    instance ?: AccountRepository(appContext).also { instance = it }
                }
        }
    }
}
