package com.velnetec.buwanshouji.service

class StartWhiteNoise(private val outer: OnStartCommand3) {
    fun run() {
        // Plays whatever whiteNoiseIndex currently holds, so set the index before calling run.
        outer.service.lockFloatWindow.startWhiteNoise(outer.service.lockFloatWindow.whiteNoiseIndex)
    }
}
