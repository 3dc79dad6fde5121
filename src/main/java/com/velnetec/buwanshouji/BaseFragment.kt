/*
 * Subclasses put their view setup in lazyInit instead of overriding onViewCreated; a view created
 * again, such as after returning from the back stack, runs it again.
 */
package com.velnetec.buwanshouji

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/** Runs [lazyInit] once for each view, as soon as the view exists. */
abstract class BaseFragment : Fragment() {
    open fun lazyInit() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lazyInit()
    }
}
