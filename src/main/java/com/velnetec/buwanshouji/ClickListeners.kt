/*
 * Three one-method callback types of the same shape, kept apart so one cannot be passed for
 * another.
 */
package com.velnetec.buwanshouji

interface PositiveClickListener {
    fun onclick()
}

interface NegativeClickListener {
    fun onclick()
}

interface DismissClickListener {
    fun onclick()
}
