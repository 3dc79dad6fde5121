/*
 * Negative-click listener whose onclick has an empty body and takes no action.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import com.velnetec.buwanshouji.NegativeClickListener

class LaterClickListener : NegativeClickListener {
    override fun onclick() {
    }
}
