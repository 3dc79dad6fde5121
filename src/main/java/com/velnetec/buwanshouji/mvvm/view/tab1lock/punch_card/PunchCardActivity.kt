/*
 * A titled screen on the default layout, showing only its title.
 */
package com.velnetec.buwanshouji.mvvm.view.tab1lock.punch_card

import com.velnetec.buwanshouji.mvvm.view.tab1lock.TitledActivity

class PunchCardActivity : TitledActivity("打卡")
