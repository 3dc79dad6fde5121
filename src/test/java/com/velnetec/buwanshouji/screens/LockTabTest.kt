/*
 * Robolectric tests of the lock tab inside MainActivity, driven by taps on its views against
 * StubServer through the helpers in Screens.kt. Most tests start from openLockTab, so the word of
 * the day has already loaded before anything is checked. Results are read from view text and
 * visibility, from the latest toast, and from the queue of started activities, which started()
 * drains one intent at a time. CheckService.runState, the granted permissions and the default time
 * zone are global; tests set them as needed and restore the time zone.
 */
package com.velnetec.buwanshouji.screens

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.*
import android.view.*
import android.widget.*
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.gridlayout.widget.GridLayout
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.model.db.*
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.mvvm.view.*
import com.velnetec.buwanshouji.mvvm.view.tab1lock.ShareWordActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.punch_card.PunchCardActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.setting.LockSettingActivity
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VIP2Activity
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.MessageDialog
import com.velnetec.buwanshouji.mvvm.view.widget.DenyUninstallAppWidget
import com.velnetec.buwanshouji.service.CheckService
import java.util.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LockTabTest {
    /**
     * A getter, so each use asks LockRepository for its instance for the current application.
     */
    private val repo get() = LockRepository.getInstance(app)

    @Test
    fun wordOfTheDayLikeShareAndWidget() {
        val (c, lock) = openLockTab()
        val a = c.get()
        // The widget is created only after the word has arrived, and its text view must already
        // match the tab's word.
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DenyUninstallAppWidget::class.java, R.layout.widget_word)
        assertEquals("已加入1天", a.text(R.id.tv_lock_card1_title))
        assertTrue(a.text(R.id.tv_lock_how_many).endsWith("人锁机中"))
        assertTrue(a.text(R.id.tv_lock_words_author).startsWith("——"))
        val word = a.text(R.id.tv_lock_words)
        assertEquals(word, shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<TextView>(R.id.tv_widget_word).text)
        // Two taps on the like button form a round trip: the first raises the count by one, and
        // the second brings it back to the starting value, each with its own toast.
        val star = a.text(R.id.tv_lock_like_count).toInt()
        a.tap(R.id.iv_lock_like)
        waitFor("liked") { toast() == "已点赞" }
        assertEquals("${star + 1}", a.text(R.id.tv_lock_like_count))
        a.tap(R.id.iv_lock_like)
        waitFor("unliked") { toast() == "已取消点赞" }
        assertEquals("$star", a.text(R.id.tv_lock_like_count))
        val share = a.text(R.id.tv_lock_share_count).toInt()
        // Sharing opens ShareWordActivity at once, but the share count rises by one only when the
        // update arrives, so it is polled.
        a.tap(R.id.iv_lock_share)
        assertEquals(ShareWordActivity::class.java.name, startedClass())
        waitFor("shared") { a.text(R.id.tv_lock_share_count) == "${share + 1}" }
        // readLaunchMsg is a suspend call run directly. Id 1 gives no missing-message toast, while
        // 999 does.
        runBlocking { lock.readLaunchMsg(1) }
        assertTrue(toast() != "消息不存在")
        runBlocking { lock.readLaunchMsg(999) }
        assertEquals("消息不存在", toast())
    }

    @Test
    fun lostLoginOpensLoginScreen() {
        fresh()
        // The two keys that a successful login fills in (see phoneAndCodeLogin) are set by hand,
        // with a token StubServer does not know.
        sp.put("jlkjlijidsajlkjds", 5)
        sp.put("jmhkjhkvmvgbdhtfj", "no-such-token")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("login screen") { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, startedClass())
        // After the token fails, the integer key is gone, so getInt falls back to -1.
        assertEquals(-1, sp.getInt("jlkjlijidsajlkjds", -1))
    }

    @Test
    fun punchCardByTimeOfDay() {
        val (c, _) = openLockTab()
        val zone = TimeZone.getDefault()
        try {
            val (night, morning, normal) = listOf(R.drawable.ic_punch_card_night, R.drawable.ic_punch_card_morning, R.drawable.ic_punch_card_normal)
            // Each pair is a minute of the day and its expected image, chosen at the edges: 0–239
            // is night, 240–600 is morning, 601–1200 is normal, and 1201 is night again.
            // zoneAtMinute puts the clock at second 30, so minute 600 means 10:00:30 and still
            // counts as morning.
            for ((minute, image) in listOf(0 to night, 239 to night, 240 to morning, 600 to morning, 601 to normal,
                    1200 to normal, 1201 to night)) {
                zoneAtMinute(minute)
                // A pause and resume after each zone change makes the tab choose its image again.
                c.pause().resume()
                val drawable = c.get().v<ImageView>(R.id.iv_punch_card).drawable
                assertEquals("minute $minute", image, shadowOf(drawable).createdFromResId)
            }
        } finally {
            // Restored in finally because the default zone is process-wide.
            TimeZone.setDefault(zone)
        }
        c.get().tap(R.id.iv_punch_card)
        assertEquals(PunchCardActivity::class.java.name, startedClass())
    }

    @Test
    fun cardsOpenTheirScreens() {
        val (c, _) = openLockTab()
        val a = c.get()
        val cards = listOf(R.id.cl_lock_fast to "fastBottomSheetFragment", R.id.cl_lock_tomato to "tomatoBottomSheetFragment",
            R.id.cl_lock_schedule to "scheduleBottomSheetFragment", R.id.cl_lock_white to "whiteBottomSheetFragment")
        // runState 0 is the value that lock() in CheckServiceTest waits for. In that state every
        // card and both links only toast; they open no screen and no sheet.
        CheckService.runState = 0
        for (id in cards.map { it.first } + R.id.tv_check_permission + R.id.tv_lock_settings) {
            a.tap(id)
            idle()
            assertEquals("锁机中…", toast())
            assertNull(started())
            assertTrue(cards.all { a.supportFragmentManager.findFragmentByTag(it.second) == null })
        }
        // With runState at 2 and no permissions granted, each of the first three cards sends the
        // user to PermissionActivity.
        CheckService.runState = 2
        for ((id, _) in cards.take(3)) {
            a.tap(id)
            assertEquals(PermissionActivity::class.java.name, startedClass())
        }
        // After grantPermissions each card shows its bottom sheet under its tag. Each sheet is
        // dismissed before the next tap, so only one is open at a time.
        grantPermissions()
        for ((id, tag) in cards) {
            a.tap(id)
            idle()
            (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dismiss()
            idle()
        }
        a.tap(R.id.tv_check_permission)
        assertEquals(PermissionActivity::class.java.name, startedClass())
        a.tap(R.id.tv_lock_settings)
        assertEquals(LockSettingActivity::class.java.name, startedClass())
        a.tap(R.id.cl_vip_lock)
        // The VIP card names its origin in the fromWhere extra.
        val vip = started()!!
        assertEquals(VIP2Activity::class.java.name, vip.component!!.className)
        assertEquals("LockFragmentCard", vip.getStringExtra("fromWhere"))
    }

    @Test
    fun openActionsPanelAndDialogs() {
        val (c, lock) = openLockTab()
        val a = c.get()
        fun resume() = c.pause().resume().also { idle() }
        fun dialog() = lock.childFragmentManager.findFragmentByTag("MessageDialog") as MessageDialog?
        fun press(button: Int, title: String) {
            waitFor(title) { dialog()?.view != null }
            val view = dialog()!!.requireView()
            assertEquals(title, view.findViewById<TextView>(R.id.tv_message_title).text)
            view.findViewById<View>(button).performClick()
            idle()
            assertNull(dialog())
        }
        waitFor("VIP panel") { a.v<View>(R.id.cl_vip_lock).visibility == View.VISIBLE }
        // Storing 1 under this key hides the VIP panel at the next resume.
        sp.put("jmhkjhktygjhjkhj", 1)
        resume()
        waitFor("no VIP panel") { a.v<View>(R.id.cl_vip_lock).visibility == View.GONE }
        // penaltyUnlocked true together with notifyStar 0 makes two dialogs due on the same
        // resume.
        sp.put("penaltyUnlocked", true)
        sp.put("notifyStar", 0L)
        resume()
        press(R.id.btn_message_positive, "温馨提示") // one dialog only: the rating waits
        // The positive button clears penaltyUnlocked and opens a screen whose fromWhere names this
        // path.
        assertFalse(sp.getBoolean("penaltyUnlocked"))
        assertEquals("LockFragment罚金解锁后提示升级SVIP", started()!!.getStringExtra("fromWhere"))
        resume()
        // The positive button here sets feedbackOrStar and opens an ACTION_VIEW intent. The
        // dismiss button below sets the flag too, so either answer stops this dialog from coming
        // back.
        press(R.id.btn_message_positive, "来自开发者的问候")
        assertTrue(sp.getBoolean("feedbackOrStar"))
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        sp.put("feedbackOrStar", false)
        resume()
        press(R.id.btn_message_dismiss, "来自开发者的问候")
        assertTrue(sp.getBoolean("feedbackOrStar"))
        sp.put("penaltyUnlocked", true)
        resume()
        // The negative button of the penalty dialog opens nothing.
        press(R.id.btn_message_negative, "温馨提示")
        assertNull(started())
        // With this key false, resuming shows a dialog and sets the key back to true.
        sp.put("sjkjkjekljkrjkfd", false)
        resume()
        waitFor("penalty choice") { sp.getBoolean("sjkjkjekljkrjkfd") }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun sheetsListAndStartLocks() {
        val (c, _) = openLockTab()
        val a = c.get()
        grantPermissions()
        runBlocking {
            repo.insertTomato(Tomato(name = "番茄A", tomatoIndexId = "tA"))
            repo.insertSchedule(Schedule(name = "晚自习", startMinute = 19 * 60, endMinute = 21 * 60 + 30, scheduleIndexId = "sA"))
        }
        // Rows are matched by exact text. A tomato given only a name shows 25 minutes of focus and
        // 5 of rest. The schedule's minutes 1140 and 1290 print as 19:00-21:30.
        val tomatoes = sheet(a, R.id.cl_lock_tomato, "tomatoBottomSheetFragment")
        waitFor("tomato row") { row(tomatoes, "番茄A 专注25分钟 休息5分钟") != null }
        tomatoes.dismiss()
        val schedules = sheet(a, R.id.cl_lock_schedule, "scheduleBottomSheetFragment")
        waitFor("schedule row") { row(schedules, "晚自习 19:00-21:30") != null }
        schedules.dismiss()
        val fasts = sheet(a, R.id.cl_lock_fast, "fastBottomSheetFragment")
        // Adding 7 makes a row. Tapping it starts a lock whose history carries the row text and
        // spans 7 × 60 000 = 420 000 ms.
        fasts.requireView().findViewById<EditText>(R.id.et_sheet_minutes).setText("7")
        fasts.requireView().findViewById<View>(R.id.btn_sheet_add).performClick()
        waitFor("fast row") { row(fasts, "锁机7分钟") != null }
        row(fasts, "锁机7分钟")!!.performClick()
        waitFor("lock started") { runBlocking { repo.queryLockHistories() }.firstOrNull()?.notificationText == "锁机7分钟" }
        val lock = runBlocking { repo.queryLockHistories() }.first()
        assertEquals(7 * 60_000L, lock.endTime - lock.startTime)
        // Once the history is saved as finished, the fast sheet is no longer in the fragment
        // manager.
        runBlocking { repo.saveLockHistory(lock.apply { finished = true }) }
        idle()
        assertNull(a.supportFragmentManager.findFragmentByTag("fastBottomSheetFragment"))
    }

    @Test
    fun whiteAppsGridSevenARowPadded() {
        val pm = shadowOf(app.packageManager)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Eight launcher activities are registered before the tab opens, so the white-app sheet
        // lists them.
        val names = (0..7).map { "白名单应用$it" }
        names.forEachIndexed { i, name ->
            pm.addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = name
                activityInfo = ActivityInfo().apply { packageName = "test.white$i"; this.name = "test.white$i.Main" }
            })
        }
        val (c, _) = openLockTab()
        val a = c.get()
        val grid = a.v<GridLayout>(R.id.gl_lock_white)
        fun icons() = grid.children.count { it.findViewById<ImageView>(R.id.iv_app_icon).drawable != null }
        val white = sheet(a, R.id.cl_lock_white, "whiteBottomSheetFragment")
        waitFor("apps listed") { names.all { row(white, it) != null } }
        // base counts the icons already shown, so the expected numbers hold whatever else is
        // white-listed.
        val base = icons()
        for (i in 0..15) { // adds the eight apps, then removes them
            row(white, names[i % 8])!!.performClick()
            // Taps 0–7 each add one app; at i = 2 there are base + 3 icons. Taps 8–15 remove them
            // again: i = 8 leaves base + 7 and i = 15 leaves base.
            waitFor("white app $i") { icons() == if (i < 8) base + i + 1 else base + 15 - i }
            if (i == 2) assertEquals(maxOf(7, base + 3), grid.childCount) // padded to a full row
            if (i == 2) assertTrue((row(white, names[0]) as CheckBox).isChecked)
            if (i == 7) assertEquals(base + 8, grid.childCount) // later rows are not padded
        }
        // With no other white apps the empty notice shows, and the grid keeps seven cells even
        // with every app removed.
        if (base == 0) {
            assertEquals(View.VISIBLE, a.v<View>(R.id.tv_white_empty_notice).visibility)
            assertEquals(7, grid.childCount)
        }
    }
}
