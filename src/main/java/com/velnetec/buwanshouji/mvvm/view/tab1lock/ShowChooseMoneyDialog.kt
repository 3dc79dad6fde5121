/*
 * Shows the penalty chooser from MyUtil and records that it was shown, so checkOpenAction stops
 * offering it.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.utils.MyUtil

fun LockFragment.showChooseMoneyDialog() {
    // A new TextView that is never attached is passed in; no reference to it is kept.
    MyUtil.forceShowChooseMoneyDialog(requireContext(), TextView(requireContext()))
    // Stored unconditionally after the show call, whatever the user then picks.
    SPUtils.getInstance().put("sjkjkjekljkrjkfd", true)
}
