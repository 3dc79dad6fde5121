/*
 * Runs the login screen: a one-time consent dialog, an agreement checkbox that gates every action,
 * phone login with SMS or voice codes, and QQ, WeChat or Weibo login through the share SDK. Button
 * handlers check consent, show the loading dialog and call LoginViewModel, whose three LiveData
 * streams are observed in onCreate. A successful reply goes through saveLoginAndNavigate, which
 * stores the account fields, opens MainActivity and finishes. Social logins first pass through
 * AuthListener, which turns the SDK's user info into a loginWithThirdParty call. Two tickers drive
 * the scrolling background and the resend countdown; both are gated on moveBackground, which
 * onResume and onPause toggle, and both are cancelled in onDestroy.
 */
package com.velnetec.buwanshouji.mvvm.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.velnetec.buwanshouji.AgreementHelper
import com.velnetec.buwanshouji.LoadingDialog
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.mvvm.model.net.api.LoginResponse
import com.velnetec.buwanshouji.mvvm.model.repository.LoginRepository
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.mvvm.viewmodel.LoginViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder
import com.velnetec.buwanshouji.utils.MyToastUtil
import com.velnetec.buwanshouji.utils.getColorFromTheme
import com.velnetec.buwanshouji.utils.hideAlpha
import com.velnetec.buwanshouji.utils.showAlpha
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {
    /**
     * Clickable span for the 《隐私政策》 text: a tap opens WebViewActivity with the privacy page
     * address in the "url" extra, and drawing uses the theme's link colour with no underline.
     */
    class PrivacySpan(val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val mIntent = Intent(context, WebViewActivity::class.java)
            mIntent.putExtra("url", "http://www.app-docs.example/produce/buwanshouji/privacy/")
            context.startActivity(mIntent)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = context.getColorFromTheme(R.attr.custom_attr_app_text_link)
            ds.isUnderlineText = false
        }
    }

    /**
     * Same behaviour as PrivacySpan but opens the user-agreement page; each span instance carries
     * its own target, so one instance cannot serve both phrases.
     */
    class AgreementSpan(val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val mIntent = Intent(context, WebViewActivity::class.java)
            mIntent.putExtra("url", "http://www.app-docs.example/produce/buwanshouji/agreement/")
            context.startActivity(mIntent)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = context.getColorFromTheme(R.attr.custom_attr_app_text_link)
            ds.isUnderlineText = false
        }
    }

    private var authListener: AuthListener = AuthListener()
    /**
     * Created in onCreate before any listener or observer is registered, so every show and dismiss
     * in the callbacks reaches an initialized dialog.
     */
    private lateinit var dialog: LoadingDialog
    /**
     * Held per instance and never read from storage, so each new LoginActivity starts with the box
     * unticked and requirePrivacyAgreed blocks every login until it is ticked again.
     */
    private var privacyChecked = false
    /**
     * True only between onResume and onPause; the background scroll loop and the countdown label
     * both check it, so nothing scrolls or relabels while the page is paused.
     */
    private var moveBackground = false
    /**
     * Emits every 30 ms with no initial delay; the scroll loop moves 1 px per tick, about 33 px
     * per second. Cancelling it in onDestroy ends that loop.
     */
    @ObsoleteCoroutinesApi
    private val tickerChannel = ticker(30, 0)
    /**
     * One-second ticker awaited once at the start of a countdown; cancelled in onDestroy together
     * with the scroll ticker.
     */
    @ObsoleteCoroutinesApi
    private val tickerChannelCode = ticker(1000, 0)
    /**
     * True while the social login row is shown and false while the SMS panel is shown;
     * btn_login_change flips it.
     */
    private var isMainPage = true
    private var repository: LoginRepository? = null
    private lateinit var viewModel: LoginViewModel

    @SuppressLint("ClickableViewAccessibility")
    @ObsoleteCoroutinesApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the translucent bars, lays content out behind the status and navigation bars, then
        // makes both bars transparent. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the
        // statusBarColor and navigationBarColor assignments to take effect.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        val decorView = window.decorView

        decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // Must come before any synthetic view access below, because those properties look views up
        // in this content view.
        setContentView(R.layout.activity_login)
        repository = LoginRepository.getInstance(applicationContext)
        viewModel =
            ViewModelFactoryHolder.factory(applicationContext)
                .create(LoginViewModel::class.java)
        dialog = LoadingDialog(context = this)
        // privacyChecked still holds its initial false here, so the unchecked image is the one
        // shown.
        if (privacyChecked) {
            rb_agreement.setImageDrawable(resources.getDrawable(R.drawable.ic_check_box))
        } else {
            rb_agreement.setImageDrawable(resources.getDrawable(R.drawable.ic_unchecked_box))
        }
        // Each tap toggles the state. Turning it on records the agreement and applies the share
        // SDK config on every tick, not only the first one. Turning it off only swaps the image,
        // so nothing recorded earlier is undone.
        rb_agreement.setOnClickListener {
            privacyChecked = !privacyChecked
            if (privacyChecked) {
                com.yl.lib.sentry.hook.a.a.f.o()
                AgreementHelper.recordAgreement()
                configureShareSdk()
                rb_agreement.setImageDrawable(resources.getDrawable(R.drawable.ic_check_box))
            } else {
                rb_agreement.setImageDrawable(resources.getDrawable(R.drawable.ic_unchecked_box))
            }
        }

        // First-launch consent dialog, gated by a flag persisted under this key. Agreeing stores
        // the flag, so the dialog never shows again. Refusing closes the activity without storing
        // anything, so the dialog returns on the next launch.
        if (!SPUtils.getInstance().getBoolean("agree_privacy_20201109", false)) {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy, null)
            val messageContent = view.findViewById<TextView>(R.id.tv_content_privacy)
            val message =
                "亲爱的用户，欢迎您信任并使用${AppUtils.getAppName()}。我们依据相关法律制定了《用户协议》和《隐私政策》帮助您了解我们收集、使用、存储和共享个人信息的情况，请您在同意之前仔细阅读并充分理解相关条款，方便您了解自己的相关权利。"
            val ss = SpannableStringBuilder(message)
            val agreementSpan = AgreementSpan(this)
            // The spans sit after the app name, so their offsets shift by its length L. Fourteen
            // characters precede the name, and 《 opens twelve characters after it. That gives 26 +
            // L to 32 + L for 《用户协议》 and 33 + L to 39 + L for 《隐私政策》, brackets included. With a
            // four-character name the ranges are 30..36 and 37..43.
            val lengthAppName = AppUtils.getAppName().length
            ss.setSpan(
                agreementSpan,
                26 + lengthAppName,
                32 + lengthAppName,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                PrivacySpan(this),
                33 + lengthAppName,
                39 + lengthAppName,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            messageContent.text = ss
            // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the
            // spans would be coloured but not clickable.
            messageContent.movementMethod = LinkMovementMethod.getInstance()
            // Not cancelable, so the two buttons below are the only ways to leave it.
            val privacyDialog =
                MaterialDialog(this).cornerRadius(8f).cancelable(false)
                    .customView(R.layout.dialog_privacy, view, false)
            view.findViewById<TextView>(R.id.btn_privacy_agree)
                .setOnClickListener {
                    SPUtils.getInstance().put("agree_privacy_20201109", true)
                    privacyDialog.dismiss()
                }
            view.findViewById<TextView>(R.id.btn_privacy_disagree)
                .setOnClickListener {
                    privacyDialog.dismiss()
                    finish()
                }
            privacyDialog.show()
        }
        // The background is scrolled by code only, so user touches are swallowed
        hsv_login.setOnTouchListener { _, _ -> true }

        // Slowly scrolls the background while the page is in the foreground
        lifecycleScope.launch(Dispatchers.Main) {
            // Runs for the activity's lifetime but scrolls only while moveBackground is true. The
            // loop ends when tickerChannel is cancelled in onDestroy or the lifecycle scope is
            // cancelled.
            for (tick in tickerChannel) {
                if (moveBackground) {
                    hsv_login.scrollBy(1, 0)
                }
            }
        }

        // Swaps which panel is visible, using isMainPage to pick the direction, then records the
        // new state.
        btn_login_change.setOnClickListener {
            if (isMainPage) {
                cl_sms.showAlpha(0.8f)
                btn_login_qq.hideAlpha(0.8f)
                textView76.hideAlpha(1f)
                isMainPage = false
            } else {
                cl_sms.hideAlpha(0.8f)
                btn_login_qq.showAlpha(0.8f)
                textView76.showAlpha(1f)
                isMainPage = true
            }
        }
        val ss = SpannableStringBuilder(
            "登录即代表你同意《用户协议》和《隐私政策》"
        )
        // Fixed offsets into the literal: 《用户协议》 covers 8..14 and 《隐私政策》 covers 15..21 (end
        // exclusive), brackets included. Editing the sentence means recomputing these numbers.
        ss.setSpan(
            AgreementSpan(this),
            8,
            14,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(
            PrivacySpan(this),
            15,
            21,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv_login_privacy.text = ss
        tv_login_privacy.movementMethod = LinkMovementMethod.getInstance()
        // After the consent check, the SDK fetches the platform's user info and reports to
        // authListener, whose onStart shows the loading dialog. If the platform app is not
        // installed, only a warning is shown. The three social buttons differ only by platform and
        // message.
        btn_login_qq.setOnClickListener {
            if (requirePrivacyAgreed()) {
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ)) {
                    UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener)
                } else {
                    MyToastUtil.showWarning(applicationContext, "您的设备没有安装QQ")
                }
            }
        }
        btn_login_wx.setOnClickListener {
            if (requirePrivacyAgreed()) {
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN)) {
                    UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener)
                } else {
                    MyToastUtil.showWarning(applicationContext, "您的设备没有安装微信")
                }
            }
        }
        iv_weibo.setOnClickListener {
            if (requirePrivacyAgreed()) {
                if (UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.SINA)) {
                    UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, authListener)
                } else {
                    MyToastUtil.showWarning(applicationContext, "您的设备没有安装微博")
                }
            }
        }

        // The SMS and voice buttons share sendVerifyCode and differ only by type 1 or 2. Only an
        // empty phone number is rejected here.
        btn_get_sms_verify_code.setOnClickListener {
            if (requirePrivacyAgreed()) {
                if (et_phone.text.isEmpty()) {
                    ToastUtils.showShort("手机号码不能为空")
                } else {
                    dialog.show()
                    sendVerifyCode(1, et_phone.text.toString())
                }
            }
        }

        btn_get_voice_verify_code.setOnClickListener {
            if (requirePrivacyAgreed()) {
                if (et_phone.text.isEmpty()) {
                    ToastUtils.showShort("手机号码不能为空")
                } else {
                    dialog.show()
                    sendVerifyCode(2, et_phone.text.toString())
                }
            }
        }

        // The checks run in order, phone then code, so only the first missing field is reported.
        // On success the loading dialog stays up until verifyCodeLiveData delivers a reply.
        btn_login.setOnClickListener {
            if (requirePrivacyAgreed()) {
                when {
                    StringUtils.isEmpty(et_phone.text.toString()) -> {
                        MyToastUtil.showWarning(applicationContext, "手机号不能为空")
                    }

                    StringUtils.isEmpty(et_verify.text.toString()) -> {
                        MyToastUtil.showWarning(applicationContext, "验证码不能为空")
                    }

                    else -> {
                        dialog.show()
                        viewModel.refreshVerifyCode(et_phone.text.toString(), et_verify.text.toString(),)

                    }
                }
            }
        }

        // The dialog is dismissed for any reply. Only code 200 disables both request buttons and
        // starts the 60-second countdown, whose finally block re-enables them. Any other code
        // leaves the buttons enabled for a retry.
        viewModel.getVerifyCodeLiveData.observe(this, Observer {
            dialog.dismiss()
            if (it.code == 200) {
                ToastUtils.showShort("验证码发送成功")
                btn_get_sms_verify_code.isEnabled = false
                btn_get_voice_verify_code.isEnabled = false
                startCountdown()
            }
        })

        // Code 200 hands off to saveLoginAndNavigate, which dismisses the dialog itself before
        // finishing; any other code just dismisses it.
        viewModel.verifyCodeLiveData.observe(this, Observer {
            if (it.code == 200) {
                saveLoginAndNavigate(it)
            } else {
                dialog.dismiss()
            }
        })

        // Same handling for social logins, whose requests come from loginWithThirdParty.
        viewModel.socialAccountLoginLiveData.observe(this, Observer {
            if (it.code == 200) {
                saveLoginAndNavigate(it)
            } else {
                dialog.dismiss()
            }
        })
    }

    /**
     * Makes the share SDK authorize before fetching user info. It runs whenever the consent box is
     * ticked, so it is applied before any platform login can pass requirePrivacyAgreed.
     */
    private fun configureShareSdk() {
        UMShareConfig().apply {
            isNeedAuthOnGetUserInfo(true)
        }.also {
            UMShareAPI.get(this).setShareConfig(it)
        }
    }

    /**
     * Passes activity results on to the share SDK so that a platform app's reply can reach
     * authListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    @ObsoleteCoroutinesApi
    override fun onDestroy() {
        UMShareAPI.get(this).release()
        tickerChannel.cancel()
        tickerChannelCode.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        moveBackground = false
    }

    override fun onResume() {
        super.onResume()
        moveBackground = true
    }

    /**
     * Writes each field of the response data into SPUtils under fixed keys, then opens
     * MainActivity with the response type as the "loginRegister" extra. The user id is read back
     * from its key as an Int, with -1 as the default, for the analytics sign-in.
     */
    private fun saveLoginAndNavigate(response: ApiResponse<LoginResponse>) {
        SPUtils.getInstance().apply {
            put("jlkjlijidsajlkjds", response.data!!.userId)
            put("gjhggkgggkjkjhkj", response.data!!.username)
            put("jmhkjhkvmvgbdhtfj", response.data!!.token)
            put("jmhkjhktygjhjkhj", response.data!!.vipState)
            put("jmhhjhjhjkhjkhjkhjkhjkhj", response.data!!.vipEndTime)
            put("jsjskskdkdjeud", response.data!!.avatar)
            put("jkjkljkljkljkjk2jkl2jklj2", response.data!!.unlockPwd)
        }

        val mIntent = Intent(this, MainActivity::class.java)
        mIntent.putExtra("loginRegister", response.data!!.type)
        // When the flag stored under this key is true, MainActivity starts in a new task and is
        // kept out of the recents list.
        if (SPUtils.getInstance().getBoolean("lkjefpoijggfhjs", false))
            mIntent.run {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }
        startActivity(mIntent)
        // The dialog is dismissed only after startActivity, and finish() follows, so pressing back
        // does not return to the login page.
        dialog.dismiss()
        MobclickAgent.onProfileSignIn("${SPUtils.getInstance().getInt("jlkjlijidsajlkjds", -1)}")
        finish()
    }

    /**
     * Gate shared by every login and code button. It returns true when the box is ticked;
     * otherwise it shakes the consent row, shows a hint and returns false so the caller does
     * nothing.
     */
    private fun requirePrivacyAgreed(): Boolean {
        return if (privacyChecked) {
            true
        } else {
            val shakeAnimation: Animation =
                AnimationUtils.loadAnimation(this, R.anim.shake)
            cl_login_bottom_privacy.startAnimation(shakeAnimation)
            MyToastUtil.showInfo(this, "需要先阅读并勾选本页底部同意《用户协议》和《隐私政策》才能登录")
            false
        }
    }

    /**
     * loginType is 1 for QQ, 2 for WeChat and 3 for Weibo, as mapped in AuthListener.onComplete;
     * the reply arrives through socialAccountLoginLiveData.
     */
    fun loginWithThirdParty(
        loginType: Int,
        uid: String,
        username: String,
        avatar: String,
        gender: String,
    ) {
        viewModel.refreshSocialAccountLogin(loginType, uid, username, avatar, gender)
    }


    /**
     * type is 1 from the SMS button and 2 from the voice button; the reply arrives through
     * getVerifyCodeLiveData.
     */
    private fun sendVerifyCode(type: Int, phone: String) {
        viewModel.refreshGetVerifyCode(type, phone)
    }

    @ObsoleteCoroutinesApi
    fun startCountdown() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                repeat(60) {
                    if (moveBackground && it == 0) {
                        withContext(Dispatchers.Main) {
                            tv_sms_hint.text = "60s后重试"
                        }
                        tickerChannelCode.receive()

                    }
                    delay(1000)
                    if (moveBackground) {
                        withContext(Dispatchers.Main) {
                            val passed = it + 1
                            tv_sms_hint.text = "${60 - passed}s后重试"
                        }

                    }
                }
            } finally {
                // finally runs on both normal completion and cancellation. NonCancellable lets
                // this block run even after the scope is cancelled, so both buttons are re-enabled
                // and the hint is cleared.
                withContext(NonCancellable) {
                    btn_get_sms_verify_code.isEnabled = true
                    btn_get_voice_verify_code.isEnabled = true
                    tv_sms_hint.text = ""
                }
            }

        }
    }

    /**
     * Share SDK callbacks for the three platform logins. Cancel, error and an unknown platform
     * dismiss the dialog with a toast, while success leaves it up until socialAccountLoginLiveData
     * responds.
     */
    inner class AuthListener : UMAuthListener {
        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            dialog.dismiss()
            MyToastUtil.showError(UMSLEnvelopeBuild.mContext, "取消了")
        }

        override fun onComplete(
            platform: SHARE_MEDIA,
            action: Int,
            data: Map<String, String>
        ) {
            // Each supported platform must supply uid, name, iconurl and gender in data; the
            // branches differ only in the loginType they pass on.
            when (platform) {
                SHARE_MEDIA.QQ -> {
                    loginWithThirdParty(1, data["uid"]!!, data["name"]!!, data["iconurl"]!!, data["gender"]!!)
                }

                SHARE_MEDIA.WEIXIN -> {
                    loginWithThirdParty(2, data["uid"]!!, data["name"]!!, data["iconurl"]!!, data["gender"]!!)
                }

                SHARE_MEDIA.SINA -> {
                    loginWithThirdParty(3, data["uid"]!!, data["name"]!!, data["iconurl"]!!, data["gender"]!!)
                }

                else -> {
                    dialog.dismiss()
                    MyToastUtil.showError(applicationContext, "未知平台")
                }
            }
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            dialog.dismiss()
            MyToastUtil.showError(UMSLEnvelopeBuild.mContext, "失败：" + t.message)
        }

        override fun onStart(platform: SHARE_MEDIA) {
            dialog.show()
        }

    }
}
