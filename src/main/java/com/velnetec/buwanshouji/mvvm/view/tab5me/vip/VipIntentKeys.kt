package com.velnetec.buwanshouji.mvvm.view.tab5me.vip

/**
 * The one intent extra that tells VIP2Activity where it was opened from, under the two names its
 * callers use.
 */
object VipIntentKeys {
    private const val FROM_WHERE = "fromWhere"

    fun source(): String = FROM_WHERE

    fun getFromExtraKey(): String = FROM_WHERE
}
