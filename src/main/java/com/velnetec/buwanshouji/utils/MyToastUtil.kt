/*
 * Wraps short toasts: errors and warnings get a fixed prefix, and info text is shown as it is.
 */
package com.velnetec.buwanshouji.utils

import android.content.Context
import android.widget.Toast

/** Short toasts; the three kinds differ only in their prefix. */
object MyToastUtil {
    fun showError(context: Context, text: String) = show(context, "错误：$text")

    fun showInfo(context: Context, text: String) = show(context, text)

    fun showWarning(context: Context, text: String) = show(context, "注意：$text")

    private fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
