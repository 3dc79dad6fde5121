/*
 * Wraps a plain Dialog holding only a ProgressBar; show and dismiss check isShowing, so a second
 * call of either does nothing.
 */
package com.velnetec.buwanshouji

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class LoadingDialog(context: Context) {
    private val dialog = Dialog(context).apply {
        setContentView(ProgressBar(context))
        // The back key and outside taps cannot close it; only dismiss does.
        setCancelable(false)
    }

    fun show() {
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
