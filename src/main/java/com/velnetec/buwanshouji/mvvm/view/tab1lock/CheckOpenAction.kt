/*
 * checkOpenAction switches to the main dispatcher to read preferences and touch the fragment,
 * since both panels and dialogs are views. clearLoginCache removes a fixed list of preference keys
 * in one pass.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import com.blankj.utilcode.util.SPUtils
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.MessageDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run on each resume of the lock tab: the VIP panel by the stored VIP state (0 = not VIP), then
 * at most one prompt, in this order: the upgrade offer after a paid force unlock (shown once),
 * the penalty choice (once), the rating request (once its time has passed and none was given).
 * Nothing shows while a prompt from an earlier resume is still open.
 */
suspend fun checkOpenAction(fragment: LockFragment) {
    val sp = SPUtils.getInstance()
    withContext(Dispatchers.Main) {
        // The fragment may have paused while the caller was suspended; in that case nothing is
        // shown.
        if (!fragment.isResumed) return@withContext
        if (sp.getInt("jmhkjhktygjhjkhj", 0) == 0) fragment.showVipLockPanel() else fragment.hideVipLockPanel()
        if (fragment.childFragmentManager.findFragmentByTag(MessageDialog.TAG) != null) return@withContext
        when {
            // when stops at the first true branch, so at most one prompt opens per call. The flag
            // is cleared before the dialog shows, so the offer appears once.
            sp.getBoolean("penaltyUnlocked", false) -> {
                sp.put("penaltyUnlocked", false)
                fragment.showUnlockedDialog()
            }
            // showChooseMoneyDialog sets this flag, so this branch runs only until the chooser has
            // been shown once.
            !sp.getBoolean("sjkjkjekljkrjkfd", false) -> fragment.showChooseMoneyDialog()
            // Long.MAX_VALUE as the default means the rating request never shows while notifyStar
            // is unstored.
            System.currentTimeMillis() >= sp.getLong("notifyStar", Long.MAX_VALUE) &&
                    !sp.getBoolean("feedbackOrStar", false) -> fragment.showRatingDialog()
        }
    }
}

/** Forgets the stored login (the keys LoginActivity stores), so the next start asks to log in. */
fun clearLoginCache() {
    listOf(
        "jlkjlijidsajlkjds", "gjhggkgggkjkjhkj", "jmhkjhkvmvgbdhtfj", "jmhkjhktygjhjkhj",
        "jmhhjhjhjkhjkhjkhjkhjkhj", "jsjskskdkdjeud", "jkjkljkljkljkjk2jkl2jklj2"
    ).forEach { SPUtils.getInstance().remove(it) }
}
