/*
 * Runs three login network calls through LoginRepository and publishes each outcome as an
 * ApiResponse on its own LiveData. Each method starts a job with launchOnIO, passes the raw
 * repository result through NetworkHelper.parseResponse and then handleResult, and posts one value
 * per outcome. Success posts code 200, an API failure posts the server's code and message, and a
 * thrown error posts code -1. Observers should tell outcomes apart by code, because data is null
 * in every failure value.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velnetec.buwanshouji.mvvm.model.net.NetworkHelper
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.LoginResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.NetworkState
import com.velnetec.buwanshouji.mvvm.model.net.api.RefreshStateResponse
import com.velnetec.buwanshouji.mvvm.model.repository.LoginRepository

class LoginViewModel(val loginRepository: LoginRepository):BaseViewModel() {
    private val TAG = "LoginViewModel"
    /**
     * The value for a successful verify-code request also has data = null, so observers must check
     * for code 200 rather than for non-null data.
     */
    private val _getVerifyCodeLiveData: MutableLiveData<ApiResponse<Any>> = MutableLiveData()
    val getVerifyCodeLiveData: MutableLiveData<ApiResponse<Any>> = _getVerifyCodeLiveData

    private val _verifyCodeLiveData: MutableLiveData<ApiResponse<LoginResponse>> = MutableLiveData()
    val verifyCodeLiveData: MutableLiveData<ApiResponse<LoginResponse>> = _verifyCodeLiveData

    private val _socialAccountLoginLiveData: MutableLiveData<ApiResponse<LoginResponse>> = MutableLiveData()
    val socialAccountLoginLiveData: MutableLiveData<ApiResponse<LoginResponse>> = _socialAccountLoginLiveData

    private val _refreshStateLiveData: MutableLiveData<NetworkState<RefreshStateResponse>> = MutableLiveData()
    val refreshStateLiveData: MutableLiveData<NetworkState<RefreshStateResponse>> = _refreshStateLiveData

    fun refreshGetVerifyCode(codeType: Int, phone: String) {
        launchOnIO({
            val result = loginRepository.getVerifyCode(codeType, phone)
            // The 200 is a fixed value, not the server's code. On an API failure the value is
            // posted before handleApiException runs, so the observer is notified first. postValue
            // is used because it may be called from a background thread.
            NetworkHelper.handleResult(result = NetworkHelper.parseResponse(result),
                success = {
                    _getVerifyCodeLiveData.postValue(ApiResponse(code = 200, msg = "", data = null))
                },
                fail = {
                    _getVerifyCodeLiveData.postValue(ApiResponse(code = it.code, msg = it.msg, data = null))
                    NetworkHelper.handleApiException(it)
                })
        }, {
            // Any other failure is reported with code -1
            _getVerifyCodeLiveData.postValue(ApiResponse(code = -1, msg = "", data = null))
            NetworkHelper.handleThrowable(it)
        })
    }

    fun refreshSocialAccountLogin(socialType: Int, uid: String, username: String, avatar: String, gender: String) {
        launchOnIO({
            val result = loginRepository.socialAccountLogin(socialType, uid, username, avatar, gender)
            // On success, the parsed LoginResponse goes out as data, so observers read the
            // logged-in account from the value whose code is 200.
            NetworkHelper.handleResult(result = NetworkHelper.parseResponse(result),
                success = {
                    _socialAccountLoginLiveData.postValue(
                        ApiResponse(
                            code = 200, msg = "", data = it
                        )
                    )
                },
                fail = {
                    _socialAccountLoginLiveData.postValue(ApiResponse(code = it.code, msg = it.msg, data = null))
                    NetworkHelper.handleApiException(it)
                }
            )
        }, {
            // This mirrors the verify-code error path: an empty message with code -1 is posted,
            // and the throwable itself goes only to handleThrowable.
            _socialAccountLoginLiveData.postValue(ApiResponse(code = -1, msg = "", data = null))
            NetworkHelper.handleThrowable(it)
        })
    }

    fun refreshVerifyCode(phone: String, code: String) {
        launchOnIO({
            val result = loginRepository.verifyCode(phone, code)
            // The success and failure handling matches the social login flow, but the results are
            // posted to verifyCodeLiveData.
            NetworkHelper.handleResult(result = NetworkHelper.parseResponse(result),
                success = {
                    _verifyCodeLiveData.postValue(ApiResponse(code = 200, msg = "", data = it))
                },
                fail = {
                    _verifyCodeLiveData.postValue(ApiResponse(code = it.code, msg = it.msg, data = null))
                    NetworkHelper.handleApiException(it)
                })
        }, {
            // Observers of verifyCodeLiveData get no error text here, only code -1.
            _verifyCodeLiveData.postValue(ApiResponse(code = -1, msg = "", data = null))
            NetworkHelper.handleThrowable(it)
        })
    }


}
