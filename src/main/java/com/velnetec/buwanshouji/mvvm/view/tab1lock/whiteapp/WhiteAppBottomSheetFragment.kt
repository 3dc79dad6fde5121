/*
 * Two LiveData feed this sheet: the installed apps and the global white apps. Each keeps its
 * latest list and redraws all rows, so rows appear once apps arrive and check marks follow the
 * white list.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock.whiteapp

import android.os.Bundle
import android.view.View
import com.velnetec.buwanshouji.AppInfo
import com.velnetec.buwanshouji.mvvm.model.db.WhiteApp
import com.velnetec.buwanshouji.mvvm.view.tab1lock.ListSheetFragment

/** The installed apps, each checked when it is a global white app; a tap adds or removes it. */
class WhiteAppBottomSheetFragment : ListSheetFragment("白名单") {
    private var apps: List<AppInfo> = listOf()
    private var whiteApps: List<WhiteApp> = listOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.allAppsInfo.observe(viewLifecycleOwner) {
            apps = it
            show()
        }
        viewModel.globalWhiteAppsLiveData.observe(viewLifecycleOwner) {
            whiteApps = it
            show()
        }
    }

    private fun show() {
        showRows(apps, { it.name }, { app -> whiteApps.any { it.pkg == app.pkg } }) { app ->
            val whiteApp = whiteApps.find { it.pkg == app.pkg }
            if (whiteApp != null) {
                viewModel.deleteGlobalWhiteApp(whiteApp)
            } else {
                viewModel.createWhiteApp(WhiteApp(pkg = app.pkg, mainActivity = ""))
            }
        }
    }

    companion object {
        /** The lock tab edits the global list only (indexId ""). */
        fun newInstance(indexId: String) = WhiteAppBottomSheetFragment()
    }
}
