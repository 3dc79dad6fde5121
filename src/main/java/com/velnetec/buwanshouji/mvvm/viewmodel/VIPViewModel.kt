/*
 * Requests payment orders, order status, VIP prices and purchase history from the payment
 * repository, and publishes each result to its own LiveData. Every public method follows the same
 * route: launchOnIO runs the repository call off the main thread, unwrap and handleResult split
 * the answer into success and API error, and a thrown error goes to launchOnIO's onError. Success
 * posts a NetworkState with code 0 and the payload. Both kinds of failure post code 2 before
 * handing the error to handleApiException or handleThrowable. Values go out through postValue
 * because the work runs on a background thread.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velnetec.buwanshouji.mvvm.model.net.api.AlipayOrder
import com.velnetec.buwanshouji.mvvm.model.net.api.BuyHistory
import com.velnetec.buwanshouji.mvvm.model.net.api.NetworkState
import com.velnetec.buwanshouji.mvvm.model.net.api.VIPMoney
import com.velnetec.buwanshouji.mvvm.model.net.api.WxOrder
import com.velnetec.buwanshouji.mvvm.model.net.handleApiException
import com.velnetec.buwanshouji.mvvm.model.net.handleResult
import com.velnetec.buwanshouji.mvvm.model.net.handleThrowable
import com.velnetec.buwanshouji.mvvm.model.net.unwrap
import com.velnetec.buwanshouji.mvvm.model.repository.PaymentRepository

/**
 * Screens observe the public LiveData, then call a refresh method. Each call starts its own
 * coroutine, so several calls may finish in any order, and the last post wins.
 */
class VIPViewModel(val vipRepository: PaymentRepository) : BaseViewModel() {
    private val TAG = "VIPViewModel"

    /**
     * Fed only by refreshAlipayOrder, from createAlipayForceUnlockOrder; VIP purchases use
     * _alipayVIPOrderLiveData instead.
     */
    private val _alipayOrderLiveData: MutableLiveData<NetworkState<AlipayOrder>> =
        MutableLiveData()
    /**
     * Fed only by refreshWxOrder, from createWxForceUnlockOrder; VIP purchases use
     * _wxVIPOrderLiveData.
     */
    private val _wxOrderLiveData: MutableLiveData<NetworkState<WxOrder>> = MutableLiveData()
    /**
     * Fed by refreshAlipayVIPOrder, which calls createAlipayOrder with the amount and three empty
     * strings.
     */
    private val _alipayVIPOrderLiveData: MutableLiveData<NetworkState<AlipayOrder>> =
        MutableLiveData()
    /**
     * Fed by refreshWxVIPOrder, which calls createWxOrder with the amount and three empty strings.
     */
    private val _wxVIPOrderLiveData: MutableLiveData<NetworkState<WxOrder>> = MutableLiveData()
    /**
     * Carries no data: refreshOrderSuccess drops what queryOrder returns and posts null with code
     * 0 or 2, so observers must act on the code alone.
     */
    private val _orderSuccessLiveData: MutableLiveData<NetworkState<Any>> = MutableLiveData()
    /**
     * On failure the payload is null, so observers must check the code before reading prices.
     */
    private val _VIPMoneyLiveData: MutableLiveData<NetworkState<VIPMoney>> = MutableLiveData()
    /**
     * On either failure path this receives an empty ArrayList rather than null, so observers can
     * always iterate the payload.
     */
    private val _buyHistoryLiveData: MutableLiveData<NetworkState<List<BuyHistory>>> =
        MutableLiveData()

    /**
     * Each public property is the same object as its private field, so values posted to the field
     * reach observers of the property.
     */
    val alipayOrderLiveData: MutableLiveData<NetworkState<AlipayOrder>> = _alipayOrderLiveData
    val wxOrderLiveData: MutableLiveData<NetworkState<WxOrder>> = _wxOrderLiveData
    val alipayVIPOrderLiveData: MutableLiveData<NetworkState<AlipayOrder>> =
        _alipayVIPOrderLiveData
    val wxVIPOrderLiveData: MutableLiveData<NetworkState<WxOrder>> = _wxVIPOrderLiveData
    val orderSuccessLiveData: MutableLiveData<NetworkState<Any>> = _orderSuccessLiveData
    val VIPMoneyLiveData: MutableLiveData<NetworkState<VIPMoney>> = _VIPMoneyLiveData
    val buyHistoryLiveData: MutableLiveData<NetworkState<List<BuyHistory>>> =
        _buyHistoryLiveData

