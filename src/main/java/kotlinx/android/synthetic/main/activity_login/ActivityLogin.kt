// Hand-written stand-in for what the kotlin-android-extensions plugin would generate from
// res/layout/activity_login.xml (no such plugin runs under Maven): one property per view id.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import com.velnetec.buwanshouji.R

val Activity.rb_agreement: ImageView get() = findViewById(R.id.rb_agreement)
val Activity.hsv_login: HorizontalScrollView get() = findViewById(R.id.hsv_login)
val Activity.btn_login_change: View get() = findViewById(R.id.btn_login_change)
val Activity.cl_sms: View get() = findViewById(R.id.cl_sms)
val Activity.btn_login_qq: View get() = findViewById(R.id.btn_login_qq)
val Activity.textView76: View get() = findViewById(R.id.textView76)
val Activity.tv_login_privacy: TextView get() = findViewById(R.id.tv_login_privacy)
val Activity.btn_login_wx: View get() = findViewById(R.id.btn_login_wx)
val Activity.iv_weibo: View get() = findViewById(R.id.iv_weibo)
val Activity.btn_get_sms_verify_code: View get() = findViewById(R.id.btn_get_sms_verify_code)
val Activity.btn_get_voice_verify_code: View get() = findViewById(R.id.btn_get_voice_verify_code)
val Activity.btn_login: View get() = findViewById(R.id.btn_login)
val Activity.et_phone: EditText get() = findViewById(R.id.et_phone)
val Activity.et_verify: EditText get() = findViewById(R.id.et_verify)
val Activity.tv_sms_hint: TextView get() = findViewById(R.id.tv_sms_hint)
val Activity.cl_login_bottom_privacy: View get() = findViewById(R.id.cl_login_bottom_privacy)
