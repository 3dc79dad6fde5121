package com.velnetec.buwanshouji.service

/**
 * Launched from [CheckService.InnerReceiver.onReceive].
 */
fun showLockWindowOnHomeKey(receiver: CheckService.InnerReceiver) {
    // Same call as the screen-on and user-present entry points.
    receiver.service.lockFloatWindow.showLockWindow()
}
