package com.velnetec.buwanshouji.service

class HideRestWindow(private val outer: OnStartCommand3) {
    fun run() {
        // Hides the rest window without checking or changing showRest.
        outer.service.restFloatWindow.hideWindow()
    }
}
