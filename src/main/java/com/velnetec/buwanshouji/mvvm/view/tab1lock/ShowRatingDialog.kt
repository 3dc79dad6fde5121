/*
 * Builds a MessageDialog on this LockFragment with a rating button and a dismiss button, shows it,
 * and returns the dialog already on screen.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.view.Gravity
import com.blankj.utilcode.util.AppUtils
import com.velnetec.buwanshouji.mvvm.view.custom.dialog.MessageDialog

/**
 * Not cancelable, so it closes only through its buttons. Rating and dismissing both set
 * feedbackOrStar.
 */
fun LockFragment.showRatingDialog(): MessageDialog {
    val dialog = MessageDialog(this)
    dialog.setDialogCancelable(false)
    dialog.setTitleText("来自开发者的问候")
    dialog.setMessageText("亲爱的用户：\n" +
            "        您已经使用『${AppUtils.getAppName()}』一段时间了，不只感觉如何？如果您觉得软件对您有用，可否请您给我们一个5星好评，这不仅会给我们巨大的动力，更会使我们被更多的人看到，让我们更好地发展。\n" +
            "        赠人玫瑰，手有余香。\n" +
            "\n" +
            "        如果产品有让您不满意的地方，欢迎向我们提建议或吐槽，我们会尊重每一个用户的意见。"
    )
    // START keeps the indented multi-line text aligned to the leading edge.
    dialog.setMessageGravity(Gravity.START)
    // No negative listener is set, so the dialog's negative button stays hidden.
    dialog.setPositiveButton("五星好评", RateClickListener(dialog))
    dialog.setDismissClickListener( RateLaterClickListener())
    dialog.showDialog()
    return dialog
}
