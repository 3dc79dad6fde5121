/*
 * Read-only sheet: each schedule row shows its name and start and end times built from minute
 * counts, and rows have no tap action.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock.schedule

import android.os.Bundle
import android.view.View
import com.velnetec.buwanshouji.mvvm.view.tab1lock.ListSheetFragment

/** Lists the schedules (daily lock times). */
class ScheduleBottomSheetFragment : ListSheetFragment("定时锁机") {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.schedulesLiveData.observe(viewLifecycleOwner) { schedules ->
            showRows(schedules, {
                "${it.schedule.name} ${hhmm(it.schedule.startMinute)}-${hhmm(it.schedule.endMinute)}"
            })
        }
    }

    /**
     * Example: 510 gives 08:30. Values are not wrapped at a day, so 1500 would give 25:00.
     */
    private fun hhmm(minute: Int) = "%02d:%02d".format(minute / 60, minute % 60)

    companion object {
        fun newInstance() = ScheduleBottomSheetFragment()
    }
}
