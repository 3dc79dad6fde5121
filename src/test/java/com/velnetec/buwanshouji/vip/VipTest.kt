package com.velnetec.buwanshouji.vip

import android.content.Intent
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.StubServer
import com.velnetec.buwanshouji.mvvm.model.net.api.VIPPrice
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VIP2Activity
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VipIntentKeys
import com.velnetec.buwanshouji.screens.openLockTab
import com.velnetec.buwanshouji.screens.sp
import com.velnetec.buwanshouji.screens.started
import com.velnetec.buwanshouji.screens.tap
import com.velnetec.buwanshouji.wxapi.WXPayEntryActivity
import java.lang.reflect.Proxy
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VipTest {
    private lateinit var token: String

    @Before
    fun setUp() {
        StubServer.start()
        token = StubServer.login().token
    }

    @After
    fun tearDown() {
        PayTask.testResultStatus = null
    }

    /** An app API call as the logged-in user. */
    private fun api(path: String): String =
        URL("http://127.0.0.1:18080$path").openConnection().run {
            setRequestProperty("token", token)
            getInputStream().readBytes().toString(Charsets.UTF_8)
        }

    /**
     * hasOrder is true unless the /order/query reply contains the server's no-order text.
     */
    private fun hasOrder() = !api("/order/query").contains("没有订单")

    private fun open(): VIP2Activity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), VIP2Activity::class.java)
            .putExtra(VipIntentKeys.getFromExtraKey(), "test")
        return Robolectric.buildActivity(VIP2Activity::class.java, intent).setup().get()
    }

    /**
     * Waits for moneyList to fill, because paying with an empty list only shows a wait toast (see
     * pricesNotLoadedAsksToWait).
     */
    private fun openLoaded() = open().also { a -> waitUntil { a.moneyList.isNotEmpty() } }

    private fun pay(a: VIP2Activity, button: Int) {
        a.findViewById<Button>(R.id.btn_vip_pay).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
    }

    private fun result(a: VIP2Activity) = a.findViewById<TextView>(R.id.tv_vip_result).text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun pricesAreListedAndSelectable() {
        val a = openLoaded()
        val group = a.findViewById<RadioGroup>(R.id.rg_vip_prices)
        assertEquals("test", a.fromWhere)
        assertEquals(3, group.childCount)
        assertEquals(0, a.selectedIndex)
        assertTrue((group.getChildAt(1) as TextView).text.contains("年度会员"))
        group.getChildAt(1).performClick()
        assertEquals(1, a.selectedIndex)
    }

    @Test
    fun alipayOrderFromLockTabAnswersUnpaidAndPaidMakesVip() {
        install("com.eg.android.AlipayGphone")
        val (tab, _) = openLockTab()
        // After the app logs in through openLockTab, api uses the token the app stored under this
        // key.
        token = sp.getString("jmhkjhkvmvgbdhtfj")
        tab.get().tap(R.id.cl_vip_lock)
        val a = Robolectric.buildActivity(VIP2Activity::class.java, started()).setup().get()
        waitUntil { a.moneyList.isNotEmpty() }
        // The second price is picked, and its order is the one later found in buyHistory with
        // amount 98.
        a.findViewById<RadioGroup>(R.id.rg_vip_prices).getChildAt(1).performClick()
        pay(a, R.id.btn_pay_alipay)
        waitUntil { result(a) == "支付失败/未支付" }
        settle()
        assertEquals(0, sp.getInt("jmhkjhktygjhjkhj"))
        // The unpaid order still exists on the server, so the test marks it paid there before
        // checking its recorded amount.
        StubServer.get("/test/pay_latest?token=$token")
        assertTrue(api("/vip/buyHistory").contains("\"amount\": 98"))
        // Alipay's paid answer (only a test sets it) goes through the handler to the order query.
        PayTask.testResultStatus = "9000"
        // The message has what = sdkPayFlag and payV2's result map as obj, so the handler treats
        // it as a payment answer.
        a.handler.sendMessage(Message.obtain(a.handler, a.sdkPayFlag, PayTask(a).payV2("", true)))
        waitUntil { result(a) == "支付成功" && sp.getInt("jmhkjhktygjhjkhj") == 1 }
        assertTrue(api("/user/info").contains("\"vipEndTime\": ${sp.getLong("jmhhjhjhjkhjkhjkhjkhjkhj")},"))
        assertEquals(View.VISIBLE, tab.get().findViewById<View>(R.id.cl_vip_lock).visibility)
        // The banner stays visible until the tab is paused and resumed, after which cl_vip_lock
        // must become GONE.
        tab.pause().resume()
        waitUntil { tab.get().findViewById<View>(R.id.cl_vip_lock).visibility == View.GONE }
    }

    @Test
    fun alipayNotInstalledOpensDownloadPageWithoutOrder() {
        val a = openLoaded()
        pay(a, R.id.btn_pay_alipay)
        settle()
        // Without the Alipay package installed, the screen starts a VIEW intent to a download page
        // and creates no order.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertTrue(next.dataString!!.startsWith("https://redpacket.example/"))
        assertFalse(hasOrder())
    }

    @Test
    fun pricesNotLoadedAsksToWait() {
        install("com.eg.android.AlipayGphone")
        // The server fails the next /vip/money call once, so the live data gets a value but no
        // prices load and pay must ask the user to wait.
        StubServer.get("/test/fail?path=/vip/money&count=1")
        val a = open()
        waitUntil { a.viewModel.VIPMoneyLiveData.value != null }
        pay(a, R.id.btn_pay_alipay)
        settle()
        assertEquals("错误：正在拉取VIP价格，请稍候...", toast())
        assertFalse(hasOrder())
    }

    @Test
    fun serverRefusalShowsItsMessage() {
        install("com.eg.android.AlipayGphone")
        val a = openLoaded()
        // With a price the server does not know, it refuses the order and its message becomes the
        // toast.
        a.moneyList = listOf(VIPPrice(9, "不存在", 1, 1))
        pay(a, R.id.btn_pay_alipay)
        waitUntil { toast() == "错误：价格不存在" }
        assertFalse(hasOrder())
    }

    @Test
    fun wechatSendsServerOrderAndPaidOrderIsShown() {
        install("com.tencent.mm")
        val a = openLoaded()
        var sent: PayReq? = null
        // A dynamic proxy stands in for IWXAPI: it records the PayReq given to sendReq and answers
        // true to every call.
        a.wxApi = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            if (m.name == "sendReq") sent = args[0] as PayReq
            true
        } as IWXAPI
        pay(a, R.id.btn_pay_wx)
        waitUntil { sent != null }
        // These fields must come from the server's order: appId wx_stub, the fixed package
        // Sign=WXPay, a prepay id starting with S and a non-empty sign.
        assertEquals("wx_stub", sent!!.appId)
        assertEquals("Sign=WXPay", sent!!.packageValue)
        assertTrue(sent!!.prepayId.startsWith("S") && sent!!.sign.isNotEmpty())
        // The test's own call marks the order paid; WeChat's answer arrives at WXPayEntryActivity.
        StubServer.get("/test/pay_latest?token=$token")
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // With errCode 0 the entry activity must finish, and the VIP screen then shows its paid
        // result.
        entry.onResp(PayResp().apply { errCode = 0 })
        assertTrue(entry.isFinishing)
        waitUntil { result(a) == "支付成功" }
    }
}
