package com.galvivo.core

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tags each network call with the current session's id and its running index in that session.
 */
object NetworkSessionDelimiter {
    @Volatile
    private var sessionGuid = UUID.randomUUID().toString()
    private val sessionIndex = AtomicInteger(0)

    fun currentSessionGuid(): String = sessionGuid

    fun incrementAndGetSessionIndex(): Int = sessionIndex.incrementAndGet()

    /** Starts a new session: a new id and the index back at 0. */
    @Synchronized
    fun reset() {
        sessionGuid = UUID.randomUUID().toString()
        sessionIndex.set(0)
    }
}
