/*
 * Fetches user info through the repository and publishes the outcome to userInfoLiveData.
 * refreshUserInfo runs the fetch via launchOnIO, parses it with NetworkHelper, and handles parsed
 * API errors and thrown errors separately.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velnetec.buwanshouji.mvvm.model.net.NetworkHelper
import com.velnetec.buwanshouji.mvvm.model.net.handleResult
import com.velnetec.buwanshouji.mvvm.model.net.api.NetworkState
import com.velnetec.buwanshouji.mvvm.model.net.api.UserInfo
import com.velnetec.buwanshouji.mvvm.model.repository.AccountRepository

class AccountViewModel(val accountRepository: AccountRepository) : BaseViewModel() {

    private val tag = "AccountViewModel"

    /**
     * Holds NetworkState(0, userInfo) on success or NetworkState(2, null) on either failure path,
     * set with postValue, which may be called from any thread.
     */
    val userInfoLiveData = MutableLiveData<NetworkState<UserInfo>>()

    fun refreshUserInfo() {
        // Both onError handlers post the same failure state, so observers see one state, while
        // different NetworkHelper handlers get the exception.
        launchOnIO(
            block = {
                val response = accountRepository.fetchUserInfo()
                NetworkHelper.parseResponse(response).handleResult(
                    onSuccess = { userInfo ->
                        userInfoLiveData.postValue(NetworkState(0, userInfo))
                    },
                    onError = { exception ->
                        userInfoLiveData.postValue(NetworkState(2, null))
                        NetworkHelper.handleApiException(exception)
                    }
                )
            },
            onError = { throwable ->
                userInfoLiveData.postValue(NetworkState(2, null))
                NetworkHelper.handleThrowable(throwable)
            })
    }
}
