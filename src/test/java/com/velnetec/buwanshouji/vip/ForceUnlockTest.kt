/*
 * Robolectric tests of the two force-unlock screens against the stub server. Each test inserts an
 * hour-long lock with startLock, drives the password or penalty screen, and then asks lockFinished
 * whether that lock row was ended. setUp must run first: it starts the server, empties the
 * database and logs in, which supplies the unlock password the first test types.
 */
package com.velnetec.buwanshouji.vip

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.StubServer
import com.velnetec.buwanshouji.data.clearDb
import com.velnetec.buwanshouji.mvvm.view.PayForceUnlockActivity
import com.velnetec.buwanshouji.mvvm.view.PwdForceUnlockActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ForceUnlockTest {
    private lateinit var unlockPwd: String

    @Before
    fun setUp() {
        StubServer.start()
        clearDb()
        unlockPwd = StubServer.login().unlockPwd
    }

    @Test
    fun passwordUnlockEndsTheLockOnlyWithTheRightPassword() {
        val start = startLock()
        val a = Robolectric.buildActivity(PwdForceUnlockActivity::class.java).setup().get()
        val field = a.findViewById<EditText>(R.id.et_unlock_pwd)
        val button = a.findViewById<Button>(R.id.btn_unlock_pwd)
        button.performClick()
        assertEquals("注意：请输入解锁密码", ShadowToast.getTextOfLatestToast())
        // settle lets pending work run, so a lock that was ended despite the refusal would be
        // caught by the check below.
        settle()
        assertFalse(lockFinished(start))
        field.setText("wrong")
        button.performClick()
        // The refusal toast arrives asynchronously, so the test waits for it instead of reading it
        // at once.
        waitUntil { ShadowToast.getTextOfLatestToast() == "错误：密码错误" }
        assertFalse(lockFinished(start))
        field.setText(unlockPwd)
        button.performClick()
        waitUntil { lockFinished(start) }
    }

    @Test
    fun unpaidPenaltyLeavesTheLockRunning() {
        val start = startLock()
        // penaltyMoney is stored before the activity is built so that the screen shows ¥10 when it
        // is created.
        SPUtils.getInstance().put("penaltyMoney", 10)
        val a = Robolectric.buildActivity(PayForceUnlockActivity::class.java).setup().get()
        assertEquals("罚金 ¥10", a.findViewById<TextView>(R.id.tv_penalty_money).text.toString())
        a.findViewById<Button>(R.id.btn_penalty_alipay).performClick()
        waitUntil { a.findViewById<TextView>(R.id.tv_penalty_result).text.toString() == "未支付，锁机继续" }
        settle()
        assertFalse(lockFinished(start))
        assertFalse(SPUtils.getInstance().getBoolean("penaltyUnlocked"))
    }
}
