/*
 * Hides the app-deny card in the service's lock float window. It is a hand-written coroutine body
 * with two parameters that a coroutine builder can launch, and invoke gets a fresh instance from
 * create and runs its body at once.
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
 * 隐藏悬浮窗中的应用拦截卡片
 */
internal class HideDenyCard(private val service: CheckService, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val cdAppDeny = service.lockFloatWindow.containerLayout.findViewById<CardView>(R.id.mcv_app_deny)
        // GONE hides the card and also frees its layout space, so neighbouring views close the
        // gap.
        cdAppDeny.visibility = View.GONE
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return HideDenyCard(service, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        return (create(scope, completion) as HideDenyCard).invokeSuspend(Result.success(Unit))
    }
}
