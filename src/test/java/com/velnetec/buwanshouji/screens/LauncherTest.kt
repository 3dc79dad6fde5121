/*
 * Robolectric tests of what MainActivity does at launch. With nothing stored it hands over to
 * LoginActivity and finishes. With a logged-in user it shows the lock tab, starts CheckService,
 * and finishes once a "closeMainActivity" event is posted on LiveEventBus.
 */
package com.velnetec.buwanshouji.screens

import com.jeremyliao.liveeventbus.LiveEventBus
import com.velnetec.buwanshouji.mvvm.view.*
import com.velnetec.buwanshouji.service.CheckService
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun loggedOutOpensLogin() {
        // Clears stored settings, so no login is present.
        fresh()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, startedClass())
        assertTrue(main.isFinishing)
    }

    @Test
    fun loggedInShowsLockTabAndStartsService() {
        val (c, lock) = openLockTab()
        assertTrue(lock.isResumed)
        assertEquals(CheckService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        LiveEventBus.get("closeMainActivity", String::class.java).post("")
        waitFor("finish on closeMainActivity") { c.get().isFinishing }
    }
}
