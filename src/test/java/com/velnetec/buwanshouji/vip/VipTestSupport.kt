/*
 * Shared helpers for the VIP and force-unlock tests. waitUntil and settle pump Robolectric's main
 * looper with short sleeps so that IO and stub-server work can finish, install makes a package
 * visible to the PackageManager, and startLock and lockFinished write and read lock rows through
 * LockRepository.
 */
package com.velnetec.buwanshouji.vip

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (work on IO and on the stub server needs real time). */
fun waitUntil(done: () -> Boolean) {
    // It gives up after 30 s, and the final assertTrue then fails the test with "timed out".
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/** Lets the main looper and the server answer for a while without expecting a change. */
fun settle() {
    // 25 rounds of 20 ms give about half a second.
    repeat(25) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun install(pkg: String) {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })
}

private val repository get() = LockRepository.getInstance(ApplicationProvider.getApplicationContext())

/** Starts a lock of an hour; answers its start time, which names it. */
fun startLock(): Long = runBlocking {
    val now = System.currentTimeMillis()
    repository.insertLockHistory(LockHistory(startTime = now, endTime = now + 3_600_000))
    now
}

fun lockFinished(start: Long): Boolean = runBlocking {
    // first throws NoSuchElementException if no row has that start time.
    repository.queryLockHistories().first { it.startTime == start }.finished
}
