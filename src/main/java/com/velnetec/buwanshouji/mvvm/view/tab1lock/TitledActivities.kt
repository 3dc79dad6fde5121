/*
 * TitledActivity sets a layout and writes one title to both the window title and a TextView.
 * Subclasses pass only a title and, optionally, another layout.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.os.Bundle
import android.widget.TextView
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity

/** A screen that shows its title (over what else its layout holds). */
open class TitledActivity(private val titleText: String, private val layout: Int = R.layout.activity_titled) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        title = titleText
        // Any layout passed in must contain tv_titled_title; otherwise findViewById finds nothing
        // and this assignment throws.
        findViewById<TextView>(R.id.tv_titled_title).text = titleText
    }
}

class ShareWordActivity : TitledActivity("分享名言")
