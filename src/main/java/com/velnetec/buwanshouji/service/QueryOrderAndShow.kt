package com.velnetec.buwanshouji.service

import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.utils.MyToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Launched from [CheckService.initData]. Queries the order; on success
 * resets the 60-second countdown, otherwise shows the returned message.
 */
suspend fun queryOrderAndShow(service: CheckService) {
    try {
        val result = ApiClient.instance.getApi().queryOrder()
        // Any code other than 200 counts as a failure and shows the returned msg.
        if (result.code == 200) {
            withContext(Dispatchers.Main) {
                resetSecondIndex(service)
            }
        } else {
            withContext(Dispatchers.Main) {
                MyToastUtil.showError(service, result.msg)
            }
        }
    } catch (e: Exception) {
        // A null exception message shows no toast.
        e.message?.let { MyToastUtil.showInfo(service, it) }
    }
}
