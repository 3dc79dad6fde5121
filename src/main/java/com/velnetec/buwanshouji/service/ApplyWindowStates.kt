package com.velnetec.buwanshouji.service

class ApplyWindowStates(private val outer: OnStartCommand3) {
    fun run() {
        // 并根据 showRest 的状态来判断是否显示休息提示框
        outer.service.lockFloatWindow.hideLockWindow()
        // 隐藏强制删除的浮窗
        outer.service.denyDropFloatWindow.hideDenyWindow()
        // Lock and deny windows are hidden unconditionally; only the rest window depends on
        // showRest.
        if (outer.service.restFloatWindow.showRest){
            outer.service.restFloatWindow.showWindow()
        } else {
            outer.service.restFloatWindow.hideWindow()
        }
    }
}
