/*
 * Shows the add row of the shared sheet and stores new fasts through the activity's LockViewModel.
 * It redraws the rows from fastsLiveData on every change, so a newly added fast appears through
 * the observer rather than by hand.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock.fast

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.model.db.Fast
import com.velnetec.buwanshouji.mvvm.view.tab1lock.ListSheetFragment
import com.velnetec.buwanshouji.utils.MyToastUtil

/** Lists the fasts (locks of a set length); adds one of N minutes; a tapped one starts a lock. */
class FastBottomSheetFragment : ListSheetFragment("快速锁机") {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ll_sheet_add).visibility = View.VISIBLE
        val minutes = view.findViewById<EditText>(R.id.et_sheet_minutes)
        view.findViewById<View>(R.id.btn_sheet_add).setOnClickListener {
            // Non-numbers and blanks become 0 and get the warning, as do negatives, so only
            // lengths of 1 or more are stored.
            val length = minutes.text.toString().toIntOrNull() ?: 0
            if (length <= 0) {
                MyToastUtil.showWarning(requireContext(), "请输入锁机分钟数")
            } else {
                viewModel.createFast(Fast(length = length))
                // Cleared only after a valid create, so a rejected entry stays in the field for
                // editing.
                minutes.setText("")
            }
        }
        // Observing with viewLifecycleOwner removes the observer with the view, so a rebuilt view
        // does not stack a second one.
        viewModel.fastsLiveData.observe(viewLifecycleOwner) { fasts ->
            showRows(fasts, { "锁机${it.length}分钟" }, onClick = { startLock(it.length, "锁机${it.length}分钟") })
        }
    }

    companion object {
        fun newInstance() = FastBottomSheetFragment()
    }
}
