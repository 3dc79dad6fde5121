package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.os.Bundle
import android.widget.TextView
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity

/** A screen that shows only its title. */
open class TitledActivity(private val titleText: String) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        title = titleText
        findViewById<TextView>(R.id.tv_titled_title).text = titleText
    }
}

class ShareWordActivity : TitledActivity("分享名言")
