// Stand-in for Alipay's SDK (com.alipay.sdk:alipaysdk-android PayTask). The served SDK's payV2
// starts the Alipay app or its H5 page and waits for it without a timeout, which never answers
// here. This one answers unpaid at once; only a test's own call may set testResultStatus.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /**
     * orderInfo and isShowPayLoading are ignored here, while the SDK pays the given order.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        val status = testResultStatus ?: "6001"
        return mapOf("resultStatus" to status, "memo" to if (status == "9000") "" else "用户中途取消", "result" to "")
    }

    companion object {
        /** Set only by tests; null answers unpaid. */
        @Volatile
        var testResultStatus: String? = null
    }
}
