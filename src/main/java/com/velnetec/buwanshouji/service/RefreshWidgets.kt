/*
 * Refreshes the lock window's word and destiny text, then updates the DenyUninstallAppWidget3
 * home-screen widgets.
 */
package com.velnetec.buwanshouji.service

import android.appwidget.AppWidgetManager
import com.velnetec.buwanshouji.mvvm.view.widget.DenyUninstallAppWidget3

class RefreshWidgets(private val ticker: LockTicker) {
    fun run() {
        // 通知组件
        ticker.service.lockFloatWindow.refreshWordAndDestiny()
        // The ticker's service doubles as the Context here.
        DenyUninstallAppWidget3.updateWidgets(
            context = ticker.service,
            appWidgetManager = AppWidgetManager.getInstance(ticker.service)
        )
    }
}
