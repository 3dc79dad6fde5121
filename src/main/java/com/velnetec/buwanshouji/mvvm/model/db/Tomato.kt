package com.velnetec.buwanshouji.mvvm.model.db

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation

/** A tomato: length minutes of lock, then restLength minutes of rest. */
@Entity
data class Tomato(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var name: String = "",
    var length: Int = 25,
    var restLength: Int = 5,
    var tomatoIndexId: String = "",
    var trend: Int = 0,
    var syncState: Int = 0,
    var version: Int = 0,
    var syncTime: Long = 0
)

/** A tomato with the white apps that carry its tomatoIndexId. */
data class TomatoWithSub(
    @Embedded val tomato: Tomato,
    @Relation(parentColumn = "tomatoIndexId", entityColumn = "tomatoIndexId")
    val whiteApps: List<WhiteApp>
)
