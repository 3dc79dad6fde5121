/*
 * A test normally starts with fresh or openLockTab. It then drives views with tap and lets queued
 * main-thread work run through idle or waitFor. Finally it reads results through started, toast
 * and text. Every start-up path goes through fresh, so stored settings, CheckService.runState and
 * StubServer are reset before any activity is built.
 */
package com.velnetec.buwanshouji.screens

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.*
import android.widget.*
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.StubServer
import com.velnetec.buwanshouji.mvvm.view.MainActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.LockFragment
import com.velnetec.buwanshouji.service.CheckService
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.util.SimpleTimeZone
import java.util.TimeZone

// Shared steps of the screens tests.
val app get() = RuntimeEnvironment.getApplication()
val sp: SPUtils get() = SPUtils.getInstance()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Polls cond, running queued main-looper work and sleeping 20 ms between tries. It fails with an
 * IllegalStateException after 20 s of wall-clock time.
 */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle()
        Thread.sleep(20)
    }
}

/**
 * nextStartedActivity removes the intent it returns. Each started activity is therefore read once,
 * and null means none was started since the last read.
 */
fun started(): Intent? = shadowOf(app).nextStartedActivity

fun startedClass(): String? = started()?.component?.className

/**
 * Returns empty when no toast was shown. A toast built on a custom view has no plain text, so its
 * message TextView is read instead.
 */
fun toast(): String {
    val t = ShadowToast.getLatestToast() ?: return ""
    val text = ShadowToast.getTextOfLatestToast()
    return if (!text.isNullOrEmpty()) text else t.view?.findViewById<TextView>(android.R.id.message)?.text.toString()
}

fun <T : View> Activity.v(id: Int): T = findViewById(id)

fun Activity.tap(id: Int) = v<View>(id).performClick()

fun Activity.text(id: Int) = v<TextView>(id).text.toString()

/** Sets a default time zone in which it is now second 30 of [minute] of the day; answers that now. */
fun zoneAtMinute(minute: Int): Long {
    val now = System.currentTimeMillis()
    // The offset makes local time land on the target. For minute 600 at 01:00 UTC (now % day = 3
    // 600 000), it is 36 030 000 − 3 600 000 = 32 430 000 ms. For minute 0, −3 570 000 mods to 82
    // 830 000, which is above 12 h, so the next line turns it back to −3 570 000.
    var offset = ((minute * 60 + 30) * 1000L - now % 86_400_000L).mod(86_400_000L)
    if (offset > 43_200_000L) offset -= 86_400_000L
    TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "T"))
    return now
}

fun sheet(c: MainActivity, card: Int, tag: String): DialogFragment {
    c.tap(card)
    idle()
    // idle lets the sheet's fragment transaction run. The cast throws when no sheet with that tag
    // appeared.
    return c.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
}

/**
 * Every child of the sheet's list is taken to be a TextView row.
 */
fun rows(sheet: DialogFragment) =
    sheet.requireView().findViewById<LinearLayout>(R.id.ll_sheet_list).children.map { it as TextView }.toList()

fun row(sheet: DialogFragment, text: String): TextView? = rows(sheet).find { it.text == text }

/** A clean start: no stored settings, no lock running, the stub server up. */
fun fresh() {
    sp.clear()
    CheckService.runState = 2
    StubServer.start()
}

fun grantPermissions() {
    val appOps = app.getSystemService(AppOpsManager::class.java)
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    ShadowSettings.setCanDrawOverlays(true)
}

/** Logs a user in and opens the lock tab once its word of the day has arrived. */
fun openLockTab(): Pair<ActivityController<MainActivity>, LockFragment> {
    fresh()
    StubServer.login()
    sp.put("sjkjkjekljkrjkfd", true) // the penalty choice was made
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor("word of the day") { c.get().text(R.id.tv_lock_words).isNotEmpty() }
    // The controller is returned too, so tests can pause and resume the activity.
    return c to c.get().supportFragmentManager.findFragmentByTag("lock") as LockFragment
}
