/*
 * Gives senders and the receiving activity one shared spelling of the origin extra's key.
 */
package com.velnetec.buwanshouji.mvvm.view.tab5me.vip

/** The one intent extra that tells VIP2Activity where it was opened from. */
object VipIntentKeys {
    private const val FROM_WHERE = "fromWhere"

    fun getFromExtraKey(): String = FROM_WHERE
}
