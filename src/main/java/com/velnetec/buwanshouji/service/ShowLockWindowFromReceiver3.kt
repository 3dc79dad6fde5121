package com.velnetec.buwanshouji.service

/**
 * Launched from [CheckService.InnerReceiver.onReceive].
 */
fun showLockWindowFromReceiver3(receiver: CheckService.InnerReceiver) {
    // Same call as the first and second receiver entry points.
    receiver.service.lockFloatWindow.showLockWindow()
}
