package com.galvivo.analytics.logger

import java.util.concurrent.ConcurrentLinkedQueue

/** Holds the log lines stacked for remote logging until they are sent or discarded. */
object RemoteLoggerV2 {
    private val stackedLog = ConcurrentLinkedQueue<String>()

    /** Drops every stacked line. */
    fun discardStackedLog() = stackedLog.clear()
}
