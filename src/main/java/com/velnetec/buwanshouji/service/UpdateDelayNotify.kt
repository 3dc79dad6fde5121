/*
 * Shows the lock window's app-notify card with a countdown since the last home click and hides its
 * deny card.
 */
package com.velnetec.buwanshouji.service

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.velnetec.buwanshouji.R

class UpdateDelayNotify(private val ticker: LockTicker, private val currentTime: Long) {
    /**
     * Integer division drops partial seconds: 2300 ms after the click shows 5 - 2 = 3, and from
     * 6000 ms on it goes negative.
     */
    fun run() {
        // 更新 click home 延迟的通知
        val lockWindowView = ticker.service.lockFloatWindow.containerLayout
        lockWindowView.findViewById<CardView>(R.id.mcv_app_notify).visibility =
            View.VISIBLE
        // 剩余的时间显示倒数
        lockWindowView.findViewById<CardView>(R.id.mcv_app_notify).findViewById<TextView>(
            R.id.tv_daojishi
        ).text = (5 - (currentTime - CheckService.lastClickHomeTime) / 1000).toString()
        lockWindowView.findViewById<CardView>(R.id.mcv_app_deny).visibility = View.GONE
    }
}
