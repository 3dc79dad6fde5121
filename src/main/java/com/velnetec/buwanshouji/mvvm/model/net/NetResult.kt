/*
 * Sealed, so when needs no else; Error uses Nothing to fit any NetResult<T>.
 */
package com.velnetec.buwanshouji.mvvm.model.net

/** What a call gave: the success data, or the server's refusal as an ApiException. */
sealed class NetResult<out T> {
    data class Success<T>(val data: T) : NetResult<T>()
    data class Error(val exception: ApiException) : NetResult<Nothing>()
}
