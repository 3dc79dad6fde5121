package com.velnetec.buwanshouji.mvvm.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An app screen let through during a lock. It belongs to the tomato or schedule whose index id it
 * carries; with both index ids empty it is global.
 */
@Entity
data class WhiteApp(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var pkg: String = "",
    var mainActivity: String = "",
    var trend: Int = 0,
    var tomatoIndexId: String = "",
    var scheduleIndexId: String = "",
    var syncState: Int = 0,
    var version: Int = 0,
    var syncTime: Long = 0
)
