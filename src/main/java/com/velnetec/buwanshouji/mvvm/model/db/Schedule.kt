package com.velnetec.buwanshouji.mvvm.model.db

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation

/** A daily lock from startMinute to endMinute (minutes since midnight). */
@Entity
data class Schedule(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var name: String = "",
    var startMinute: Int = 0,
    var endMinute: Int = 0,
    var scheduleIndexId: String = "",
    var trend: Int = 0,
    var syncState: Int = 0,
    var version: Int = 0,
    var syncTime: Long = 0
)

/** A schedule with the white apps that carry its scheduleIndexId. */
data class ScheduleWithSub(
    @Embedded val schedule: Schedule,
    @Relation(parentColumn = "scheduleIndexId", entityColumn = "scheduleIndexId")
    val whiteApps: List<WhiteApp>
)
