/*
 * Sends the typed password through LockViewModel and, on a status 0 answer, ends the unfinished
 * lock that the same view model holds. The answer and the unfinished history are separate LiveData
 * that can arrive in either order. Both observers call endRunningLock, and the unlocked flag keeps
 * an accepted answer until the history is there.
 */
package com.velnetec.buwanshouji.mvvm.view

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.velnetec.buwanshouji.R
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity
import com.velnetec.buwanshouji.mvvm.viewmodel.LockViewModel
import com.velnetec.buwanshouji.mvvm.viewmodel.ViewModelFactoryHolder
import com.velnetec.buwanshouji.utils.MyToastUtil

/**
 * Ends the running lock when the server accepts the unlock password: the running lock history is
 * marked finished and the lock service ends the lock. A refused password's message is shown by
 * NetworkHelper.
 */
class PwdForceUnlockActivity : BaseActivity() {
    /**
     * Cleared right after the update, so a repeated history emission does not write the history
     * again.
     */
    private var unlocked = false

    private val viewModel: LockViewModel by lazy {
        ViewModelProvider(this, ViewModelFactoryHolder.factory(this)).get(LockViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pwd_force_unlock)
        val pwdView = findViewById<EditText>(R.id.et_unlock_pwd)
        findViewById<Button>(R.id.btn_unlock_pwd).setOnClickListener {
            // Surrounding spaces are dropped; input of only spaces counts as empty and is not
            // sent.
            val pwd = pwdView.text.toString().trim()
            if (pwd.isEmpty()) {
                MyToastUtil.showWarning(this, "请输入解锁密码")
            } else {
                viewModel.refreshForceUnlockPwd(pwd)
            }
        }
        viewModel.forceUnlockPwd.observe(this) { state ->
            if (state.status == 0) {
                unlocked = true
                MyToastUtil.showInfo(this, "解锁成功")
                endRunningLock()
            }
        }
        viewModel.unfinishedLockHistoryLiveData.observe(this) { endRunningLock() }
    }

    /**
     * Example: the answer arrives first while no history is loaded, so nothing happens. The
     * history observer later calls again and, with unlocked still true, marks the history
     * finished.
     */
    private fun endRunningLock() {
        val history = viewModel.unfinishedLockHistoryLiveData.value
        if (unlocked && history != null) {
            unlocked = false
            viewModel.updateLockHistory(history.apply { finished = true })
        }
    }
}
