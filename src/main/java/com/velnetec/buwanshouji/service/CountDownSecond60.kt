package com.velnetec.buwanshouji.service

import kotlinx.coroutines.delay

/**
 * Sets syncOnlineMax to 1 while counting second60Index down from 60
 * once per second, then sets syncOnlineMax back to 60.
 */
suspend fun countDownSecond60(service: CheckService) {
    service.syncOnlineMax = 1
    service.second60Index = 60

    // resetSecondIndex may set the index back to 60 while this loop runs, which extends the
    // countdown.
    while (service.second60Index > 0) {
        delay(1000)
        service.second60Index -= 1
    }

    service.syncOnlineMax = 60
}
