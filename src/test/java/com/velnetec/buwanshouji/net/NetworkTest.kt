package com.velnetec.buwanshouji.net

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.StubServer
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.MyTrend
import com.velnetec.buwanshouji.mvvm.viewmodel.AccountViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.AnalyzeViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.LoginViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.RoomViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.VIPViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the network area through its view model, against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private fun <T : ViewModel> vm(c: Class<T>): T =
        ViewModelFactoryHolder.factory(ApplicationProvider.getApplicationContext()).create(c)

    /** Runs call, then idles the main looper until a value other than the one held arrives. */
    private fun <T> MutableLiveData<T>.after(call: () -> Unit = {}): T {
        val old = value
        call()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value?.let { if (it !== old) return it }
            Thread.sleep(20)
        }
        throw AssertionError("no result")
    }

    @Before
    fun setUp() = StubServer.start()

    @Test
    fun verifyCodeLoginAndSocialLogin() {
        val login = vm(LoginViewModel::class.java)
        val phone = "13912345678"
        val sent = login.getVerifyCodeLiveData.after { login.refreshGetVerifyCode(0, phone) }
        assertEquals(200, sent.code)
        assertEquals(null, sent.data)
        val wrong = login.verifyCodeLiveData.after { login.refreshVerifyCode(phone, "x") }
        assertEquals(10002, wrong.code)
        val user = login.verifyCodeLiveData.after { login.refreshVerifyCode(phone, StubServer.lastCode(phone)) }
        assertEquals(200, user.code)
        assertTrue(user.data!!.token.isNotEmpty())
        val social = login.socialAccountLoginLiveData.after { login.refreshSocialAccountLogin(3, "uid-7", "Wei", "", "男") }
        assertEquals("Wei", social.data!!.username)
    }

    @Test
    fun refusalKeepsServerCodeAndFailedCallGivesMinusOne() {
        val login = vm(LoginViewModel::class.java)
        val refused = login.getVerifyCodeLiveData.after { login.refreshGetVerifyCode(0, "123") }
        assertEquals(10001 to "手机号格式不正确", refused.code to refused.msg)
        StubServer.get("/test/fail?path=/user/getVerifyCode&count=1")
        assertEquals(-1, login.getVerifyCodeLiveData.after { login.refreshGetVerifyCode(0, "13912345678") }.code)
    }

    @Test
    fun userInfoAndMissingToken() {
        val user = StubServer.login()
        val account = vm(AccountViewModel::class.java)
        val info = account.userInfoLiveData.after { account.refreshUserInfo() }
        assertEquals(0 to user.userId, info.status to info.data!!.userId)
        SPUtils.getInstance().remove("jmhkjhkvmvgbdhtfj")
        assertEquals(2, account.userInfoLiveData.after { account.refreshUserInfo() }.status)
    }

    @Test
    fun roomPagesJoinedRoomsAndFailure() {
        StubServer.login()
        val rooms = vm(RoomViewModel::class.java)
        val first = rooms.allRoomsLiveData.after { rooms.refreshAllRooms(0, 0, 0, 0) }
        assertEquals(0 to 10, first.status to first.data!!.size)
        val last = first.data!!.last()
        val more = rooms.allRoomsLiveData.after { rooms.refreshAllRooms(0, 1, last.roomId, last.levelCount) }
        assertEquals(0 to 13, more.status to more.data!!.size)
        val end = more.data!!.last()
        val empty = rooms.allRoomsLiveData.after { rooms.refreshAllRooms(0, 1, end.roomId, end.levelCount) }
        assertEquals(1 to 13, empty.status to empty.data!!.size)
        val joined = rooms.myJoinedRoomsLiveData.after()
        assertEquals(listOf(1L), joined.map { it.roomId })
        StubServer.get("/test/fail?path=/room/all&count=1")
        val failed = rooms.allRoomsLiveData.after { rooms.refreshAllRooms(0, 0, 0, 0) }
        assertEquals(2 to 0, failed.status to failed.data!!.size)
    }

    @Test
    fun trendsTopListsAndLockLengths() {
        val user = StubServer.login()
        runBlocking { ApiClient.instance.getApi().syncOnline() }
        val analyze = vm(AnalyzeViewModel::class.java)
        assertTrue(analyze.myTrendLiveData.after().trend in 1..999)
        assertTrue(analyze.myTrendYesterdayLiveData.after().trend in 1..999)
        assertTrue(analyze.todayTopLiveData.after().any { it.userId == user.userId })
        assertTrue(analyze.todayTrendLiveData.after { analyze.refreshTodayTrend() }.any { it.userId == user.userId })
        assertTrue(analyze.yesterdayTopLiveData.after().none { it.userId == user.userId })
        val lengths = analyze.myLockLengthLiveData.after()
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 1), lengths)
        SPUtils.getInstance().remove("jmhkjhkvmvgbdhtfj")
        assertEquals(MyTrend(1000), analyze.myTrendLiveData.after { analyze.refreshMyTrend() })
    }

    @Test
    fun lockBackgroundPagesAndForceUnlockPassword() {
        val user = StubServer.login()
        val lock = vm(LockViewModel::class.java)
        assertEquals(20, lock.lockBgLiveData.after { lock.refreshLockBg(1, 0) }.data!!.size)
        val all = lock.lockBgLiveData.after { lock.refreshLockBg(1, 20) }
        assertEquals(0 to (1L..30L).toList(), all.status to all.data!!.map { it.id })
        val end = lock.lockBgLiveData.after { lock.refreshLockBg(1, 30) }
        assertEquals(1 to 30, end.status to end.data!!.size)
        val right = lock.forceUnlockPwd.after { lock.refreshForceUnlockPwd(user.unlockPwd) }
        assertEquals(0 to user.unlockPwd, right.status to right.data!!.pwd)
        assertEquals(2, lock.forceUnlockPwd.after { lock.refreshForceUnlockPwd("wrong") }.status)
    }

    @Test
    fun pricesOrdersQueryAndBuyHistory() {
        val user = StubServer.login()
        val vip = vm(VIPViewModel::class.java)
        val price = vip.VIPMoneyLiveData.after { vip.refreshVIPMoney() }.data!!.list.first().currentPrice
        assertEquals(0, vip.wxVIPOrderLiveData.after { vip.refreshWxVIPOrder(price) }.status)
        assertEquals(2, vip.alipayVIPOrderLiveData.after { vip.refreshAlipayVIPOrder(price + 1) }.status)
        assertEquals(0, vip.alipayOrderLiveData.after { vip.refreshAlipayOrder(6) }.status)
        assertEquals(0, vip.wxOrderLiveData.after { vip.refreshWxOrder(6) }.status)
        val order = vip.alipayVIPOrderLiveData.after { vip.refreshAlipayVIPOrder(price) }
        assertTrue(order.data!!.order.contains("total_amount=$price"))
        assertEquals(2, vip.orderSuccessLiveData.after { vip.refreshOrderSuccess() }.status)
        assertEquals(0, vip.buyHistoryLiveData.after { vip.getBuyHistory() }.data!!.size)
        StubServer.get("/test/pay_latest?userId=${user.userId}")
        assertEquals(0, vip.orderSuccessLiveData.after { vip.refreshOrderSuccess() }.status)
        assertEquals(listOf(price), vip.buyHistoryLiveData.after { vip.getBuyHistory() }.data!!.map { it.amount })
    }
}
