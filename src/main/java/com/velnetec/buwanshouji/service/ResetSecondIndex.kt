package com.velnetec.buwanshouji.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Restarts a running countdown at 60, or starts a new one.
 */
fun resetSecondIndex(service: CheckService) {
    // A positive index means a loop is already running, and a second loop would count down twice
    // per second.
    if (service.second60Index > 0) {
        service.second60Index = 60
    } else {
        GlobalScope.launch(Dispatchers.Default) {
            countDownSecond60(service)
        }
    }
}
