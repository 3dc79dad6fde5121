/*
 * Forwards payment requests to the API from ApiClient.instance and returns each ApiResponse
 * unchanged. It covers price and purchase-history lookups, Alipay and Wx order creation,
 * force-unlock orders and an order query. One shared instance comes from getInstance.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.AlipayOrder
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.BuyHistory
import com.velnetec.buwanshouji.mvvm.model.net.api.VIPMoney
import com.velnetec.buwanshouji.mvvm.model.net.api.WxOrder

class PaymentRepository private constructor(private val appContext: Context) {

    /**
     * Nothing here catches errors from the suspending API call, so any exception reaches the
     * caller.
     */
    suspend fun fetchVipMoney(): ApiResponse<VIPMoney> {
        return ApiClient.instance.getApi().getMoney()
    }

    suspend fun fetchBuyHistory(): ApiResponse<MutableList<BuyHistory>> {
        return ApiClient.instance.getApi().getBuyHistory()
    }

    suspend fun createAlipayOrder(
        amount: Int,
        name: String,
        phone: String,
        address: String
    ): ApiResponse<AlipayOrder> {
        return ApiClient.instance.getApi().makeAlipayOrder(amount, name, phone, address)
    }

    suspend fun createWxOrder(
        amount: Int,
        name: String,
        phone: String,
        address: String
    ): ApiResponse<WxOrder> {
        return ApiClient.instance.getApi().makeWXOrder(amount, name, phone, address)
    }

    /**
     * Force-unlock orders send only the amount, with the first argument fixed at 1. The name,
     * phone and address used by regular orders are not sent.
     */
    suspend fun createAlipayForceUnlockOrder(amount: Int): ApiResponse<AlipayOrder> {
        return ApiClient.instance.getApi().makeAlipayOrderForceUnlock(1, amount)
    }

    /**
     * The call takes no order id, and its result is typed Any, so callers must inspect the payload
     * themselves.
     */
    suspend fun queryOrder(): ApiResponse<Any> {
        return ApiClient.instance.getApi().queryOrder()
    }

    suspend fun createWxForceUnlockOrder(amount: Int): ApiResponse<WxOrder> {
        return ApiClient.instance.getApi().makeWXOrderForceUnlock(1, amount)
    }

    companion object {

        @Volatile
        private var instance: PaymentRepository? = null

        fun getInstance(
            appContext: Context
        ): PaymentRepository {

            // This uses the same double-checked locking as the other repositories. Only the first
            // Context passed is kept.
            return instance
                ?: synchronized(this) {
                    instance
                        ?: PaymentRepository(appContext).also {
                            instance = it
                        }
                }
        }
    }
}
