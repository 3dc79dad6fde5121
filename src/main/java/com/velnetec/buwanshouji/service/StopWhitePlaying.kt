package com.velnetec.buwanshouji.service

class StopWhitePlaying(private val outer: OnStartCommand3) {
    fun run() {
        // Delegates to stopAllWhitePlaying on the lock window, with no state checks.
        outer.service.lockFloatWindow.stopAllWhitePlaying()
    }
}
