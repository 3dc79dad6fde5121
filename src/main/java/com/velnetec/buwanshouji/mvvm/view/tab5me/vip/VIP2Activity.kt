/*
 * Loads prices into a RadioGroup, tracks the picked index and opens PayTypeDialog on pay. A paid
 * order is confirmed with refreshOrderSuccess, whether it arrives through handler or through the
 * wxPaySuccess event. A confirmed order triggers refreshUserInfo. The user-info observer then
 * writes two preference keys that checkOpenAction and clearLoginCache also use.
 */
package com.velnetec.buwanshouji.mvvm.view.tab5me.vip

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.SPUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.model.net.api.VIPPrice
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.PayTypeDialog
import com.velnetec.buwanshouji.mvvm.viewmodel.AccountViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.VIPViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder
import com.velnetec.buwanshouji.utils.MyToastUtil

/**
 * Lets other code refer to this screen as VIPActivity.
 */
typealias VIPActivity = VIP2Activity

/**
 * Lists the VIP prices, pays the picked one through PayTypeListener and shows whether the order
 * was paid. Alipay's answer arrives through [handler]; WeChat's through WXPayEntryActivity.
 * A paid order fetches the user info and stores its VIP state and end time as the login does.
 */
class VIP2Activity : BaseActivity() {
    /**
     * -1 until prices load; after that, the index into moneyList of the price last picked.
     */
    var selectedIndex: Int = -1
    var moneyList: List<VIPPrice> = listOf()
    var fromWhere: String = ""
    /**
     * Only messages with this what value are acted on; any other message is consumed and ignored.
     */
    val sdkPayFlag: Int = 1
    lateinit var wxApi: IWXAPI

    val viewModel: VIPViewModel by lazy {
        ViewModelProvider(this, ViewModelFactoryHolder.factory(this)).get(VIPViewModel::class.java)
    }

    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactoryHolder.factory(this)).get(AccountViewModel::class.java)
    }

    /**
     * Bound to the main looper, so a result posted from a worker thread is handled where views can
     * change. It returns true for every message.
     */
    val handler: Handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == sdkPayFlag) {
            // obj is cast to a Map, so a message with this what must carry a map, or the cast
            // throws.
            if ((msg.obj as Map<*, *>)["resultStatus"] == "9000") {
                viewModel.refreshOrderSuccess()
            } else {
                showResult("支付失败/未支付")
            }
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip2)
        fromWhere = intent.getStringExtra(VipIntentKeys.getFromExtraKey()) ?: ""
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id))

        val group = findViewById<RadioGroup>(R.id.rg_vip_prices)
        viewModel.VIPMoneyLiveData.observe(this) { state ->
            val list = state.data?.list ?: return@observe
            moneyList = list
            group.removeAllViews()
            list.forEachIndexed { i, price ->
                val button = RadioButton(this)
                // Ids are index + 1, so group.check(1) below checks the first price, matching
                // selectedIndex 0.
                button.id = i + 1
                button.text = "${price.name} ¥${price.currentPrice}"
                // selectedIndex follows clicks, not the group's checked id, and is reset to 0 on
                // every price reload.
                button.setOnClickListener { selectedIndex = i }
                group.addView(button)
            }
            // With an empty list, selectedIndex keeps its old value and nothing is checked.
            if (list.isNotEmpty()) {
                selectedIndex = 0
                group.check(1)
            }
        }
        viewModel.orderSuccessLiveData.observe(this) { state ->
            showResult(if (state.status == 0) "支付成功" else "支付失败/未支付")
            // Only a confirmed order refreshes the user info, which in turn stores the new VIP
            // state.
            if (state.status == 0) accountViewModel.refreshUserInfo()
        }
        accountViewModel.userInfoLiveData.observe(this) { state ->
            val info = state.data ?: return@observe
            // checkOpenAction shows the VIP lock panel while this stored state reads 0, so the
            // panel changes on the lock tab's next resume.
            SPUtils.getInstance().put("jmhkjhktygjhjkhj", info.vipState)
            SPUtils.getInstance().put("jmhhjhjhjkhjkhjkhjkhjkhj", info.vipEndTime)
        }
        LiveEventBus.get("wxPaySuccess", String::class.java).observe(this) {
            viewModel.refreshOrderSuccess()
        }
        findViewById<Button>(R.id.btn_vip_pay).setOnClickListener {
            PayTypeDialog(this, PayTypeListener(this, "", "", "")).show()
        }
        // Prices are requested last, after every observer is attached.
        viewModel.refreshVIPMoney()
    }

    private fun showResult(text: String) {
        findViewById<TextView>(R.id.tv_vip_result).text = text
        MyToastUtil.showInfo(this, text)
    }
}
