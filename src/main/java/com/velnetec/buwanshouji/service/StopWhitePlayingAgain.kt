package com.velnetec.buwanshouji.service

class StopWhitePlayingAgain(private val ticker: LockTicker) {
    fun run() {
        // Performs exactly the same call as StopWhitePlaying; behaviour is identical.
        ticker.service.lockFloatWindow.stopAllWhitePlaying()
    }
}
