package com.velnetec.buwanshouji.utils

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.velnetec.buwanshouji.AppTime

object UsageUtil {

    /** The package of the default home screen, or "" when none resolves. */
    fun getLauncherPackageName(context: Context): String {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName ?: ""
    }

    /**
     * Each app's foreground time (ms) between startTime and endTime, from the usage events: a
     * stretch runs from MOVE_TO_FOREGROUND (ACTIVITY_RESUMED) to MOVE_TO_BACKGROUND (ACTIVITY_PAUSED).
     * An app already in front at startTime counts from startTime, one still in front at the end
     * counts to endTime (or now, if earlier). A package not installed keeps its package name as name.
     */
    fun getPeriodTimeList(context: Context, startTime: Long, endTime: Long): List<AppTime> {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val events = usageStatsManager.queryEvents(startTime, endTime)
        val times = LinkedHashMap<String, Long>()
        val starts = HashMap<String, Long>()
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val pkg = event.packageName
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                starts[pkg] = event.timeStamp
                times.putIfAbsent(pkg, 0L)
            } else if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                val start = starts.remove(pkg) ?: (if (pkg in times) null else startTime)
                if (start != null) times[pkg] = (times[pkg] ?: 0L) + event.timeStamp - start
            }
        }
        val end = minOf(endTime, System.currentTimeMillis())
        starts.forEach { (pkg, start) -> times[pkg] = times.getValue(pkg) + maxOf(0L, end - start) }
        val pm = context.packageManager
        return times.map { (pkg, time) ->
            val info = try {
                pm.getApplicationInfo(pkg, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            AppTime(pkg, time, info?.loadLabel(pm)?.toString() ?: pkg, info?.loadIcon(pm))
        }
    }
}
