/*
 * Stops all white noise playback owned by the lock window.
 */
package com.velnetec.buwanshouji.service

class StopWhitePlaying(private val ticker: LockTicker) {
    fun run() {
        ticker.service.lockFloatWindow.stopAllWhitePlaying()
    }
}
