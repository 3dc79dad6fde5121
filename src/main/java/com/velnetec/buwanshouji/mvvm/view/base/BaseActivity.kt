/*
 * Common parent of the app's screens; it adds nothing to AppCompatActivity.
 */
package com.velnetec.buwanshouji.mvvm.view.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
