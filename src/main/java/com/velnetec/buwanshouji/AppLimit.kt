package com.velnetec.buwanshouji

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A daily limit for one app. The local key is index; id is the server's id (0 while never
 * synced), which is why MonitorViewModel deletes rows with id <= 0 outright.
 */
@Entity
class AppLimit(
    var id: Long = 0,
    @PrimaryKey var index: Int = 0,
    var pkg: String = "",
    var limitLength: Long = 0,
    var updateTime: Long = 0,
    var state: Int = 0,
    var version: Int = 0
)
