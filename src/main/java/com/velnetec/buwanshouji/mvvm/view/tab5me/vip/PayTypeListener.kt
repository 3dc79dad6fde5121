/*
 * Handles a pay-type choice from PayTypeDialog: it starts an Alipay or WeChat payment for the VIP
 * price selected in the activity, then logs the choice as an analytics event. For either method,
 * it checks that the payment app is installed and that activity.selectedIndex is non-negative. It
 * then creates an order through the activity's vipRepository on an IO coroutine, passing the price
 * with name, phone and address. Back on the main thread, a response code of 200 hands the order to
 * the payment SDK, and any other code shows the server's msg. The Alipay result returns to the
 * activity as a handler message tagged sdkPayFlag, while the WeChat request goes out through
 * activity.wxApi.
 */
package com.velnetec.buwanshouji.mvvm.view.tab5me.vip

import android.os.Message
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.PayTypeDialog
import com.velnetec.buwanshouji.utils.MyToastUtil
import com.velnetec.buwanshouji.utils.MyUtil
import com.umeng.analytics.MobclickAgent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * name, phone and address are forwarded unchanged to both order-creation calls.
 */
class PayTypeListener(
    private val activity: VIP2Activity,
    private val name: String,
    private val phone: String,
    private val address: String
) : PayTypeDialog.OnPayTypeSelectedListener {

    /**
     * Type 0 means Alipay and 1 means WeChat; any other value starts no payment but still reaches
     * the analytics event at the end.
     */
    override fun onChoose(type: Int) {
        val eventParams = HashMap<String, Any>()

        when (type) {
            0 -> {
                eventParams["payType"] = "支付宝"
                // False is written under this preference key before the install check, so it is
                // stored even when the app is missing or prices are not loaded.
                SPUtils.getInstance().put("jhdsdsd3jkl3jkljkh4", false)
                // When this returns false, no order is created and only the analytics event is
                // sent.
                if (MyUtil.checkPackageInstalled(
                        activity,
                        "com.eg.android.AlipayGphone",
                        "https://redpacket.example/pages/receive-redpacket/index.html"
                    )
                ) {
                    // A negative selectedIndex means no price is selected yet, so the user is
                    // asked to wait instead of an order being placed.
                    if (activity.selectedIndex >= 0) {
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                val repository = activity.viewModel.vipRepository
                                val price =
                                    activity.moneyList[activity.selectedIndex].currentPrice
                                // Any exception from the price lookup or this order call lands in
                                // the catch below and shows its message as a short toast.
                                val alipayResponse = repository.createAlipayOrder(price, name, phone, address)
                                // The response is checked on the main thread because the failure
                                // branch shows a toast and the success branch starts the SDK from
                                // here.
                                withContext(Dispatchers.Main) {
                                    if (alipayResponse.code == 200) {
                                        // payV2 runs until the Alipay flow ends, so it gets its
                                        // own thread rather than blocking the main thread.
                                        Thread {
                                            val alipay = PayTask(activity)
                                            val result =
                                                alipay.payV2(alipayResponse.data!!.order, true)

                                            // The raw result string is not read here; it is posted
                                            // to the activity's handler with what set to
                                            // sdkPayFlag.
                                            val msg = Message()
                                            msg.what = activity.sdkPayFlag
                                            msg.obj = result
                                            activity.handler.sendMessage(msg)
                                        }.start()
                                    } else {
                                        MyToastUtil.showError(
                                            activity.applicationContext,
                                            alipayResponse.msg
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                ToastUtils.showShort(e.message)
                            }
                        }
                    } else {
                        MyToastUtil.showError(
                            activity.applicationContext,
                            "正在拉取VIP价格，请稍候..."
                        )
                    }
                }
            }
            // Mirrors the Alipay branch step for step, differing only in the app checked, the
            // order call and how the SDK is started.
            1 -> {
                eventParams["payType"] = "微信"
                SPUtils.getInstance().put("jhdsdsd3jkl3jkljkh4", false)
                if (MyUtil.checkPackageInstalled(
                        activity,
                        "com.tencent.mm",
                        "https://weixin.qq.com/"
                    )
                ) {
                    if (activity.selectedIndex >= 0) {
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                val repository = activity.viewModel.vipRepository
                                val price =
                                    activity.moneyList[activity.selectedIndex].currentPrice
                                val wxResponse =
                                    repository.createWxOrder(price, name, phone, address)
                                withContext(Dispatchers.Main) {
                                    if (wxResponse.code == 200) {
                                        // Each field is copied from the server's response into the
                                        // WeChat request exactly as the server produced it.
                                        val request = PayReq()
                                        request.appId = wxResponse.data!!.appId
                                        request.partnerId = wxResponse.data!!.partnerId
                                        request.prepayId = wxResponse.data!!.prepayId
                                        request.packageValue =
                                            wxResponse.data!!.packageValue
                                        request.nonceStr = wxResponse.data!!.nonceStr
                                        request.timeStamp = wxResponse.data!!.timeStamp
                                        request.sign = wxResponse.data!!.sign
                                        // The return value of sendReq is ignored, and this class
                                        // handles no payment result for WeChat.
                                        activity.wxApi.sendReq(request)
                                    } else {
                                        MyToastUtil.showError(
                                            activity.applicationContext,
                                            wxResponse.msg
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                ToastUtils.showShort(e.message)
                            }
                        }
                    } else {
                        MyToastUtil.showError(
                            activity.applicationContext,
                            "正在拉取VIP价格，请稍候..."
                        )
                    }
                }
            }
        }
        // Prices may not be loaded yet, in which case there is no selected price to report
        if (activity.selectedIndex >= 0) {
            // money holds the price as returned, while moneyStr holds the same value turned into
            // text by string concatenation.
            eventParams["money"] = activity.moneyList[activity.selectedIndex].currentPrice
            eventParams["moneyStr"] = "" + activity.moneyList[activity.selectedIndex].currentPrice
        }
        // fromWhere and the event are sent on every call, whatever the type or the outcome of the
        // checks above.
        eventParams["fromWhere"] = activity.fromWhere
        MobclickAgent.onEventObject(activity, "selectPayType", eventParams)
    }
}
