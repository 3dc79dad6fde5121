package com.velnetec.buwanshouji.data

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.velnetec.buwanshouji.mvvm.model.db.AppDatabase
import com.velnetec.buwanshouji.mvvm.model.repository.LockRepository
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

internal val app: Context get() = ApplicationProvider.getApplicationContext()

internal inline fun <reified T : ViewModel> viewModel(): T =
    ViewModelFactoryHolder.factory(app).create(T::class.java)

/**
 * The database and LockRepository are singletons that outlive a test, so each test empties the one
 * and drops the other: Robolectric empties the main looper after each test, which can drop a pending
 * postValue and leave the repository's LiveData unable to post again.
 */
internal fun clearDb() {
    runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
    LockRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

internal fun <T> q(block: suspend () -> T): T = runBlocking { block() }

/** Idles the main looper until every job the view model launched has finished. */
internal fun settle(vm: ViewModel) {
    val job = vm.viewModelScope.coroutineContext[Job]!!
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if (job.children.none()) return
        Thread.sleep(5)
    }
    throw AssertionError("view model work did not finish")
}

/** Observes [live] until its value satisfies [ok], and returns that value. */
internal fun <T> awaitLive(live: LiveData<T>, ok: (T?) -> Boolean = { it != null }): T? {
    val observer = Observer<T> {}
    live.observeForever(observer)
    try {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok(live.value)) return live.value
            Thread.sleep(5)
        }
    } finally {
        live.removeObserver(observer)
    }
    throw AssertionError("LiveData never reached the expected value: ${live.value}")
}
