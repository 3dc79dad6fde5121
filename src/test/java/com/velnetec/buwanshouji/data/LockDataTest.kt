package com.velnetec.buwanshouji.data

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.mvvm.model.db.Fast
import com.velnetec.buwanshouji.mvvm.model.db.Schedule
import com.velnetec.buwanshouji.mvvm.model.db.ScheduleWithSub
import com.velnetec.buwanshouji.mvvm.model.db.Tomato
import com.velnetec.buwanshouji.mvvm.model.db.TomatoWithSub
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockDataTest {
    private lateinit var vm: LockViewModel

    @Before
    fun setUp() {
        clearDb()
        vm = viewModel()
    }

    @Test
    fun fastsTakeTrendsAndFollowSyncState() {
        vm.createFast(Fast(name = "a", length = 10)); settle(vm)
        vm.createFast(Fast(name = "b", length = 20)); settle(vm)
        val (a, b) = awaitLive(vm.fastsLiveData) { it?.map { f -> f.name } == listOf("a", "b") }!!
        assertEquals(listOf(0, 1), listOf(a.trend, b.trend))
        // never synced: saved as is; synced: marked changed with the version up
        a.name = "a2"; vm.updateFast(a)
        b.syncState = 2; vm.updateFast(b); settle(vm)
        val saved = q { vm.queryAllFasts() }.associateBy { it.name }
        assertEquals(0 to 0, saved.getValue("a2").let { it.syncState to it.version })
        assertEquals(1 to 1, saved.getValue("b").let { it.syncState to it.version })
        // delete: the unsynced one goes, the synced one stays marked -1
        vm.deleteFast(saved.getValue("a2")); vm.deleteFast(saved.getValue("b")); settle(vm)
        assertEquals(listOf("b" to 2), q { vm.queryFastsByState(-1) }.map { it.name to it.version })
        assertEquals(1, q { vm.queryAllFasts() }.size)
        awaitLive(vm.fastsLiveData) { it?.isEmpty() == true }
    }

    @Test
    fun schedulesAreCopiedUpdatedAndDeletedWithTheirWhiteApps() {
        val given = ScheduleWithSub(Schedule(name = "dt-s", scheduleIndexId = "old"), listOf(WhiteApp(pkg = "p1"), WhiteApp(pkg = "p2")))
        vm.createScheduleWithSub(given); settle(vm)
        vm.createScheduleWithSub(given); settle(vm)
        assertEquals("old", given.schedule.scheduleIndexId)
        val (first, second) = awaitLive(vm.schedulesLiveData) { it?.map { s -> s.schedule.name } == listOf("dt-s", "dt-s") }!!
        assertEquals(listOf(0, 1), listOf(first.schedule.trend, second.schedule.trend))
        val id = first.schedule.scheduleIndexId
        assertNotEquals(id, second.schedule.scheduleIndexId)
        assertEquals(listOf(0, 1), awaitLive(vm.getWhiteAppsByScheduleId(id))!!.map { it.trend })
        // a synced schedule is marked changed; its unsynced white apps are only saved
        first.schedule.syncState = 2
        vm.updateScheduleWithSub(first); settle(vm)
        val updated = q { vm.getScheduleWithSub(id) }!!
        assertEquals(1 to 1, updated.schedule.syncState to updated.schedule.version)
        assertEquals(listOf(0, 0), updated.whiteApps.map { it.syncState })
        // delete: the synced schedule and its synced white app are marked, the unsynced one goes
        updated.whiteApps[0].syncState = 2
        vm.deleteScheduleWithSub(updated); settle(vm)
        assertEquals(listOf(id), q { vm.querySchedulesByState(-1) }.map { it.scheduleIndexId })
        assertEquals(listOf(-1), q { vm.queryAllWhiteApps() }.filter { it.scheduleIndexId == id }.map { it.syncState })
        awaitLive(vm.schedulesLiveData) { it?.size == 1 }
    }

    @Test
    fun tomatoesAreCreatedFoundUpdatedAndDeleted() {
        vm.createTomatoWithSub(TomatoWithSub(Tomato(name = "dt-t"), listOf(WhiteApp(pkg = "p")))); settle(vm)
        val made = awaitLive(vm.tomatoesLiveData) { it?.map { t -> t.tomato.name } == listOf("dt-t") }!!.single()
        val byId = q { vm.getTomatoWithSub(made.tomato.id) }!!
        assertEquals(byId, q { vm.getTomatoWithSubByIndexId(made.tomato.tomatoIndexId) })
        assertEquals(listOf("p"), awaitLive(vm.getWhiteAppsByTomatoId(made.tomato.tomatoIndexId))!!.map { it.pkg })
        vm.updateTomato(byId.tomato.copy(length = 50)); settle(vm)
        assertEquals(listOf(50 to 0), q { vm.queryTomatoesByState(0) }.map { it.length to it.version })
        vm.deleteTomatoWithSub(byId); settle(vm)
        assertEquals(0, q { vm.queryAllTomatoes() }.size + q { vm.queryAllWhiteApps() }.size)
    }

    @Test
    fun globalWhiteAppsSkipDuplicatesAndFollowSyncState() {
        vm.createWhiteApp(WhiteApp(pkg = "a", mainActivity = "A", tomatoIndexId = "t")); settle(vm)
        vm.createWhiteApp(WhiteApp(pkg = "a", mainActivity = "A")); settle(vm)
        vm.createWhiteApp(WhiteApp(pkg = "b", mainActivity = "B")); settle(vm)
        val (a, b) = awaitLive(vm.globalWhiteAppsLiveData) { it?.map { w -> w.pkg } == listOf("a", "b") }!!
        assertEquals(listOf("a" to 0, "b" to 1), listOf(a.pkg to a.trend, b.pkg to b.trend))
        assertEquals("", a.tomatoIndexId)
        b.syncState = 2; vm.updateWhiteApp(b); settle(vm)
        vm.deleteGlobalWhiteApp(a); vm.deleteGlobalWhiteApp(b); settle(vm)
        assertEquals(listOf(-1 to 2), q { vm.queryAllWhiteApps() }.map { it.syncState to it.version })
        assertEquals(listOf("b"), q { vm.queryWhiteAppsByState(-1) }.map { it.pkg })
        assertEquals(0, q { vm.queryWhiteApps() }.size)
        awaitLive(vm.globalWhiteAppsLiveData) { it?.isEmpty() == true }
    }

    @Test
    fun lockHistoriesAndLockConfig() {
        vm.createLockHistory(LockHistory(startTime = 1, endTime = 2, notificationText = "dt-n")); settle(vm)
        val running = awaitLive(vm.unfinishedLockHistoryLiveData) { it?.notificationText == "dt-n" }!!
        vm.updateLockHistory(running.apply { finished = true }); settle(vm)
        assertNull(awaitLive(vm.unfinishedLockHistoryLiveData) { it == null })
        assertEquals(listOf(true), q { vm.queryLockHistories() }.map { it.finished })
        vm.deleteLockHistory(running); settle(vm)
        assertEquals(0, q { vm.queryLockHistories() }.size)

        SPUtils.getInstance().clear()
        val config = q { vm.loadLockConfig() }
        assertEquals(listOf(3L, 3L, 0L, 0L), listOf(config.lockStyle.toLong(), config.lockModel.toLong(), config.lockStartTime, config.lockEndTime))
    }

    @Test
    fun installedAppsAreTheLaunchableOnes() {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.a"; name = "com.a.Main" }
            nonLocalizedLabel = "Alpha"
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        assertEquals("Alpha", awaitLive(vm.allAppsInfo)!!.single { it.pkg == "com.a" }.name)
    }
}
