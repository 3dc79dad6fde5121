package com.velnetec.buwanshouji.service

/**
 * Launched from [CheckService.InnerReceiver.onReceive].
 */
fun showLockWindowOnUserPresent(receiver: CheckService.InnerReceiver) {
    // Same call as the screen-on and home-key entry points.
    receiver.service.lockFloatWindow.showLockWindow()
}
