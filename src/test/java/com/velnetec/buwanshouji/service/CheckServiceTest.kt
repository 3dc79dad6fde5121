/*
 * Robolectric tests of CheckService, which enforces a lock. A lock history created through
 * LockViewModel makes it set runState to 0 and show lockFloatWindow; once the history ends,
 * runState returns to 2. Foreground usage events decide which apps are denied and which are let
 * through. Tests start the service either bare or with the intent MainActivity sends from the lock
 * tab, then drive it with usage events, system broadcasts and writes to the running history. State
 * is kept in companion fields, which setUp resets, and in the database and StubServer, which are
 * cleared and restarted.
 */
package com.velnetec.buwanshouji.service

import android.app.Application
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.StubServer
import com.velnetec.buwanshouji.data.clearDb
import com.velnetec.buwanshouji.mvvm.model.db.*
import com.velnetec.buwanshouji.mvvm.model.net.ApiClient
import com.velnetec.buwanshouji.mvvm.model.net.api.LoginResponse
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.mvvm.view.MainActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.setting.LockSettingActivity
import com.velnetec.buwanshouji.mvvm.view.widget.DenyUninstallAppWidget3
import com.velnetec.buwanshouji.screens.grantPermissions
import com.velnetec.buwanshouji.screens.openLockTab
import com.velnetec.buwanshouji.screens.rows
import com.velnetec.buwanshouji.screens.sheet
import com.velnetec.buwanshouji.screens.zoneAtMinute
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import com.velnetec.buwanshouji.utils.isSystemBlackApp
import com.velnetec.buwanshouji.utils.isSystemWhiteApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CheckServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo get() = LockRepository.getInstance(app)
    private val lockVm by lazy { LockViewModel(repo) }
    private lateinit var controller: ServiceController<CheckService>
    /**
     * service and lockWindow are getters on controller, so they follow whichever service
     * startService built last.
     */
    private val service get() = controller.get()
    private val lockWindow get() = service.lockFloatWindow

    private lateinit var user: LoginResponse

    @Before
    fun setUp() {
        StubServer.start()
        // The logged-in user's id is needed later by paidOrderStartsTheCountdown.
        user = StubServer.login()
        clearDb()
        // Companion fields are reset before each test: no lock running, no minute seen, no home
        // press recorded.
        CheckService.runState = 2
        CheckService.lastMinute = -1
        CheckService.lastClickHomeTime = 0
    }

    @After
    fun tearDown() {
        // The controller is destroyed only when the test started the service.
        if (::controller.isInitialized) controller.destroy()
    }

    private fun startService(intent: Intent? = null) {
        // The service is created and then given one start command with flags 0 and startId 1. The
        // intent may be null.
        controller = Robolectric.buildService(CheckService::class.java, intent).create().startCommand(0, 1)
    }

    /** The lock tab, and the lock service as its MainActivity starts it. */
    private fun openLockTabAndService(): MainActivity {
        // MainActivity starts CheckService itself. Permissions are granted, and then that intent
        // is taken from the queue and passed on.
        val main = openLockTab().first.get()
        grantPermissions()
        startService(shadowOf(app).nextStartedService)
        return main
    }

    /**
     * Unlike the shared waitFor, each of up to 150 rounds moves the main looper clock 200 ms
     * ahead, so the service's timed work runs, up to 30 s of looper time in all. The last check
     * fails with what as its message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(150) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
        assertTrue(what, cond())
    }

    private fun lock() {
        val now = System.currentTimeMillis()
        // A history of 600 000 ms (ten minutes) starting now. The service counts as locked once
        // runState is 0 and the lock window shows.
        lockVm.createLockHistory(LockHistory(startTime = now, endTime = now + 600_000, notificationText = "专注中"))
        waitFor("locked") { CheckService.runState == 0 && lockWindow.isShowing }
    }

    private fun foreground(pkg: String, cls: String) {
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // A MOVE_TO_FOREGROUND event stamped now makes an app appear in front to the service.
        shadowOf(usm).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setClass(cls).setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build()
        )
    }

    private fun card(id: Int) = lockWindow.containerLayout.findViewById<View>(id)
    private fun text(id: Int) = lockWindow.containerLayout.findViewById<TextView>(id).text.toString()

    @Test
    fun unfinishedHistoryStartsTheLock() {
        var closed = false
        // The observer records whether the lock closes the main screen.
        LiveEventBus.get("closeMainActivity", String::class.java).observeForever { closed = true }
        startService()
        lock()
        // Locking sends the user home, and the foreground notification shows the history's
        // notificationText.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("专注中", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(closed)
        // The lock length reaches StubServer later, so the last entry of getLockLength is polled
        // until it is above zero.
        waitFor("synced") { runBlocking { ApiClient.instance.getApi().getLockLength() }.data!!.last() > 0 }
    }

    @Test
    fun endedHistoryDoesNotLock() {
        startService()
        val now = System.currentTimeMillis()
        lockVm.createLockHistory(LockHistory(startTime = now - 60_000, endTime = now - 1000))
        // The service still takes up the history. Because its end has passed, runState stays at 2
        // and no window shows.
        waitFor("checked") { service.runningLockHistory.endTime == now - 1000 }
        assertEquals(2, CheckService.runState)
        assertFalse(lockWindow.isShowing)
    }

    @Test
    fun lockDeniesAppsAndLetsWhiteOnesThrough() {
        val icon = ColorDrawable(0xFF00FF00.toInt())
        // The package gets a label and a ColorDrawable icon, so the deny card can be checked field
        // by field. assertSame shows the card uses the very drawable set here.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.game.fun"
            applicationInfo = ApplicationInfo().apply { packageName = "com.game.fun"; nonLocalizedLabel = "趣味游戏" }
        })
        shadowOf(app.packageManager).setApplicationIcon("com.game.fun", icon)
        startService()
        lock()
        foreground("com.game.fun", "com.game.fun.Main")
        waitFor("denied") { text(R.id.tv_lock_app_lock_pkg) == "包名：com.game.fun" }
        assertEquals(View.VISIBLE, card(R.id.mcv_app_deny).visibility)
        assertEquals("趣味游戏", text(R.id.tv_lock_app_lock_app_name))
        assertEquals("界面名：com.game.fun.Main", text(R.id.tv_lock_app_lock_main_activity))
        assertSame(icon, lockWindow.containerLayout.findViewById<ImageView>(R.id.iv_lock_app_icon).drawable)
        // home click: the 5-second notice replaces the deny card
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        waitFor("notice") { card(R.id.mcv_app_notify).visibility == View.VISIBLE }
        // The notice counts down from 5. A second may pass before it is read, so 4 is accepted
        // too.
        assertTrue(text(R.id.tv_daojishi) in listOf("5", "4"))
        assertEquals(View.GONE, card(R.id.mcv_app_deny).visibility)
        // global white app
        lockVm.createWhiteApp(WhiteApp(pkg = "com.white.app"))
        foreground("com.white.app", "com.white.app.Main")
        // An app in the global white list hides the window.
        waitFor("white app through") { !lockWindow.isShowing }
        // system white app
        foreground("com.game.fun", "com.game.fun.Main")
        waitFor("denied again") { lockWindow.isShowing }
        // A package on the system white list hides it too, without any white-app entry of its own.
        foreground("com.huawei.hwid", "com.huawei.hwid.Any")
        waitFor("system white through") { !lockWindow.isShowing }
        // the overlay settings page is denied even when its package is a white app
        lockVm.createWhiteApp(WhiteApp(pkg = "com.android.settings"))
        foreground("com.android.settings", "com.android.settings.Settings\$AppDrawOverlaySettingsActivity")
        waitFor("black denied") { lockWindow.isShowing && text(R.id.tv_lock_app_lock_pkg) == "包名：com.android.settings" }
    }

    @Test
    fun receiversShowTheLockWindowWhileLocked() {
        startService()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Before any lock, a screen-on broadcast leaves the window hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(lockWindow.isShowing)
        lock()
        // A system-white app in front hides the window, so each broadcast below has to bring it
        // back.
        foreground("com.huawei.hwid", "com.huawei.hwid.Any")
        for (intent in listOf(Intent(Intent.ACTION_SCREEN_ON), Intent(Intent.ACTION_USER_PRESENT),
            Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))) {
            waitFor("hidden") { !lockWindow.isShowing }
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(intent.action, lockWindow.isShowing)
        }
        // The home-key broadcast also stamps lastClickHomeTime, within 5 s of now.
        assertTrue(System.currentTimeMillis() - CheckService.lastClickHomeTime < 5000)
    }

    @Test
    fun tappedTomatoLetsItsWhiteAppsThroughAndRestsAtItsEnd() {
        val main = openLockTabAndService()
        lockVm.createTomatoWithSub(TomatoWithSub(Tomato(name = "番茄B", length = 30), listOf(WhiteApp(pkg = "com.tomato.app"))))
        val tomatoes = sheet(main, R.id.cl_lock_tomato, "tomatoBottomSheetFragment")
        waitFor("tomato row") { rows(tomatoes).isNotEmpty() }
        rows(tomatoes)[0].performClick()
        waitFor("locked") { CheckService.runState == 0 && lockWindow.isShowing }
        // 30 × 60 000 = 1 800 000 ms between start and end.
        assertEquals(30 * 60_000L, service.runningLockHistory.run { endTime - startTime })
        foreground("com.tomato.app", "com.tomato.app.Main")
        waitFor("its white app through") { !lockWindow.isShowing }
        foreground("com.game.fun", "com.game.fun.Main")
        waitFor("another app denied") { lockWindow.isShowing && text(R.id.tv_lock_app_lock_pkg) == "包名：com.game.fun" }
        // Moving endTime into the past ends the lock. runState returns to 2, the rest window
        // appears, and no unfinished history remains.
        service.runningLockHistory.endTime = System.currentTimeMillis() - 1
        waitFor("ended") { CheckService.runState == 2 && service.restFloatWindow.isShowing }
        assertFalse(lockWindow.isShowing)
        waitFor("finished") { repo.unfinishedLockHistoryLiveData.value == null }
        service.restFloatWindow.view.findViewById<View>(R.id.btn_rest_close).performClick()
        assertFalse(service.restFloatWindow.isShowing)
    }

    @Test
    fun lockSettingsApplyToTheNextLockFromTheFastSheet() {
        openLockTabAndService()
        // Every media source reports a length of 3 600 000 ms, so the white-noise player has
        // something to play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        lockVm.createFast(Fast(length = 5))
        // Round one turns both switches on from their default off. Round two finds them on and
        // turns them off, so each lock follows the value just stored.
        for (on in listOf(true, false)) {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<View>(R.id.tv_lock_settings).performClick()
            val settings = Robolectric.buildActivity(LockSettingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            for (id in listOf(R.id.sw_setting_drop_down, R.id.sw_setting_white_noise)) {
                assertEquals(!on, settings.findViewById<Switch>(id).isChecked) // the stored value
                settings.findViewById<Switch>(id).performClick()
            }
            val fasts = sheet(main, R.id.cl_lock_fast, "fastBottomSheetFragment")
            waitFor("fast row") { rows(fasts).isNotEmpty() }
            rows(fasts)[0].performClick()
            waitFor("locked") { CheckService.runState == 0 && lockWindow.isShowing }
            // The drop-down window and the white-noise player follow the two switches. Once the
            // lock ends, both are gone and the player is null.
            assertEquals(on, service.denyDropFloatWindow.isShowing)
            assertEquals(on, lockWindow.player?.isPlaying == true)
            service.runningLockHistory.endTime = System.currentTimeMillis() - 1
            waitFor("ended") { CheckService.runState == 2 && !lockWindow.isShowing }
            assertFalse(service.denyDropFloatWindow.isShowing)
            assertNull(lockWindow.player)
        }
    }

    @Test
    fun scheduleStartingThisMinuteLocksToItsEndNextDay() {
        val zone = TimeZone.getDefault()
        try {
            val now = zoneAtMinute(1439) // 23:59:30
            openLockTabAndService()
            // Two schedules cross midnight. Only the one starting in the current minute, 1439,
            // locks, so just one history is stored.
            lockVm.createScheduleWithSub(ScheduleWithSub(Schedule(name = "另一个", startMinute = 1438, endMinute = 30), listOf()))
            lockVm.createScheduleWithSub(ScheduleWithSub(Schedule(name = "早睡", startMinute = 1439, endMinute = 30), listOf(WhiteApp(pkg = "com.sleep.app"))))
            waitFor("locked") { CheckService.runState == 0 && lockWindow.isShowing }
            assertEquals("早睡", service.runningLockHistory.notificationText)
            // From 23:59:30 to 00:30:00 the next day is 30 min 30 s, which is now + 1 800 000 + 30
            // 000.
            assertEquals(now + 30 * 60_000L + 30_000L, service.runningLockHistory.endTime)
            assertEquals(1, runBlocking { repo.queryLockHistories() }.size)
            foreground("com.sleep.app", "com.sleep.app.Main")
            waitFor("its white app through") { !lockWindow.isShowing }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun unpaidOrderShowsTheServersMessage() {
        startService()
        // With no paid order, the server's message shows as a toast and syncOnlineMax is 60.
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.contains("没有订单") == true }
        assertEquals(60, service.syncOnlineMax)
    }

    @Test
    fun paidOrderStartsTheCountdown() {
        // An order is made, and then StubServer's test endpoint for the user's latest payment is
        // called. After that, the service counts down with syncOnlineMax at 1 and second60Index
        // starting near 60.
        runBlocking { ApiClient.instance.getApi().makeAlipayOrderForceUnlock(1, 10) }
        StubServer.get("/test/pay_latest?userId=${user.userId}")
        startService()
        waitFor("countdown") { service.syncOnlineMax == 1 && service.second60Index in 55..60 }
        // a second order answer restarts the running countdown at 60
        service.second60Index = 30
        resetSecondIndex(service)
        assertTrue(service.second60Index >= 59)
    }

    @Test
    fun newMinuteRefreshesTheWidgets() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(DenyUninstallAppWidget3::class.java, R.layout.widget_word)
        // The word stored under this key is what the widget and the lock window's word view show.
        SPUtils.getInstance().put("qwdfdsfdfdfdf", "少玩手机多读书")
        startService()
        // a late first lock history check resets lastMinute to -1; the next tick sets it again
        waitFor("widget") { CheckService.lastMinute >= 0 && manager.getViewFor(id).findViewById<TextView>(R.id.tv_widget_word).text == "少玩手机多读书" }
        assertEquals("少玩手机多读书", text(R.id.tv_lock_word))
    }

    @Test
    fun homeDelayNoticeCountsDownFromFive() {
        startService()
        // 2 300 ms after the home click the notice shows 3, and 4 999 ms after it shows 1. The
        // deny card stays hidden meanwhile.
        CheckService.lastClickHomeTime = 10_000
        UpdateDelayNotify(service.lockTicker, 12_300).run()
        assertEquals("3", text(R.id.tv_daojishi))
        assertEquals(View.VISIBLE, card(R.id.mcv_app_notify).visibility)
        assertEquals(View.GONE, card(R.id.mcv_app_deny).visibility)
        UpdateDelayNotify(service.lockTicker, 14_999).run()
        assertEquals("1", text(R.id.tv_daojishi))
    }

    @Test
    fun systemWhiteAndBlackLists(): Unit = runBlocking {
        // The deskclock package passes only with its alarms activity, and the app's own package
        // only with PwdForceUnlockActivity. The third package passes with any class name, even an
        // empty one.
        assertTrue(isSystemWhiteApp(WhitePkgInfo("com.android.deskclock", "com.android.deskclock.AlarmsMainActivity")))
        assertTrue(isSystemWhiteApp(WhitePkgInfo(app.packageName, "com.velnetec.buwanshouji.mvvm.view.PwdForceUnlockActivity")))
        assertTrue(isSystemWhiteApp(WhitePkgInfo("com.huawei.hwid", "com.huawei.hwid.Any")))
        assertTrue(isSystemWhiteApp(WhitePkgInfo("com.huawei.hwid", "")))
        assertFalse(isSystemWhiteApp(WhitePkgInfo("com.game.fun", "com.game.fun.Main")))
        assertFalse(isSystemWhiteApp(WhitePkgInfo("com.android.deskclock", "")))
        assertFalse(isSystemWhiteApp(WhitePkgInfo(app.packageName, "com.velnetec.buwanshouji.mvvm.view.MainActivity")))
        // A black-list match needs both the settings package and its overlay activity. Either one
        // alone, or an empty half, does not match.
        val overlay = "com.android.settings.Settings\$AppDrawOverlaySettingsActivity"
        assertTrue(isSystemBlackApp(WhitePkgInfo("com.android.settings", overlay)))
        assertFalse(isSystemBlackApp(WhitePkgInfo("com.android.settings", "com.android.settings.Settings")))
        assertFalse(isSystemBlackApp(WhitePkgInfo("", overlay)))
        assertFalse(isSystemBlackApp(WhitePkgInfo("com.android.settings", "")))
    }
}
