/*
 * Hides the lock and deny float windows, then makes the rest window's visibility follow its
 * showRest flag, so of the three only it can stay shown.
 */
package com.velnetec.buwanshouji.service

class ApplyWindowStates(private val ticker: LockTicker) {
    fun run() {
        // 并根据 showRest 的状态来判断是否显示休息提示框
        ticker.service.lockFloatWindow.hideLockWindow()
        // 隐藏强制删除的浮窗
        ticker.service.denyDropFloatWindow.hideDenyWindow()
        if (ticker.service.restFloatWindow.showRest){
            ticker.service.restFloatWindow.showWindow()
        } else {
            ticker.service.restFloatWindow.hideWindow()
        }
    }
}
