/*
 * Reacts to a lock-history change by running checkLockHistory. If it passes, it copies the lock
 * settings into CheckService, sends the user to the home screen, posts "closeMainActivity", shows
 * a notification and calls syncOnline. Otherwise it sets runState to 2 and lastMinute to -1.
 */
package com.velnetec.buwanshouji.service

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.utils.performHome

/**
 * Launched from [CheckService.LockHistoryObserver.onChanged].
 * Starts the lock when the lock history check passes, otherwise
 * resets the run state.
 */
suspend fun onLockHistoryChanged(observer: CheckService.LockHistoryObserver) {
    val service = observer.service
    if (service.checkLockHistory()) {
        // If "drop_down" was never saved, this reads false, so ifShouldShowDenyWindow is false.
        val dropDown = SPUtils.getInstance()
            .getBoolean("drop_down", false)
        service.ifShouldShowDenyWindow = dropDown
        CheckService.removeNotify = service.runningLockConfig.removeNotify
        CheckService.runState = 0
        performHome(observer.service)
        LiveEventBus.get("closeMainActivity", String::class.java)
            .post("")
        val appName = AppUtils.getAppName()
        service.initNotification(appName, service.runningLockHistory.notificationText)

        try {
            ApiClient.instance.getApi().syncOnline()
        } catch (e: Exception) {
            // Sync failures are ignored.
        }
    } else {
        CheckService.runState = 2
        CheckService.lastMinute = -1
    }
}
