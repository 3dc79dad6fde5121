package com.velnetec.buwanshouji.service

/**
 * Launched from [CheckService.InnerReceiver.onReceive].
 * Shows the lock window.
 */
fun showLockWindowFromReceiver1(receiver: CheckService.InnerReceiver) {
    // Does the same as the other two receiver entry points.
    receiver.service.lockFloatWindow.showLockWindow()
}
