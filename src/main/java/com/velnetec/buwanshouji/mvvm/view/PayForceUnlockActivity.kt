/*
 * Drives a penalty payment from button to lock end. A button asks VIPViewModel for an order of the
 * stored amount. The order LiveData then runs the Alipay SDK on a worker thread or sends a WeChat
 * PayReq. Both routes end in refreshOrderSuccess, whose result sets paid. Ending the lock needs
 * both paid and LockViewModel's unfinished history, which can arrive in either order. Both
 * observers therefore call endRunningLock, and whichever comes second does the update.
 */
package com.velnetec.buwanshouji.mvvm.view

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.SPUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.VIPViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder

/**
 * Pays the stored penalty ("penaltyMoney") through Alipay or WeChat. Only a paid order ends the
 * running lock and records the paid force unlock ("penaltyUnlocked") for the lock tab.
 */
class PayForceUnlockActivity : BaseActivity() {
    lateinit var wxApi: IWXAPI
    /**
     * Set only by a confirmed order. It is cleared once the history is updated, so a later history
     * emission does not finish the lock again.
     */
    private var paid = false

    private val vipViewModel: VIPViewModel by lazy {
        ViewModelProvider(this, ViewModelFactoryHolder.factory(this)).get(VIPViewModel::class.java)
    }
    private val lockViewModel: LockViewModel by lazy {
        ViewModelProvider(this, ViewModelFactoryHolder.factory(this)).get(LockViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_force_unlock)
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id))
        // 5 is used when no amount is stored. The same value is shown on screen and sent with
        // either order request.
        val amount = SPUtils.getInstance().getInt("penaltyMoney", 5)
        findViewById<TextView>(R.id.tv_penalty_money).text = "罚金 ¥$amount"
        findViewById<Button>(R.id.btn_penalty_alipay).setOnClickListener {
            vipViewModel.refreshAlipayOrder(amount)
        }
        findViewById<Button>(R.id.btn_penalty_wx).setOnClickListener {
            vipViewModel.refreshWxOrder(amount)
        }
        vipViewModel.alipayOrderLiveData.observe(this) { state ->
            val order = state.data?.order ?: return@observe
            // payV2 blocks until the Alipay flow returns, so it runs off the main thread. Its
            // result goes back through runOnUiThread because the handling touches views and
            // LiveData.
            Thread {
                val result = PayTask(this).payV2(order, true)
                runOnUiThread {
                    // Only "9000" leads on to the server check. Every other status keeps the lock
                    // and shows the unpaid text.
                    if (result["resultStatus"] == "9000") {
                        vipViewModel.refreshOrderSuccess()
                    } else {
                        showResult("未支付，锁机继续")
                    }
                }
            }.start()
        }
        vipViewModel.wxOrderLiveData.observe(this) { state ->
            val order = state.data ?: return@observe
            // The server order's fields are copied one to one into the WeChat request. A success
            // comes back here only as the wxPaySuccess event observed below.
            val request = PayReq()
            request.appId = order.appId
            request.partnerId = order.partnerId
            request.prepayId = order.prepayId
            request.packageValue = order.packageValue
            request.nonceStr = order.nonceStr
            request.timeStamp = order.timeStamp
            request.sign = order.sign
            wxApi.sendReq(request)
        }
        // Both pay routes end in refreshOrderSuccess, so the server's answer, not the client
        // result, decides whether the penalty counts as paid.
        LiveEventBus.get("wxPaySuccess", String::class.java).observe(this) {
            vipViewModel.refreshOrderSuccess()
        }
        vipViewModel.orderSuccessLiveData.observe(this) { state ->
            if (state.status == 0) {
                paid = true
                SPUtils.getInstance().put("penaltyUnlocked", true)
                showResult("支付成功，已解锁")
                endRunningLock()
            } else {
                showResult("未支付，锁机继续")
            }
        }
        // Covers a payment confirmed before the history has loaded: the update then happens as
        // soon as the history arrives.
        lockViewModel.unfinishedLockHistoryLiveData.observe(this) { endRunningLock() }
    }

    /**
     * Acts only when a confirmed payment and a loaded history are both present. Example:
     * confirmation arrives first, value is null and nothing happens; the history observer later
     * calls again and, with paid still true, finishes the lock.
     */
    private fun endRunningLock() {
        val history = lockViewModel.unfinishedLockHistoryLiveData.value
        if (paid && history != null) {
            paid = false
            // apply sets finished on the held history object itself before that same object is
            // passed to the update.
            lockViewModel.updateLockHistory(history.apply { finished = true })
        }
    }

    private fun showResult(text: String) {
        findViewById<TextView>(R.id.tv_penalty_result).text = text
    }
}
