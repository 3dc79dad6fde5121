/*
 * Base class for view models that need background work: launchOnIO ties the coroutine to
 * viewModelScope, so clearing the view model cancels it.
 */
package com.velnetec.buwanshouji.mvvm.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs a block in viewModelScope on the IO dispatcher; whatever it throws goes to onError. */
open class BaseViewModel : ViewModel() {

    fun launchOnIO(block: suspend CoroutineScope.() -> Unit, onError: (Throwable) -> Unit) =
        viewModelScope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: Throwable) {
                // onError runs on the IO dispatcher's thread, not the main thread, and it receives
                // every Throwable the block throws.
                onError(e)
            }
        }
}
