/*
 * A plain Dialog whose two buttons each report a fixed type code to the listener given at
 * construction.
 */
package com.velnetec.buwanshouji.mvvm.view.custom.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.velnetec.buwanshouji.R

/**
 * Asks how to pay: 0 Alipay, 1 WeChat.
 */
class PayTypeDialog(context: Context, private val listener: OnPayTypeSelectedListener) :
    Dialog(context) {

    interface OnPayTypeSelectedListener {
        fun onChoose(type: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_pay_type)
        findViewById<Button>(R.id.btn_pay_alipay).setOnClickListener { choose(0) }
        findViewById<Button>(R.id.btn_pay_wx).setOnClickListener { choose(1) }
    }

    private fun choose(type: Int) {
        // Dismissed before the listener runs, so the dialog closes even if the listener throws.
        dismiss()
        listener.onChoose(type)
    }
}
