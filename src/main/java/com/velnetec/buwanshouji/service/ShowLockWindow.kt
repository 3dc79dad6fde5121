package com.velnetec.buwanshouji.service

class ShowLockWindow(private val outer: OnStartCommand3) {
    fun run() {
        // Shows only the lock window; the rest and deny windows are untouched.
        outer.service.lockFloatWindow.showLockWindow()
    }
}
