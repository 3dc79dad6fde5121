/*
 * Writes a single boolean true into SPUtils' default preferences; nothing here reads or clears it.
 */
package com.velnetec.buwanshouji

import com.blankj.utilcode.util.SPUtils

object AgreementHelper {
    /** Stores that the user ticked the user agreement and privacy policy box. */
    fun recordAgreement() {
        SPUtils.getInstance().put("agreementAccepted", true)
    }
}
