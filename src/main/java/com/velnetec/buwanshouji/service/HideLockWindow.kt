/*
 * Hides the lock float window held by the ticker's service.
 */
package com.velnetec.buwanshouji.service

class HideLockWindow(private val ticker: LockTicker) {
    fun run() {
        ticker.service.lockFloatWindow.hideLockWindow()
    }
}
