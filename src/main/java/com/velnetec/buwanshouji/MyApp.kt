/*
 * Application subclass that keeps itself as a process-wide Context and initializes the blankj
 * utilities in onCreate, which runs before any activity or service of the app.
 */
package com.velnetec.buwanshouji

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.umeng.commonsdk.stateless.UMSLEnvelopeBuild

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first, so getContext works for everything started after onCreate.
        context = this
        Utils.init(this)
        // Umeng's own init would set this; the login screen's sign-in callbacks toast through it.
        UMSLEnvelopeBuild.mContext = this
    }

    companion object {
        /**
         * lateinit: getContext throws UninitializedPropertyAccessException if called before
         * onCreate has set it.
         */
        private lateinit var context: Context

        fun getContext(): Context = context
    }
}
