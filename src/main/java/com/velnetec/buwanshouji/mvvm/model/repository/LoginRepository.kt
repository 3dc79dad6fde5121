/*
 * Singleton passing login calls to the backend: request a verification code, exchange phone and
 * code for a LoginResponse, or sign in with a social account. Each returns the raw ApiResponse, so
 * a refusal arrives in its code and only transport failures throw.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.LoginResponse

/**
 * Every method passes the service result straight through, like PaymentRepository.
 */
class LoginRepository private constructor(private val appContext: Context) {

    /**
     * type is sent to the server as given, with no check here.
     */
    suspend fun getVerifyCode(type: Int, phone: String): ApiResponse<Any> =
        ApiClient.instance.getApi().getVerifyCode(type, phone)

    /**
     * The answer's data is a LoginResponse only when the code is 200.
     */
    suspend fun verifyCode(phone: String, code: String): ApiResponse<LoginResponse> =
        ApiClient.instance.getApi().verifyCode(phone, code)

    /**
     * All five values go to the server as form fields, unchanged.
     */
    suspend fun socialAccountLogin(
        type: Int, uid: String, username: String, avatar: String, gender: String
    ): ApiResponse<LoginResponse> =
        ApiClient.instance.getApi().socialAccountLogin(type, uid, username, avatar, gender)

    companion object {

        @Volatile
        private var instance: LoginRepository? = null

        // Keeps the context exactly as passed, not its applicationContext as LockRepository does,
        // and only from the first call.
        fun getInstance(appContext: Context): LoginRepository {
            return instance
                ?: synchronized(this) {
                    instance ?: LoginRepository(appContext).also { instance = it }
                }
        }
    }
}
