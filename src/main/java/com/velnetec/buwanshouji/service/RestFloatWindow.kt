/*
 * Holds the rest overlay and two flags. The ticker sets showRest as a request when a tomato's lock
 * ends. isShowing tracks whether the view is attached and guards addView and removeView.
 */
package com.velnetec.buwanshouji.service

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.velnetec.buwanshouji.R

/** The rest window shown after a tomato's lock; its button closes it. */
class RestFloatWindow(val service: CheckService) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val view: View = LayoutInflater.from(service).inflate(R.layout.float_rest_window, null)
    var showRest = false
    var isShowing = false

    init {
        // The close button goes through HideRestWindow with the service's ticker, which builds the
        // ticker if nothing has used it yet.
        view.findViewById<View>(R.id.btn_rest_close).setOnClickListener { HideRestWindow(service.lockTicker).run() }
    }

    fun showWindow() {
        if (!isShowing) {
            windowManager.addView(view, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0))
            isShowing = true
        }
    }

    fun hideWindow() {
        if (isShowing) {
            windowManager.removeView(view)
            isShowing = false
        }
    }
}
