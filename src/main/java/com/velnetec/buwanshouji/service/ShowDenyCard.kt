/*
 * Makes the app-deny card in the lock float window visible and fills it with the icon, name,
 * package and activity of the app being shown. The constructor captures this data, and create
 * copies all of it into each new instance, so every launch shows the same values. invoke builds
 * that instance and runs the body straight through, because the body never suspends.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velnetec.buwanshouji.service

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.velnetec.buwanshouji.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 *  显示悬浮窗中的应用拦截卡片，并填入应用图标、应用名、包名和界面名
 */
internal class ShowDenyCard(private val whitePkgInfo: WhitePkgInfo, private val appIcon: Drawable, private val appName: String, private val service: CheckService, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val containerLayout = service.lockFloatWindow.containerLayout
        val cdAppDeny = containerLayout.findViewById<CardView>(R.id.mcv_app_deny)
        cdAppDeny.visibility = View.VISIBLE

        // Children are searched only inside the card, so their ids need only be unique within it.
        val ivCurrentAppIcon = cdAppDeny.findViewById<ImageView>(R.id.iv_lock_app_icon)
        ivCurrentAppIcon.setImageDrawable(appIcon)

        val tvCurrentLockAppLockAppName = cdAppDeny.findViewById<TextView>(R.id.tv_lock_app_lock_app_name)
        tvCurrentLockAppLockAppName.text = appName

        val tvCurrentAppPkgName = cdAppDeny.findViewById<TextView>(R.id.tv_lock_app_lock_pkg)
        // Each text gets a fixed label in front, so a package com.example.app shows as
        // 包名：com.example.app.
        tvCurrentAppPkgName.text = "包名：" + whitePkgInfo.pkgName

        val tvCurrentAppMainActivityName = cdAppDeny.findViewById<TextView>(R.id.tv_lock_app_lock_main_activity)
        tvCurrentAppMainActivityName.text = "界面名：" + whitePkgInfo.activityName
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Passes every captured value on, so a relaunched copy fills the card with the same data.
        return ShowDenyCard(whitePkgInfo, appIcon, appName, service, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        return (create(scope, completion) as ShowDenyCard).invokeSuspend(Result.success(Unit))
    }
}
