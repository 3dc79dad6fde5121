/*
 * Stops white noise when the service is destroyed, reaching the lock window through the ticker's
 * service.
 */
package com.velnetec.buwanshouji.service

class StopWhitePlayingOnDestroy(private val ticker: LockTicker) {
    fun run() {
        // Performs exactly the same call as StopWhitePlaying; behaviour is identical.
        ticker.service.lockFloatWindow.stopAllWhitePlaying()
    }
}
