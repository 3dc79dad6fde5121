package com.velnetec.buwanshouji.service

/** An app screen: its package and its activity's class name ("" = any activity of the package). */
data class WhitePkgInfo(val pkgName: String, val activityName: String)
