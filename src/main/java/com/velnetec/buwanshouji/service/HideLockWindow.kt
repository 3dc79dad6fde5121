package com.velnetec.buwanshouji.service

class HideLockWindow(private val outer: OnStartCommand3) {
    fun run() {
        // Hides only the lock window; the rest and deny windows are untouched.
        outer.service.lockFloatWindow.hideLockWindow()
    }
}
