/*
 * UI helpers with no shared state. Each falls back when its first choice is missing: this app's
 * icon, a theme's raw value or a web page. The lock gate reads CheckService.runState without
 * changing it.
 */
package com.velnetec.buwanshouji.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.velnetec.buwanshouji.MyApp
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.service.CheckService

/** True when no lock runs; while one runs it says so and answers false. */
fun checkRunState(): Boolean {
    // Any nonzero runState, such as 2, lets the caller go ahead.
    if (CheckService.runState != 0) return true
    MyToastUtil.showInfo(MyApp.getContext(), "锁机中…")
    return false
}

/** The installed app's icon, or this app's own icon when [pkg] is not installed. */
fun getAppIcon(pkg: String): Drawable {
    val context = MyApp.getContext()
    return try {
        context.packageManager.getApplicationIcon(pkg)
    } catch (e: PackageManager.NameNotFoundException) {
        // The fallback is this app's own icon, used when the package lookup fails.
        context.packageManager.getApplicationIcon(context.applicationInfo)
    }
}

fun Context.getColorFromTheme(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // A nonzero resourceId means the attribute points at a color resource; otherwise data holds
    // the raw color value.
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/** Makes the view visible and fades it in to [alpha]. */
fun View.showAlpha(alpha: Float) {
    // Cancelling first stops a running fade-out, whose end action would otherwise set GONE after
    // this call shows the view.
    animate().cancel()
    // Starting from 0 each time means a repeated call fades in again from invisible.
    this.alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(alpha).setDuration(300)
}

/** Fades the view out from [alpha], then removes it from the layout (GONE). */
fun View.hideAlpha(alpha: Float) {
    // Cancelling also stops a fade-in that is still running, so the fade-out starts from the given
    // alpha.
    animate().cancel()
    this.alpha = alpha
    animate().alpha(0f).setDuration(300).withEndAction { visibility = View.GONE }
}

/** Opens the app's page in a market app, or the web page [url] when no market app is there. */
fun BaseActivity.openFromMarket(pkg: String, url: String) {
    val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
    // resolveActivity returns null when no installed app handles market links, and the web url is
    // opened instead.
    if (market.resolveActivity(packageManager) != null) {
        startActivity(market)
    } else {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
