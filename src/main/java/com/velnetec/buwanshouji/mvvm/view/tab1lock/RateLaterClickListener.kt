/*
 * Dismiss listener for rating later; it sets the same feedbackOrStar flag that RateClickListener
 * sets.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.DismissClickListener

/**
 * 处理稍后评价
 */
class RateLaterClickListener : DismissClickListener {
    override fun onclick() {
        SPUtils.getInstance().put("feedbackOrStar", true)
    }
}
