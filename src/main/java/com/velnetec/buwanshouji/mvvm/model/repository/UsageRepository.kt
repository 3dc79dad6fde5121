/*
 * Turns per-app usage records from UsageUtil.getPeriodTimeList into rankings, daily totals and
 * day-versus-week comparisons. getAppAnalyze and getTodayRankList both go through
 * getPeriodAppUsageTimeRank, which drops the launcher and com.android.systemui and then sorts. The
 * total-length methods sum usageTime over a window and return it divided by 1000. Time windows
 * come from Calendar in the default time zone, and one shared instance is handed out by
 * getInstance.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import android.content.Context
import com.velnetec.buwanshouji.AppAnalyze
import com.velnetec.buwanshouji.AppTime
import com.velnetec.buwanshouji.MyApp
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.utils.UsageUtil
import java.util.Calendar
import java.util.Collections

/**
 * The constructor is private, so instances only come from getInstance in the companion object.
 */
class UsageRepository private constructor(private val appContext: Context) {
    private val TAG = "UsageRepository"

    //从AppTime list  中找到相同包名的AppTime对象，没有找到返回null
    private fun findSameApp(appTime: AppTime, appTimeList: List<AppTime>): AppTime? {
        // Linear scan that returns the first entry with the same package name, or null.
        // getAppAnalyze calls it once per app used today, so its cost grows with today's count
        // times the week's count.
        for (item in appTimeList) {
            if (item.packageName == appTime.packageName) {
                return item
            }
        }
        return null
    }

    //用于封装这一天和前一周的App使用时间对比对象AppAnalyze
    suspend fun getAppAnalyze(): MutableList<AppAnalyze> {
        val yesterdayCal: Calendar = Calendar.getInstance()
        // This "today" window is a rolling 24 hours ending now, not midnight to now: run at 15:00,
        // it starts at 15:00 the previous day.
        yesterdayCal.add(Calendar.DAY_OF_MONTH, -1)
        val todayBeginTime = yesterdayCal.getTimeInMillis()
        val todayEndTime = System.currentTimeMillis()
        // With minDay at 1, each division by minDay leaves today's usage unchanged.
        val minDay = 1
        //每日使用时长
        val today = getPeriodAppUsageTimeRank(todayBeginTime, todayEndTime)
        //一周前
        yesterdayCal.add(Calendar.DAY_OF_MONTH, (7 - minDay) * -1)
        // After going back a further 6 days, the window starts 7 days before now, so dividing the
        // week total by 7 gives a daily average.
        val weekBeginTime = yesterdayCal.getTimeInMillis()
        val weekEndTime = todayEndTime
        //每周使用时长
        val week = getPeriodAppUsageTimeRank(weekBeginTime, weekEndTime)
        val result = ArrayList<AppAnalyze>()
        for (todayApp in today) {
            //如果在周排行里找到
            val weekApp = findSameApp(todayApp, week)
            // Apps used today that are missing from the week ranking produce no AppAnalyze entry.
            if (weekApp != null) {
                var percent: Long = 0
                //如果这一天超出周平均就为true，否则为false
                val positive = weekApp.usageTime / 7 < todayApp.usageTime / minDay
                if (positive) {//如果真
                    //差值
                    percent =
                        todayApp.usageTime / minDay - weekApp.usageTime / 7
                } else {
                    percent =
                        weekApp.usageTime / 7 - todayApp.usageTime / minDay
                }
                // Argument order is weekly average, today's usage, name, icon, package, positive
                // flag, difference.
                val appAnalyze = AppAnalyze(
                    weekApp.usageTime / 7,
                    todayApp.usageTime / minDay,
                    todayApp.name,
                    todayApp.icon,
                    todayApp.packageName,
                    positive,
                    percent
                )
                result.add(appAnalyze)
            }
        }
        // The final order is whatever AppAnalyzeComparator defines.
        Collections.sort(result, AppAnalyzeComparator())
        return result
    }

    private suspend fun getPeriodAppUsageTimeRank(startTime: Long, endTime: Long): MutableList<AppTime> {
        val list: List<AppTime> = getPeriodUsageList(startTime, endTime)
        var newList = ArrayList<AppTime>()
        // Here the launcher is looked up with MyApp.getContext() rather than appContext.
        var launchPkg = UsageUtil.getLauncherPackageName(MyApp.getContext())
        for (appTime in list) {
            //不添加桌面，和快速设置
            if (appTime.packageName == launchPkg || appTime.packageName == "com.android.systemui") {
            } else {
                newList.add(appTime)
            }
        }
        // AppUsageComparator sets the ranking order of the filtered list.
        Collections.sort(newList, AppUsageComparator())
        return newList
    }

    suspend fun getPeriodUsageList(startTime: Long, endTime: Long): List<AppTime> {
        return UsageUtil.getPeriodTimeList(appContext, startTime, endTime);
    }


