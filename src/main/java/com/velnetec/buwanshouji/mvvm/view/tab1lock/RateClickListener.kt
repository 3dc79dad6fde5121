/*
 * Positive-click listener that stores the feedbackOrStar flag, then opens this app's market page
 * using its package name and a web address built from that name.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.PositiveClickListener
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.MessageDialog
import com.velnetec.buwanshouji.utils.openFromMarket

/**
 * 处理五星好评
 */
class RateClickListener(private val dialog: MessageDialog) : PositiveClickListener {
    /**
     * The dialog's context must be a BaseActivity, otherwise the cast below throws
     * ClassCastException.
     */
    override fun onclick() {
        SPUtils.getInstance().put("feedbackOrStar", true)
        (dialog.requireContext() as BaseActivity).openFromMarket(
            AppUtils.getAppPackageName(),
            "http://a.app.qq.com/o/simple.jsp?pkgname=" + AppUtils.getAppPackageName()
        )
    }
}
