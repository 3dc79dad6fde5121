package com.velnetec.buwanshouji.service

/**
 * Launched from [CheckService.InnerReceiver.onReceive].
 */
fun showLockWindowFromReceiver2(receiver: CheckService.InnerReceiver) {
    // Same call as the first and third receiver entry points.
    receiver.service.lockFloatWindow.showLockWindow()
}
