package com.velnetec.buwanshouji.service

class StopWhitePlayingAgain(private val outer: OnStartCommand3) {
    fun run() {
        // Performs exactly the same call as StopWhitePlaying; behaviour is identical.
        outer.service.lockFloatWindow.stopAllWhitePlaying()
    }
}
