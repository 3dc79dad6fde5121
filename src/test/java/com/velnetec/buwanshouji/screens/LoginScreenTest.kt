/*
 * Robolectric tests of LoginActivity: the privacy dialog, the agreement box that gates every login
 * button, SMS and voice codes with their 60-second countdown, and login by phone code or through
 * UMShareAPI. Each case opens a new activity through open, which clears stored settings and starts
 * StubServer. Codes the screen sent are read back with StubServer.lastCode. A successful login
 * ends with MainActivity started and the login screen finishing.
 */
package com.velnetec.buwanshouji.screens

import android.content.pm.*
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.*
import android.widget.*
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.StubServer
import com.velnetec.buwanshouji.mvvm.view.*
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * A "1" followed by ten zero-padded digits. For example, a draw of 0.0123 gives 123 000 000,
     * and the phone becomes "10123000000".
     */
    private val phone = "1%010d".format((Math.random() * 1e10).toLong())

    /**
     * Stores whether the privacy dialog was already accepted, and taps the agreement box only when
     * agree is true.
     */
    private fun open(agree: Boolean, privacyAccepted: Boolean = true): LoginActivity {
        fresh()
        sp.put("agree_privacy_20201109", privacyAccepted)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        if (agree) login.tap(R.id.rb_agreement)
        return login
    }

    @After
    fun forgetAccounts() = UMShareAPI.testAccounts.clear()

    @Test
    fun privacyDialogAgreeAndDisagree() {
        var login = open(false, privacyAccepted = false)
        // Agreeing stores the acceptance and closes the dialog. Disagreeing, on a newly opened
        // screen, finishes the activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_privacy_agree).performClick()
        assertTrue(sp.getBoolean("agree_privacy_20201109"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        login = open(false, privacyAccepted = false)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_privacy_disagree).performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun agreementBoxGatesEveryButtonAndLinksOpenWebPages() {
        val login = open(false)
        for (id in listOf(R.id.btn_login_qq, R.id.btn_login_wx, R.id.iv_weibo, R.id.btn_get_sms_verify_code,
                R.id.btn_get_voice_verify_code, R.id.btn_login)) {
            // The animation is cleared before each tap, so the check after it shows that this tap
            // started an animation on the bottom privacy area.
            login.v<View>(R.id.cl_login_bottom_privacy).clearAnimation()
            login.tap(id)
            assertNotNull(login.v<View>(R.id.cl_login_bottom_privacy).animation)
            assertTrue(toast().startsWith("需要先阅读并勾选"))
            assertEquals(null, started())
        }
        login.tap(R.id.rb_agreement)
        // Ticking the box swaps in the checked drawable and stores agreementAccepted.
        assertEquals(R.drawable.ic_check_box, shadowOf(login.v<android.widget.ImageView>(R.id.rb_agreement).drawable).createdFromResId)
        assertTrue(sp.getBoolean("agreementAccepted"))
        val privacy = login.v<TextView>(R.id.tv_login_privacy)
        val spans = (privacy.text as Spanned).getSpans(0, privacy.text.length, ClickableSpan::class.java)
        assertEquals(2, spans.size)
        for (span in spans) {
            span.onClick(privacy)
            val intent = started()!!
            assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
            assertTrue(intent.getStringExtra("url")!!.startsWith("http://"))
        }
    }

    @Test
    fun verifyCodesAndCountdown() {
        val login = open(true)
        login.tap(R.id.btn_get_sms_verify_code)
        assertEquals("手机号码不能为空", toast())
        login.tap(R.id.btn_get_voice_verify_code)
        login.v<EditText>(R.id.et_phone).setText(phone)
        login.tap(R.id.btn_get_voice_verify_code)
        waitFor("code sent") { toast() == "验证码发送成功" }
        // Once a code is sent, both code buttons are disabled and the hint starts at 60 seconds.
        assertTrue(StubServer.lastCode(phone).isNotEmpty())
        assertFalse(login.v<View>(R.id.btn_get_sms_verify_code).isEnabled)
        assertFalse(login.v<View>(R.id.btn_get_voice_verify_code).isEnabled)
        assertEquals("60s后重试", login.text(R.id.tv_sms_hint))
        for (left in 59 downTo 0) { // one step a second, never back up; at the end no wait is claimed
            // Each pass moves the main looper clock one second ahead. After the first, the hint
            // reads 59 seconds and the SMS button is still disabled. After the sixtieth, the hint
            // is empty and both buttons work again.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertEquals(left == 0, login.v<View>(R.id.btn_get_sms_verify_code).isEnabled)
            assertEquals(if (left == 0) "" else "${left}s后重试", login.text(R.id.tv_sms_hint))
        }
        assertTrue(login.v<View>(R.id.btn_get_voice_verify_code).isEnabled)
    }

    @Test
    fun phoneAndCodeLogin() {
        val login = open(true)
        login.tap(R.id.btn_login)
        assertEquals("注意：手机号不能为空", toast())
        login.v<EditText>(R.id.et_phone).setText(phone)
        login.tap(R.id.btn_login)
        assertEquals("注意：验证码不能为空", toast())
        login.tap(R.id.btn_get_sms_verify_code)
        waitFor("code sent") { toast() == "验证码发送成功" }
        // A wrong code closes the latest dialog without finishing the screen.
        login.v<EditText>(R.id.et_verify).setText("wrong")
        login.tap(R.id.btn_login)
        waitFor("refused") { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(login.isFinishing)
        // The code StubServer recorded logs in, and it fills the two keys that LockTabTest's
        // lost-login case sets by hand.
        login.v<EditText>(R.id.et_verify).setText(StubServer.lastCode(phone))
        login.tap(R.id.btn_login)
        waitFor("logged in") { login.isFinishing }
        assertEquals(MainActivity::class.java.name, startedClass())
        assertTrue(sp.getInt("jlkjlijidsajlkjds", -1) > 0)
        assertTrue(sp.getString("jmhkjhkvmvgbdhtfj").isNotEmpty())
    }

    @Test
    fun socialLogin() {
        // Each platform gets a new screen. It is tried first without its app installed, then
        // installed but with no account in UMShareAPI.testAccounts, and then with an account,
        // which completes the login.
        for ((media, id, name) in listOf(Triple(SHARE_MEDIA.QQ, R.id.btn_login_qq, "QQ"),
                Triple(SHARE_MEDIA.WEIXIN, R.id.btn_login_wx, "微信"), Triple(SHARE_MEDIA.SINA, R.id.iv_weibo, "微博"))) {
            val login = open(true)
            login.tap(id)
            assertEquals("注意：您的设备没有安装$name", toast())
            // A package named by media.appPackage makes the platform's app count as installed.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = media.appPackage })
            login.tap(id) // no account given to the stand-in
            assertTrue(toast().startsWith("错误：失败"))
            // The uid combines the random phone and the platform, so each login is a distinct
            // account.
            UMShareAPI.testAccounts[media] = mapOf("uid" to "u$phone$media", "name" to "名", "iconurl" to "", "gender" to "男")
            login.tap(id)
            waitFor("$media login") { login.isFinishing }
            assertEquals(MainActivity::class.java.name, startedClass())
        }
    }
}
