/*
 * Puts two strings from SPUtils into home-screen widgets and pushes them through AppWidgetManager.
 * The provider's onUpdate and its companion update both lead into updateWordWidgets. The other
 * widget provider calls the same function with its own class, so all widget sizes share one layout
 * and one refresh path.
 */
package com.velnetec.buwanshouji.mvvm.view.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.R

/** Home-screen widget with the stored word of the day and its author. */
class DenyUninstallAppWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        update(context, appWidgetManager)
    }

    companion object {
        /**
         * Can be called outside a system update broadcast, so any code holding a manager can
         * refresh these widgets when it wants.
         */
        fun update(context: Context, manager: AppWidgetManager) {
            updateWordWidgets(context, manager, DenyUninstallAppWidget::class.java)
        }
    }
}

/** Puts the stored word and author into every widget of [provider]. */
internal fun updateWordWidgets(context: Context, manager: AppWidgetManager, provider: Class<*>) {
    val views = RemoteViews(context.packageName, R.layout.widget_word)
    views.setTextViewText(R.id.tv_widget_word, SPUtils.getInstance().getString("qwdfdsfdfdfdf", ""))
    // An unset key yields an empty string, and the author line then shows only the dash prefix.
    views.setTextViewText(R.id.tv_widget_author, "——" + SPUtils.getInstance().getString("hgffdjfjghfghf", ""))
    // getAppWidgetIds for the provider's component returns every placed instance, so one
    // RemoteViews updates them all. With none placed, the array is empty and nothing changes.
    manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, provider)), views)
}
