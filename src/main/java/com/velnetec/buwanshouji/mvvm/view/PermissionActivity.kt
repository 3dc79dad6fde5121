/*
 * Shows whether usage access and overlay drawing are granted and opens the matching system pages.
 * States are read in onResume rather than onCreate. Returning from a settings page therefore
 * refreshes both labels with whatever the user changed there.
 */
package com.velnetec.buwanshouji.mvvm.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.utils.PermissionUtil

/** Lists the two permissions a lock needs, each with a button to its system settings page. */
class PermissionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        findViewById<Button>(R.id.btn_permission_usage).setOnClickListener {
            // This action opens the system list of apps with usage access, where the user must
            // find this app and switch it on.
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
        findViewById<Button>(R.id.btn_permission_overlay).setOnClickListener {
            // The package URI opens this app's own overlay page instead of the full list.
            startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Usage access is checked through PermissionUtil, while overlay permission uses the
        // platform's canDrawOverlays.
        findViewById<TextView>(R.id.tv_permission_usage).text =
            "使用情况访问权限：" + state(PermissionUtil.hasUsageAccess(this))
        findViewById<TextView>(R.id.tv_permission_overlay).text =
            "悬浮窗权限：" + state(Settings.canDrawOverlays(this))
    }

    private fun state(granted: Boolean) = if (granted) "已开启" else "未开启"
}
