/*
 * Starts white noise on the lock window using its own whiteNoiseIndex.
 */
package com.velnetec.buwanshouji.service

class StartWhiteNoise(private val ticker: LockTicker) {
    fun run() {
        ticker.service.lockFloatWindow.startWhiteNoise(ticker.service.lockFloatWindow.whiteNoiseIndex)
    }
}
