package com.velnetec.buwanshouji.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Restarts a running countdown at 60, or starts a new one.
 */
fun resetSecondIndex(service: CheckService) {
    // A positive index means a loop is already running, and a second loop would count down twice
    // per second. The loop starts and counts on the main thread, where this is called, so it holds
    // 60 before the next reset looks and never ends between this check and the reset.
    if (service.second60Index > 0) {
        service.second60Index = 60
    } else {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            countDownSecond60(service)
        }
    }
}
