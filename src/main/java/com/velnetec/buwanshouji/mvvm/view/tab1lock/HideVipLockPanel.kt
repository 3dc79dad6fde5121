/*
 * Collapses the LockFragment's VIP lock container with GONE, so it stops taking layout space.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.velnetec.buwanshouji.R

fun LockFragment.hideVipLockPanel() {
    rootView.findViewById<ConstraintLayout>(R.id.cl_vip_lock).apply {
        visibility = View.GONE
    }
}
