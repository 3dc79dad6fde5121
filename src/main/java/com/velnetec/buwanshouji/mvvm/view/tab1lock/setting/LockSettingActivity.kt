/*
 * Binds two switches to preferences. Each switch starts from the stored value and writes back on
 * every toggle, with no separate save step.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock.setting

import android.os.Bundle
import android.widget.Switch
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.tab1lock.TitledActivity

/**
 * The lock settings the lock service reads at the next lock's start: the status-bar guard
 * (drop_down) and the white noise (index 0 when on, -1 for none). A change is stored at once.
 */
class LockSettingActivity : TitledActivity("锁机设置", R.layout.activity_lock_setting) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sp = SPUtils.getInstance()
        findViewById<Switch>(R.id.sw_setting_drop_down).apply {
            isChecked = sp.getBoolean("drop_down", false)
            // The listener is set after isChecked, so loading the stored value does not write it
            // back.
            setOnCheckedChangeListener { _, on -> sp.put("drop_down", on) }
        }
        findViewById<Switch>(R.id.sw_setting_white_noise).apply {
            // Any index 0 or above shows as on. Turning the switch off and on again stores 0, so
            // any other index stored earlier is not kept.
            isChecked = sp.getInt("whiteNoiseIndex", -1) >= 0
            setOnCheckedChangeListener { _, on -> sp.put("whiteNoiseIndex", if (on) 0 else -1) }
        }
    }
}
