/*
 * Adds and removes a full-width overlay of fixed height at the top of the screen. isShowing guards
 * both calls, so addView and removeView each run only when the state changes.
 */
package com.velnetec.buwanshouji.service

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.velnetec.buwanshouji.R

/** A strip over the status bar during a lock, so the notification shade cannot be pulled down. */
class DenyDropFloatWindow(val service: CheckService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Inflated once with no parent; the same view is added and removed each time.
     */
    val view: View = LayoutInflater.from(service).inflate(R.layout.float_deny_drop, null)
    var isShowing = false

    fun showDenyWindow() {
        if (!isShowing) {
            val height = service.resources.getDimensionPixelSize(R.dimen.deny_drop_height)
            // FLAG_NOT_FOCUSABLE sends key input to the app below, while the strip still takes
            // touches inside its own area.
            windowManager.addView(view, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, height, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE).apply {
                gravity = Gravity.TOP
            })
            isShowing = true
        }
    }

    fun hideDenyWindow() {
        if (isShowing) {
            windowManager.removeView(view)
            isShowing = false
        }
    }
}