    /**
     * Has two failure paths. An API error reported through handleResult goes to
     * handleApiException. An exception thrown inside the block reaches launchOnIO's onError and
     * goes to handleThrowable. Both post code 2 with an empty list first.
     */
    fun getBuyHistory() = launchOnIO(block = {
        vipRepository.fetchBuyHistory().unwrap().handleResult(
            onSuccess = { _buyHistoryLiveData.postValue(NetworkState(0, it)) },
            onError = {
                _buyHistoryLiveData.postValue(NetworkState(2, ArrayList()))
                it.handleApiException()
            })
    }, onError = {
        _buyHistoryLiveData.postValue(NetworkState(2, ArrayList()))
        it.handleThrowable()
    })

    /**
     * 刷新支付宝订单信息
     */
    fun refreshAlipayOrder(amount: Int) = launchOnIO(block = {
        vipRepository.createAlipayForceUnlockOrder(amount).unwrap().handleResult(onSuccess = {
            alipayOrderLiveData.postValue(NetworkState(0, it))
        }, onError = {
            alipayOrderLiveData.postValue(NetworkState(2, null))
            it.handleApiException()
        })
    }, onError = {
        alipayOrderLiveData.postValue(NetworkState(2, null))
        it.handleThrowable()
    })

    /*
    * 刷新支付宝支付订单信息
     * */
    fun refreshAlipayVIPOrder(amount: Int) = launchOnIO(block = {
        vipRepository.createAlipayOrder(amount, "", "", "")
            .unwrap()
            .handleResult(onSuccess = {
                alipayVIPOrderLiveData.postValue(NetworkState(0, it))
            }, onError = {
                alipayVIPOrderLiveData.postValue(NetworkState(2, null))
                it.handleApiException()
            })
    }, onError = {
        alipayVIPOrderLiveData.postValue(NetworkState(2, null))
        it.handleThrowable()
    })

    /**
     * 刷新订单是否购买成功
     */
    fun refreshOrderSuccess() = launchOnIO(block = {
        vipRepository.queryOrder().unwrap().handleResult(onSuccess = {
            orderSuccessLiveData.postValue(NetworkState(0, null))
        }, onError = {
            orderSuccessLiveData.postValue(NetworkState(2, null))
            it.handleApiException()
        })
    }, onError = {
        orderSuccessLiveData.postValue(NetworkState(2, null))
        it.handleThrowable()
    })

    /**
     * 刷新价格
     */
    fun refreshVIPMoney() = launchOnIO(block = {
        vipRepository.fetchVipMoney()
            .unwrap()
            .handleResult(
                onSuccess = { _VIPMoneyLiveData.postValue(NetworkState(0, it)) },
                onError = {
                    _VIPMoneyLiveData.postValue(NetworkState(2, null))
                    it.handleApiException()
                })
    }, onError = {
        _VIPMoneyLiveData.postValue(NetworkState(2, null))
        it.handleThrowable()
    })

    /**
     * 刷新微信支付订单
     */
    fun refreshWxOrder(amount: Int) = launchOnIO(block = {
        vipRepository.createWxForceUnlockOrder(amount).unwrap().handleResult(
            onSuccess = { wxOrderLiveData.postValue(NetworkState(0, it)) },
            onError = {
                wxOrderLiveData.postValue(NetworkState(2, null))
                it.handleApiException()
            })
    }, onError = {
        wxOrderLiveData.postValue(NetworkState(2, null))
        it.handleThrowable()
    })

    /**
     * 刷新微信支付订单
     */
    fun refreshWxVIPOrder(amount: Int) = launchOnIO(block = {
        vipRepository.createWxOrder(amount, "", "", "").unwrap().handleResult(onSuccess = {
            wxVIPOrderLiveData.postValue(NetworkState(0, it))
        }, onError = {
            wxVIPOrderLiveData.postValue(NetworkState(2, null))
            it.handleApiException()
        })
    }, onError = {
        wxVIPOrderLiveData.postValue(NetworkState(2, null))
        it.handleThrowable()
    })
}
