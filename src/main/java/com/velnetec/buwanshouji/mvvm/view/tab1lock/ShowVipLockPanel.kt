/*
 * Shows the VIP lock panel, then fills its second gift slot from two stored preference strings or
 * shows iv_zuanshi instead.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.velnetec.buwanshouji.R

fun LockFragment.showVipLockPanel() {
    rootView.findViewById<ConstraintLayout>(R.id.cl_vip_lock).apply {
        visibility = View.VISIBLE
    }
    // A missing key returns the default empty string, so an unset URL takes the empty branch.
    val url = SPUtils.getInstance().getString("jhjehjkwhjkhjkehwjk", "")
    if (url.isEmpty()) {
        rootView.findViewById<ImageView>(R.id.iv_vip_item_gift_img2).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.tv_vip_item_gift_text2).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.iv_zuanshi).visibility = View.VISIBLE
    } else {
        // The two branches toggle the same three views in opposite ways, so exactly one of gift
        // slot or iv_zuanshi is visible.
        rootView.findViewById<ImageView>(R.id.iv_vip_item_gift_img2).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.tv_vip_item_gift_text2).visibility = View.VISIBLE
        rootView.findViewById<ImageView>(R.id.iv_zuanshi).visibility = View.GONE
        Glide.with(requireActivity()).load(url)
            .into(rootView.findViewById<ImageView>(R.id.iv_vip_item_gift_img2))
        // The caption also defaults to empty, so a saved URL without a caption leaves the text
        // view blank.
        rootView.findViewById<TextView>(R.id.tv_vip_item_gift_text2).text =
            SPUtils.getInstance().getString("hljrkjwekljrkljkljrlw", "")
    }
}
