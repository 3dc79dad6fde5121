/*
 * Sorts by today's time, largest first, since b is compared to a: 30 min before 10 min.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import com.velnetec.buwanshouji.AppAnalyze

/** Most used app today first, like the day's rank list. */
class AppAnalyzeComparator : Comparator<AppAnalyze> {
    override fun compare(a: AppAnalyze, b: AppAnalyze) = b.today.compareTo(a.today)
}
