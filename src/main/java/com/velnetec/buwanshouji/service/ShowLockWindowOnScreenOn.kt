package com.velnetec.buwanshouji.service

/**
 * Launched from [CheckService.InnerReceiver.onReceive].
 * Shows the lock window.
 */
fun showLockWindowOnScreenOn(receiver: CheckService.InnerReceiver) {
    // Does the same as the user-present and home-key entry points.
    receiver.service.lockFloatWindow.showLockWindow()
}
