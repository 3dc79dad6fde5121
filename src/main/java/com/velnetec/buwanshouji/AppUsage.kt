package com.velnetec.buwanshouji

import android.graphics.drawable.Drawable

/** An app's foreground time (ms) in a period, with its label and icon. */
class AppTime(val packageName: String, val usageTime: Long, val name: String, val icon: Drawable?)

/** Today's use of an app against its average day of the last week; percent is the difference. */
class AppAnalyze(
    val weekAverage: Long,
    val today: Long,
    val name: String,
    val icon: Drawable?,
    val packageName: String,
    val positive: Boolean,
    val percent: Long
)

/** A launchable installed app. */
class AppInfo(val name: String, val pkg: String, val icon: Drawable?)
