/*
 * Drives the lock once a second from the service's main scope. Each tick compares runState with
 * its own locked flag to find a lock's start and end, and finishes the running history once its
 * end time passes. While a lock runs, it checks the foreground app to show or hide the lock window
 * and its cards. Once per new minute it refreshes the widgets and, when no lock runs, starts any
 * schedule due at that minute. Window and sound changes go through small step classes that receive
 * this ticker.
 */
package com.velnetec.buwanshouji.service

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.utils.UsageUtil
import com.velnetec.buwanshouji.utils.getAppIcon
import com.velnetec.buwanshouji.utils.isSystemBlackApp
import com.velnetec.buwanshouji.utils.isSystemWhiteApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

/** The lock service's once-a-second tick on the main thread. */
class LockTicker(val service: CheckService) {
    /**
     * Set on the first start and never cleared, so this instance never launches a second loop.
     */
    private var job: Job? = null
    /**
     * Whether the previous tick saw a running lock. The change between this flag and runState
     * marks a start or an end.
     */
    private var locked = false
    private var syncIndex = 0

    fun start() {
        // The loop lives in the service scope and ends only when that scope is cancelled.
        if (job == null) job = service.scope.launch {
            while (true) {
                tick()
                // The delay adds to the tick's own run time, so ticks are about a second apart
                // rather than exactly one.
                delay(1000)
            }
        }
    }

    private suspend fun tick() {
        val now = System.currentTimeMillis()
        if (CheckService.runState == 0 && !locked) {
            // the lock's start
            locked = true
            // A new lock drops any pending rest window request.
            service.restFloatWindow.showRest = false
            if (service.ifShouldShowDenyWindow) service.denyDropFloatWindow.showDenyWindow()
            if (service.lockFloatWindow.whiteNoiseIndex >= 0) StartWhiteNoise(this).run()
        }
        // Checked after the start edge, so a lock that is already over at its start still ends in
        // the same tick.
        if (CheckService.runState == 0 && now >= service.runningLockHistory.endTime) {
            val ended = service.runningLockHistory
            // apply changes the service's runningLockHistory object in place, and that same object
            // is saved as finished on IO.
            withContext(Dispatchers.IO) { LockRepository.getInstance(service).saveLockHistory(ended.apply { finished = true }) }
            CheckService.runState = 2
            // Only a tomato's lock (non-empty tomatoIndexId) asks for the rest window; other locks
            // clear the request.
            service.restFloatWindow.showRest = ended.tomatoIndexId.isNotEmpty()
        }
        if (CheckService.runState != 0 && locked) {
            // the lock's end (its time ran out, or a force unlock finished it)
            locked = false
            ApplyWindowStates(this).run()
            StopWhitePlaying(this).run()
        }
        // guard runs only when the lock is still on after the end check above.
        if (CheckService.runState == 0) guard(now)
        val minute = Calendar.getInstance().get(Calendar.MINUTE)
        if (minute != CheckService.lastMinute) {
            CheckService.lastMinute = minute
            RefreshWidgets(this).run()
            // Schedules start only while no lock runs, so a schedule that falls due during another
            // lock is skipped.
            if (CheckService.runState != 0) startSchedule()
        }
    }

