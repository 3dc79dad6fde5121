package com.velnetec.buwanshouji.mvvm.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A quick lock of length minutes. syncState: 0 never synced, 1 changed since the last sync, above
 * 1 synced, -1 deleted but kept until the deletion is synced.
 */
@Entity
class Fast(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var name: String = "",
    var length: Int = 0,
    var trend: Int = 0,
    var syncState: Int = 0,
    var version: Int = 0,
    var syncTime: Long = 0
)
