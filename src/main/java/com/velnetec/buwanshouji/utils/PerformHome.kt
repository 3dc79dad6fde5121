/*
 * Starts the home screen's main activity with FLAG_ACTIVITY_NEW_TASK, so any context, a service
 * included, can call it.
 */
package com.velnetec.buwanshouji.utils

import android.content.Context
import android.content.Intent

/** Sends the user to the home screen. */
fun performHome(context: Context) {
    context.startActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
