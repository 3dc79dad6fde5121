/*
 * Positive-click listener that opens VIP2Activity from the dialog and tags the intent with a
 * source string under the key VipIntentKeys supplies.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.content.Intent
import com.velnetec.buwanshouji.PositiveClickListener
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.MessageDialog
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VIP2Activity
import com.velnetec.buwanshouji.mvvm.view.tab5me.vip.VipIntentKeys

/**
 * 处理升级点击事件
 */
class UpgradeClickListener(private val dialog: MessageDialog) : PositiveClickListener {
    override fun onclick() {
        val intent = Intent(dialog.requireContext(), VIP2Activity::class.java)
        intent.putExtra(
            VipIntentKeys.getFromExtraKey(),
            "LockFragment罚金解锁后提示升级SVIP"
        )
        // The extra is put before launching, so VIP2Activity receives it with the intent.
        dialog.startActivity(intent)
    }

}
