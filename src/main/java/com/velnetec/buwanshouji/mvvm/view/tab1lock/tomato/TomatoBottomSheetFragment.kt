/*
 * Renders each tomato as its name with focus and rest minutes. A tap starts a lock of only the
 * focus length, labelled with the tomato's name and tagged with its tomatoIndexId.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock.tomato

import android.os.Bundle
import android.view.View
import com.velnetec.buwanshouji.mvvm.view.tab1lock.ListSheetFragment

/** Lists the tomatoes (focus and rest lengths); a tapped one starts its lock. */
class TomatoBottomSheetFragment : ListSheetFragment("番茄钟") {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.tomatoesLiveData.observe(viewLifecycleOwner) { tomatoes ->
            showRows(tomatoes, { "${it.tomato.name} 专注${it.tomato.length}分钟 休息${it.tomato.restLength}分钟" },
                onClick = { startLock(it.tomato.length, it.tomato.name, it.tomato.tomatoIndexId) })
        }
    }

    companion object {
        fun newInstance() = TomatoBottomSheetFragment()
    }
}
