/*
 * checkOpenAction calls this after reading and clearing penaltyUnlocked, so the offer follows a
 * paid force unlock once.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import com.velnetec.buwanshouji.mvvm.view.custom.dialog.MessageDialog

/**
 * Builds and shows a non-cancelable upgrade prompt, then returns the dialog already on screen.
 */
fun LockFragment.showUnlockedDialog(): MessageDialog {
    val upgrade = MessageDialog(this)
    upgrade.setTitleText("温馨提示")
    upgrade.setMessageText(
        "您刚刚使用了罚金解锁，为降低您的损失，已缴纳的罚金在24小时以内可用于升级永久版VIP，如有需要，可前往升级。"
    )
    upgrade.setDialogCancelable(false)
    //处理升级点击事件
    upgrade.setPositiveButton("去升级", UpgradeClickListener(upgrade))
    //处理取消事件
    upgrade.setNegativeButton("再等等", LaterClickListener())
    // No dismiss listener is set, so only the two buttons set above are visible.
    upgrade.showDialog()
    return upgrade
}
