/*
 * Turns an ApiResponse into a NetResult by its code, hands the result to a success or failure
 * callback, and reports failures: server refusals are logged as warnings, other throwables as
 * errors, and either message is toasted on the main thread. The top-level extensions let call
 * sites chain these steps.
 */
package com.velnetec.buwanshouji.mvvm.model.net

import android.util.Log
import com.blankj.utilcode.util.ThreadUtils
import com.velnetec.buwanshouji.MyApp
import com.velnetec.buwanshouji.mvvm.model.net.api.ApiResponse
import com.velnetec.buwanshouji.utils.MyToastUtil

/** One parse, one handle, one API-error handler and one throwable handler. */
object NetworkHelper {
    private const val TAG = "NetworkHelper"

    /** Code 200 gives the data (null when the server sent none); any other code an ApiException. */
    @Suppress("UNCHECKED_CAST")
    fun <T> parseResponse(response: ApiResponse<T>): NetResult<T> =
        if (response.code == 200) NetResult.Success(response.data as T)
        else NetResult.Error(ApiException(response.code, response.msg))

    /**
     * Calls exactly one of the two callbacks and returns what that callback returns.
     */
    fun <T> handleResult(result: NetResult<T>, success: (T) -> Unit, fail: (ApiException) -> Unit) =
        when (result) {
            is NetResult.Success -> success(result.data)
            is NetResult.Error -> fail(result.exception)
        }

    /** Logs the server's refusal and shows its message. */
    fun handleApiException(e: ApiException) {
        Log.w(TAG, "server answered ${e.code}: ${e.msg}")
        show(e.msg)
    }

    /** Logs a failed call and shows its message. */
    fun handleThrowable(t: Throwable) {
        // An ApiException arriving as a throwable takes the same path as a server refusal.
        if (t is ApiException) return handleApiException(t)
        Log.e(TAG, "call failed", t)
        // Some exceptions carry no message; toString then gives at least the class name.
        show(t.message ?: t.toString())
    }

    private fun show(text: String) {
        // Empty text shows no toast; runOnUiThread lets callers report from background threads.
        if (text.isNotEmpty()) ThreadUtils.runOnUiThread { MyToastUtil.showError(MyApp.getContext(), text) }
    }
}

/**
 * e.g. response.unwrap().handleResult({ use(it) }, { it.handleApiException() }).
 */
fun <T> ApiResponse<T>.unwrap(): NetResult<T> = NetworkHelper.parseResponse(this)

fun <T> NetResult<T>.handleResult(onSuccess: (T) -> Unit, onError: (ApiException) -> Unit) =
    NetworkHelper.handleResult(this, onSuccess, onError)

fun ApiException.handleApiException() = NetworkHelper.handleApiException(this)

fun Throwable.handleThrowable() = NetworkHelper.handleThrowable(this)
