package com.velnetec.buwanshouji

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One lock: it runs from startTime to endTime until finished. A non-empty tomatoIndexId or
 * scheduleIndexId means the lock came from that tomato or schedule.
 */
@Entity
class LockHistory(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var startTime: Long = 0,
    var endTime: Long = 0,
    var finished: Boolean = false,
    var notificationText: String = "",
    var tomatoIndexId: String = "",
    var scheduleIndexId: String = ""
)
