/*
 * Hides the notification card in the service's lock float window. It has the same coroutine shape
 * as the deny-card hider, and only the view id it looks up differs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velnetec.buwanshouji.service

import android.view.View
import androidx.cardview.widget.CardView
import com.velnetec.buwanshouji.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * 隐藏悬浮窗中的通知卡片
 */
internal class HideNotifyCard(private val service: CheckService, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure passed in on resume before the view is touched.
        result.getOrThrow()
        val cdAppNotify = service.lockFloatWindow.containerLayout.findViewById<CardView>(R.id.mcv_app_notify)
        cdAppNotify.visibility = View.GONE
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return HideNotifyCard(service, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        // The body never suspends, so this returns Unit directly rather than a suspension marker.
        return (create(scope, completion) as HideNotifyCard).invokeSuspend(Result.success(Unit))
    }
}
