/*
 * Hides the rest float window held by the ticker's service.
 */
package com.velnetec.buwanshouji.service

class HideRestWindow(private val ticker: LockTicker) {
    fun run() {
        ticker.service.restFloatWindow.hideWindow()
    }
}
