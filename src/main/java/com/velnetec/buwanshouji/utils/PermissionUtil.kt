/*
 * Checks the two permissions the lock needs and folds them into one state code.
 */
package com.velnetec.buwanshouji.utils

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.provider.Settings

object PermissionUtil {
    /** Usage access: the lock reads the foreground app from the usage stats. */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT reads as not granted.
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * 0: all granted; 1: a required one is missing; 2: only an optional one is missing.
     * Usage access is always required; the overlay permission (the lock window) only when
     * [overlayRequired].
     */
    fun getPermissionState(activity: Activity, overlayRequired: Boolean): Int {
        val overlay = Settings.canDrawOverlays(activity)
        // Order matters: missing usage access gives 1 before the overlay is looked at. Example:
        // usage granted, overlay missing and not required gives 2.
        return when {
            !hasUsageAccess(activity) -> 1
            !overlay && overlayRequired -> 1
            !overlay -> 2
            else -> 0
        }
    }
}
