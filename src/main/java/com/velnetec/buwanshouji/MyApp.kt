package com.velnetec.buwanshouji

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
        Utils.init(this)
    }

    companion object {
        private lateinit var context: Context

        fun getContext(): Context = context
    }
}
