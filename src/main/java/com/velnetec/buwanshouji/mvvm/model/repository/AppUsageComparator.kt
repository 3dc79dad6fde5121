/*
 * Sorts by usageTime, largest first, because b is compared to a.
 */
package com.velnetec.buwanshouji.mvvm.model.repository

import com.velnetec.buwanshouji.AppTime

/** Most used app first. */
class AppUsageComparator : Comparator<AppTime> {
    override fun compare(a: AppTime, b: AppTime) = b.usageTime.compareTo(a.usageTime)
}
