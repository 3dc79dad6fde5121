/*
 * Subclasses pass a title and observe LockViewModel in onViewCreated, calling showRows on every
 * emission because rows are rebuilt in full each time. startLock turns a chosen length into a new
 * lock history. The list container is bound in onCreateView, so showRows must not run before the
 * view exists.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.velnetec.buwanshouji.LockHistory
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder

/** The lock tab's sheets: a title over a list of rows (layout sheet_list). */
abstract class ListSheetFragment(private val titleText: String) : DialogFragment() {
    // The activity's, so work a row starts is not cancelled when the sheet closes.
    protected val viewModel: LockViewModel by activityViewModels {
        // The factory lambda runs when the view model is first read, after the fragment is
        // attached, so requireContext does not throw there.
        ViewModelFactoryHolder.factory(requireContext())
    }
    private lateinit var list: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sheet_list, container, false)
        view.findViewById<TextView>(R.id.tv_sheet_title).text = titleText
        list = view.findViewById(R.id.ll_sheet_list)
        return view
    }

    /** Full width at the bottom of the screen, like a bottom sheet. */
    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart, so the layout is set here: full width, with
        // height fitting the content.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
    }

    /** Starts a lock of [minutes] from now, which the lock service picks up, and closes the sheet. */
    protected fun startLock(minutes: Int, text: String, tomatoIndexId: String = "") {
        // Example: 25 minutes gives endTime now + 1,500,000 ms. The 60000L literal makes the
        // product a Long, so a large minute count cannot overflow Int.
        val now = System.currentTimeMillis()
        viewModel.createLockHistory(
            LockHistory(startTime = now, endTime = now + minutes * 60000L, notificationText = text, tomatoIndexId = tomatoIndexId)
        )
        // The sheet closes right after the create call is made, without waiting for it to finish.
        dismiss()
    }

    /** Replaces the rows with one per item; a row has a check box when [checked] is given. */
    protected fun <T> showRows(
        items: List<T>,
        text: (T) -> String,
        checked: ((T) -> Boolean)? = null,
        onClick: ((T) -> Unit)? = null
    ) {
        list.removeAllViews()
        for (item in items) {
            // Both row kinds are TextViews, so the text, size and padding below apply to either.
            val row = if (checked == null) TextView(requireContext()) else CheckBox(requireContext())
            row.text = text(item)
            row.textSize = 18f
            // setPadding takes pixels, so the spacing varies with screen density.
            row.setPadding(24, 24, 24, 24)
            // checked cannot be null here, because only that case builds a CheckBox.
            if (row is CheckBox) row.isChecked = checked!!(item)
            if (onClick != null) row.setOnClickListener { onClick(item) }
            list.addView(row)
        }
    }
}