    // 应用使用排行，这里只返回，今日排行
    suspend fun getTodayRankList(): MutableList<AppTime> {

        // Truncating the calendar to 00:00:00.000 gives midnight today, so this ranking covers
        // midnight to now.
        val cal: Calendar = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val todayBeginTime = cal.getTimeInMillis()
        val todayEndTime = System.currentTimeMillis()
        return getPeriodAppUsageTimeRank(todayBeginTime, todayEndTime)
    }

    //获取当天使用时长,从这一天的0:00，到现在的时间戳
    suspend fun getTodayUsageLength(): Long {
        //首先获取当前时间戳
        val todayEndTime = System.currentTimeMillis()
        val cal: Calendar = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        //开始的凌晨时间戳
        val todayBeginTime: Long = cal.getTimeInMillis()
        //获取手机使用时间列表
        val usageLists: List<AppTime> =
            UsageUtil.getPeriodTimeList(appContext, todayBeginTime, todayEndTime);
        //获取总时长
        var sum: Long = 0
        val launcherPkgName = UsageUtil.getLauncherPackageName(appContext)
        // Launcher and system UI time are left out of the total. The division by 1000 at the end
        // truncates.
        for (appTime in usageLists) {
            //去掉 桌面和快速设置
            if (appTime.packageName == launcherPkgName || appTime.packageName == "com.android.systemui") {
            } else {
                sum += appTime.usageTime
            }
        }
        return sum / 1000
    }

    //获取某个应用今日使用时长
    suspend fun getTodayUsageLength(
        pkg: String,
        startTime: Long,
        endTime: Long
    ): Long {
        //首先获取当天凌晨的时间戳
        val cal: Calendar = Calendar.getInstance()
        // Here startTime and endTime are second offsets from today's midnight: startTime 3600 with
        // endTime 7200 queries 01:00 to 02:00.
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        //开始的凌晨时间戳
        val todayBeginTime: Long = cal.getTimeInMillis()
        var endTimeStamp = todayBeginTime

        //每日0点，开始，开始转的起点时间戳
        val startTimeStamp: Long = todayBeginTime + (startTime) * 1000;
        //每日0点的结束点
        endTimeStamp += endTime * 1000
        //获取手机使用时间列表
        val usageLists: List<AppTime> = UsageUtil.getPeriodTimeList(
            appContext,
            startTimeStamp, endTimeStamp
        );
        //获取某个应用今日时长
        var sum: Long = 0
        // The first entry matching pkg supplies the value and the loop stops, so later entries for
        // the same package are not added. An absent package yields 0.
        for (appTime in usageLists) {
            if (appTime.packageName == pkg) {
                sum = appTime.usageTime
                break
            }
        }
        return sum / 1000
    }


    //获取某个应用在给定时间段内的使用时长
    suspend fun getTodayUsageLengthFromTrueTime(
        pkg: String,
        startTime: Long,
        endTime: Long
    ): Long {
        //获取手机使用时间列表
        val usageLists: List<AppTime> =
            UsageUtil.getPeriodTimeList(
                appContext,
                startTime, endTime
            );
        //获取某个应用今日时长
        var sum: Long = 0
        // Unlike the offset-based overload, startTime and endTime are passed straight through as
        // absolute timestamps.
        for (appTime in usageLists) {
            if (appTime.packageName == pkg) {
                sum = appTime.usageTime
                break
            }
        }
        return sum / 1000
    }

    //获取当天使用时长,从这一天的0:00，到现在的时间戳,剔除白名单应用后的结果
    suspend fun getTodayUsageLengthWithoutWhite(whiteList: List<WhiteApp>): Long {
        //首先获取当前时间戳
        val todayEndTime = System.currentTimeMillis()
        val cal: Calendar = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        //开始的凌晨时间戳
        val todayBeginTime: Long = cal.getTimeInMillis()
        //获取手机使用时间列表
        val usageLists: List<AppTime> =
            UsageUtil.getPeriodTimeList(appContext, todayBeginTime, todayEndTime);
        //获取总时长
        var sum: Long = 0
        // Unlike getTodayUsageLength, only the launcher and whitelisted packages are excluded
        // here. com.android.systemui time is counted.
        val launcherPkgName = UsageUtil.getLauncherPackageName(appContext)
        for (appTime in usageLists) {
            //去掉桌面
            if (appTime.packageName == launcherPkgName) {
                continue
            } else {
                var flag = true//表示不在白名单
                // Each usage entry scans the whole whitelist, and a match stops its time from
                // being added.
                for (whiteApp in whiteList) {
                    if (whiteApp.pkg == appTime.packageName) {
                        flag = false
                        break
                    }
                }
                if (flag) {
                    sum += appTime.usageTime
                }
            }
        }
        return sum / 1000
    }

    companion object {
        @Volatile
        private var instance: UsageRepository? = null

        fun getInstance(appContext: Context): UsageRepository {
            // Double-checked locking on the @Volatile field creates at most one instance. The
            // context from the first call is kept, and contexts passed later are ignored.
            return instance ?: synchronized(this) {
                instance ?: UsageRepository(appContext).apply {
                    instance = this
                }
            }
        }
    }
}
