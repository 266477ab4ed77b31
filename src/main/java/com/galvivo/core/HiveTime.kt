package com.galvivo.core

import java.sql.Timestamp
import java.util.Date

/**
 * The SDK's clock: once a server time is set as base time, it runs on from that time; before,
 * it is the device clock.
 */
object HiveTime {
    private var deviceTimeAtBase = 0L

    var baseTime: Timestamp? = null
        set(value) {
            field = value
            deviceTimeAtBase = System.currentTimeMillis()
        }

    fun isSetBaseTime(): Boolean = baseTime != null

    val hiveTimeTimestamp: Timestamp
        get() = Timestamp(baseTime?.let { it.time + System.currentTimeMillis() - deviceTimeAtBase } ?: System.currentTimeMillis())

    val hiveTime: Date
        get() = Date(hiveTimeTimestamp.time)
}
