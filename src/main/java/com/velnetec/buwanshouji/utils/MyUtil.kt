/*
 * Holds two helpers for screens. One checks that a package is installed and opens a download link
 * when it is not; the other lets the user choose a force-unlock penalty.
 */
package com.velnetec.buwanshouji.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils

object MyUtil {

    /**
     * True when [pkg] is installed; otherwise opens [downloadUrl] and answers false.
     */
    fun checkPackageInstalled(activity: Activity, pkg: String, downloadUrl: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a missing package; its return value
            // is not needed.
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
            false
        }
    }

    /**
     * Lets the user pick the force-unlock penalty; it is stored as "penaltyMoney" and written into
     * [textView].
     */
    fun forceShowChooseMoneyDialog(context: Context, textView: TextView) {
        val amounts = intArrayOf(5, 10, 20, 50)
        // The dialog cannot be cancelled, so it closes only when an amount is picked.
        AlertDialog.Builder(context)
            .setTitle("选择强制解锁罚金")
            .setCancelable(false)
            .setItems(amounts.map { "${it}元" }.toTypedArray()) { _, which ->
                SPUtils.getInstance().put("penaltyMoney", amounts[which])
                // which indexes the same array the labels came from, so picking the second item
                // stores and shows 10.
                textView.text = "${amounts[which]}元"
            }
            .show()
    }
}
