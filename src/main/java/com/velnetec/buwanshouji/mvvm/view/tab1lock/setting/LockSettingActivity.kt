package com.velnetec.buwanshouji.mvvm.view.tab1lock.setting

import com.velnetec.buwanshouji.mvvm.view.tab1lock.TitledActivity

class LockSettingActivity : TitledActivity("锁机设置")
