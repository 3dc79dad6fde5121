/*
 * A foreground service that ties lock state to three overlay windows and a one-second ticker.
 * onCreate builds the windows, starts observing the repository's unfinished lock history,
 * registers for screen-on, unlock and close-dialog broadcasts, and goes foreground. onStartCommand
 * then starts the ticker, and onDestroy undoes these steps. The companion's runState is shared
 * with the ticker and the receiver, and every path checks it. The ticker reads runningLockHistory
 * and runningLockConfig, which checkLockHistory refreshes.
 */
package com.velnetec.buwanshouji.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.AppUtils
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.mvvm.model.db.LockConfig
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The lock service: a foreground service that starts a lock when an unfinished lock history
 * appears, and runs the once-a-second tick ([LockTicker]) that guards it.
 */
class CheckService : Service() {
    /**
     * Main-thread scope for the ticker loop, observer work and order lookup; cancelling it in
     * onDestroy also stops the ticker's loop.
     */
    val scope = MainScope()
    /**
     * lateinit because the windows need the service as a Context, so they are built in onCreate;
     * reading one before onCreate throws.
     */
    lateinit var lockFloatWindow: LockFloatWindow
    lateinit var restFloatWindow: RestFloatWindow
    lateinit var denyDropFloatWindow: DenyDropFloatWindow
    /**
     * Built on first use. start() launches only once, so repeated onStartCommand calls do not add
     * a second loop.
     */
    val lockTicker by lazy { LockTicker(this) }
    /**
     * Number of guarded ticks between online sync calls. At one tick per second, 60 gives about
     * one sync per minute of lock.
     */
    var syncOnlineMax = 60
    var second60Index = 0
    /**
     * When true, the ticker adds the status-bar strip at a lock's start.
     */
    var ifShouldShowDenyWindow = false
    var runningLockConfig = LockConfig()
    var runningLockHistory = LockHistory()
    /**
     * Kept in a field so onDestroy can remove this same instance; observeForever has no lifecycle
     * that would remove it.
     */
    private val lockHistoryObserver = LockHistoryObserver(this)
    private val innerReceiver = InnerReceiver(this)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        lockFloatWindow = LockFloatWindow(this)
        restFloatWindow = RestFloatWindow(this)
        denyDropFloatWindow = DenyDropFloatWindow(this)
        LockRepository.getInstance(this).unfinishedLockHistoryLiveData.observeForever(lockHistoryObserver)
        registerReceiver(innerReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        })
        initNotification(AppUtils.getAppName(), "守护中")
        initData()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lockTicker.start()
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again and restarts the ticker.
        return START_STICKY
    }

    override fun onDestroy() {
        // Stops any white noise before the scope is cancelled, so the player is released before
        // the service goes away.
        StopWhitePlayingOnDestroy(lockTicker).run()
        unregisterReceiver(innerReceiver)
        LockRepository.getInstance(this).unfinishedLockHistoryLiveData.removeObserver(lockHistoryObserver)
        scope.cancel()
        super.onDestroy()
    }

    /** True while the newest unfinished lock history's end lies ahead; it becomes the running one. */
    suspend fun checkLockHistory(): Boolean {
        // value is the LiveData's latest. It is null when nothing is unfinished or nothing has
        // loaded yet, and then the method answers false without touching the running fields.
        val history = LockRepository.getInstance(this).unfinishedLockHistoryLiveData.value ?: return false
        runningLockHistory = history
        // The config is loaded through a new LockViewModel built over the same repository.
        runningLockConfig = LockViewModel(LockRepository.getInstance(this)).loadLockConfig()
        // Example: an end one minute ahead gives true. An end already passed gives false, though
        // the history still becomes the running one.
        return history.endTime > System.currentTimeMillis()
    }

    fun initNotification(appName: String, text: String) {
        // Channels exist only from Android O. Below that, no channel is created and
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel("lock", appName, NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, "lock")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(appName)
            .setContentText(text)
            .build()
        // Notification id 1 is tied to the service, so calling initNotification again replaces the
        // text under the same id.
        startForeground(1, notification)
    }

    fun initData() {
        // Launched in the main scope, so the order lookup is cancelled together with the service.
        scope.launch { queryOrderAndShow(this@CheckService) }
    }

    class LockHistoryObserver(val service: CheckService) : Observer<LockHistory?> {
        override fun onChanged(t: LockHistory?) {
            // Each change launches its own handling, and onChanged returns at once.
            service.scope.launch { onLockHistoryChanged(this@LockHistoryObserver) }
        }
    }

    class InnerReceiver(val service: CheckService) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen and home events matter only while a lock runs.
            if (runState != 0) return
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> showLockWindowOnScreenOn(this)
                Intent.ACTION_USER_PRESENT -> showLockWindowOnUserPresent(this)
                // ACTION_CLOSE_SYSTEM_DIALOGS also fires for other reasons; only the "homekey"
                // reason counts.
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> if (intent.getStringExtra("reason") == "homekey") {
                    // The ticker reads this time and updates the delay notice for five seconds
                    // after a home press.
                    lastClickHomeTime = System.currentTimeMillis()
                    showLockWindowOnHomeKey(this)
                }
            }
        }
    }

    companion object {
        var removeNotify = false
        /** 0 while a lock runs, 2 when none. */
        var runState = 2
        /**
         * The ticker's last seen minute; -1 matches no real minute, so the first tick counts as a
         * new minute.
         */
        var lastMinute = -1
        /**
         * 0 means no home press has been recorded, which is always more than five seconds in the
         * past.
         */
        var lastClickHomeTime = 0L
    }
}
