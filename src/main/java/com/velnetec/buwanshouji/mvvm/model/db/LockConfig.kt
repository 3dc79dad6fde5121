package com.velnetec.buwanshouji.mvvm.model.db

/** The lock's look and mode, read from the settings (LockViewModel.loadLockConfig). */
class LockConfig(
    var lockBg: String = "",
    var lockStyle: Int = 3,
    var lockModel: Int = 3,
    var lockStartTime: Long = 0,
    var lockEndTime: Long = 0,
    var removeNotify: Boolean = false
)
