package com.velnetec.buwanshouji

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The daily usage limit; one row (id 0) unless a caller gives another id. */
@Entity
class DayLimit(
    @PrimaryKey var id: Long = 0,
    var limitLength: Long = 0
)
