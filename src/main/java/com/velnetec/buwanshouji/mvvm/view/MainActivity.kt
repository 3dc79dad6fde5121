/*
 * Decides at launch whether this screen stays. The stored check runs before any UI, so a missing
 * value leaves only LoginActivity. Otherwise the fragment is added only on a fresh start, and the
 * service is started on every create. The close subscription is tied to this activity's lifecycle.
 */
package com.velnetec.buwanshouji.mvvm.view

import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.SPUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.mvvm.view.tab1lock.LockFragment
import com.velnetec.buwanshouji.service.CheckService

/** The start: the login screen when no login is stored, else the lock tab and the lock service. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 is both the default for an absent key and the value tested, so a missing key sends
        // the user to log in.
        if (SPUtils.getInstance().getInt("jlkjlijidsajlkjds", -1) == -1) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            // Returning here keeps the fragment, the service start and the observer from being set
            // up on an activity that is already finishing.
            return
        }
        // After recreation the fragment manager restores LockFragment itself; replacing it again
        // would throw away the restored fragment and its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, LockFragment(), "lock").commit()
        }
        // Called on every create. Starting an already running service delivers another start
        // command rather than a second copy.
        startService(Intent(this, CheckService::class.java))
        // Posted when a lock starts: the lock window takes over the screen.
        LiveEventBus.get("closeMainActivity", String::class.java).observe(this) { finish() }
    }
}
