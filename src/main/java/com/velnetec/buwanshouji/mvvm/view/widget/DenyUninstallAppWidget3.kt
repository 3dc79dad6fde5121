/*
 * A second widget provider that hands all drawing to updateWordWidgets with its own class. Only
 * its own placed instances are refreshed, whether the call comes from the system's onUpdate or
 * from updateWidgets.
 */
package com.velnetec.buwanshouji.mvvm.view.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** The second widget size; the same word and author, refreshed each minute by the lock service. */
class DenyUninstallAppWidget3 : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager)
    }

    companion object {
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager) {
            updateWordWidgets(context, appWidgetManager, DenyUninstallAppWidget3::class.java)
        }
    }
}
