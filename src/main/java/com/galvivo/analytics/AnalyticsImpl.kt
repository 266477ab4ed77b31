package com.galvivo.analytics

import com.galvivo.logger.LoggerImpl

/**
 * Analytics behind the public facade. This first form keeps the send settings it is handed and
 * logs the analytics events it is asked for; the log sending itself comes with the analytics work.
 */
object AnalyticsImpl {
    /** The steps of a player's entry into the game. */
    enum class FunnelsTrack {
        SDK_BEGIN,
        AGREEMENT_POPUP,
        NOTICE_POPUP,
        SERVER_MAINTENANCE_POPUP,
        SELECT_SERVER
    }

    /** Most logs kept in the send queue. */
    var analyticsQueueLimit: Int = 50

    /** Most logs sent in one request. */
    var analyticsSendLimit: Int = 5

    /** Seconds between two sends. */
    var analyticsSendCycleSeconds: Float = 1f

    fun activateConCurrentUserLog() = LoggerImpl.d("[AnalyticsImpl] concurrent user log activation requested")

    fun deactivateConcurrentUserLog() = LoggerImpl.d("[AnalyticsImpl] concurrent user log deactivation requested")

    fun sendDeviceInfoLog() = LoggerImpl.d("[AnalyticsImpl] device info log requested")

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) = LoggerImpl.d("[AnalyticsImpl] user entry funnel log requested: $track")

    fun sendLoginServerSelectLog() = LoggerImpl.d("[AnalyticsImpl] login server select log requested")
}