    /**
     * A schedule that starts this minute of the day starts its lock to its end minute (the next
     * day's when the end is earlier), once: the unfinished-history observer takes it from there.
     */
    private suspend fun startSchedule() = withContext(Dispatchers.IO) {
        val repository = LockRepository.getInstance(service)
        // start is now cut back to the whole minute. The end is measured from that boundary, and
        // the repeat check covers this whole minute.
        val start = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val minuteOfDay = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)
        // Schedules with a negative syncState are skipped. When several share a start minute, the
        // first one wins.
        val schedule = repository.queryAllSchedules().firstOrNull { it.syncState >= 0 && it.startMinute == minuteOfDay }
        // A history of this schedule that started at this minute or later means it already
        // started, so a restart within the minute inserts nothing.
        if (schedule == null || repository.queryLockHistories()
                .any { it.scheduleIndexId == schedule.scheduleIndexId && it.startTime >= start.timeInMillis }) return@withContext
        // Example: a start at 1380 (23:00) and an end at 60 (01:00) give 60 − 1380 = −1320, plus
        // 1440 is 120 minutes. Equal start and end give 0.
        val minutes = (schedule.endMinute - schedule.startMinute).let { if (it < 0) it + 1440 else it }
        // startTime is the exact current time, while endTime counts from the truncated minute.
        repository.insertLockHistory(LockHistory(startTime = System.currentTimeMillis(), endTime = start.timeInMillis + minutes * 60000L,
            notificationText = schedule.name, scheduleIndexId = schedule.scheduleIndexId))
    }

    private suspend fun guard(now: Long) {
        service.lockFloatWindow.showTimeLeft(service.runningLockHistory.endTime - now)
        val info = foregroundApp(now)
        // An unknown foreground app, or the launcher, gets the lock window with no deny card.
        if (info.pkgName.isEmpty() || info.pkgName == UsageUtil.getLauncherPackageName(service)) {
            ShowLockWindow(this).run()
            step(HideDenyCard(service, null))
        } else if ((isSystemWhiteApp(info) || isWhiteApp(info)) && !isSystemBlackApp(info)) {
            HideLockWindow(this).run()
            step(HideDenyCard(service, null))
        } else {
            ShowLockWindow(this).run()
            // The card falls back to the package name when the app name is empty, and getAppIcon
            // falls back to this app's icon.
            step(ShowDenyCard(info, getAppIcon(info.pkgName), AppUtils.getAppName(info.pkgName).ifEmpty { info.pkgName }, service, null))
        }
        // Within five seconds of a home press the delay notice is updated; after that the notify
        // card is hidden.
        if (now - CheckService.lastClickHomeTime < 5000) {
            UpdateDelayNotify(this, now).run()
        } else {
            step(HideNotifyCard(service, null))
        }
        // Example: with syncOnlineMax at 60, the sync runs on every 60th guarded tick.
        if (++syncIndex >= service.syncOnlineMax) {
            syncIndex = 0
            // Launched apart from the tick on IO, so the network call never holds up the loop. The
            // count restarts whether the call succeeds or fails.
            service.scope.launch(Dispatchers.IO) {
                try {
                    ApiClient.instance.getApi().syncOnline()
                } catch (e: Exception) {
                    // Sync failures are ignored.
                }
            }
        }
    }

    /** Runs one of the given card steps (suspend lambdas that never suspend) right here. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun step(block: Any) = coroutineScope { (block as suspend CoroutineScope.() -> Unit)(this) }

    /** The app and activity of the latest move to the foreground in the last hour. */
    private fun foregroundApp(now: Long): WhitePkgInfo {
        val manager = service.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // The query covers the last hour, and its end of now + 1 takes in events stamped at now.
        // Later events overwrite earlier ones, so the newest foreground move wins.
        val events = manager.queryEvents(now - 3_600_000, now + 1)
        val event = UsageEvents.Event()
        // With no foreground move in the hour, both names stay empty, and guard treats that as
        // blocked.
        var info = WhitePkgInfo("", "")
        while (events.getNextEvent(event)) {
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // A null className is stored as empty, which the white-list match reads as any
                // activity.
                info = WhitePkgInfo(event.packageName, event.className ?: "")
            }
        }
        return info
    }

    /** A global white app, or one of the running lock's tomato or schedule, naming this package, and this activity or any. */
    private suspend fun isWhiteApp(info: WhitePkgInfo): Boolean {
        val lock = service.runningLockHistory
        // The white list is re-read on IO every guarded tick. distinct drops the repeated query
        // when the lock has neither id.
        val whiteApps = withContext(Dispatchers.IO) {
            LockRepository.getInstance(service).run {
                // A lock carries at most one of the two ids; a fast lock's own apps are the global ones.
                listOf("" to "", lock.tomatoIndexId to lock.scheduleIndexId).distinct().flatMap { queryWhiteApps(it.first, it.second) }
            }
        }
        // An empty mainActivity allows every activity of the package; otherwise the class names
        // must match exactly.
        return whiteApps.any { it.pkg == info.pkgName && (it.mainActivity.isEmpty() || it.mainActivity == info.activityName) }
    }
}
