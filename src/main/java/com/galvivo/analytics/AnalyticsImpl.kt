/*
 * Runs three paths on one daemon scheduled thread. Activation schedules a heartbeat every 60
 * seconds and deactivation cancels it, and the play time adds up across activations under the
 * object's lock. addLog puts logs into a bounded deque guarded by its own lock. scheduleSend keeps
 * at most one sendLogs pending, and each sendLogs sends one batch and schedules another while logs
 * remain. The public send methods queue a log and, for revenue and standard events, also pass the
 * event to AnalyticsProviderAdapter.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.galvivo.Analytics
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveTime
import com.galvivo.core.Network
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import com.galvivo.protocol.analytics.Analytics as AnalyticsRequest

/**
 * Analytics behind the public facade: the concurrent-user heartbeat, the logs queued for the
 * analytics log endpoint and the events handed to the provider adapters.
 */
object AnalyticsImpl {
    /** The steps of a player's entry into the game. */
    enum class FunnelsTrack {
        /**
         * sendUserEntryFunnelsLogs sends the entry's name as funnel_track, so renaming an entry
         * changes the logged value.
         */
        SDK_BEGIN,
        AGREEMENT_POPUP,
        NOTICE_POPUP,
        SERVER_MAINTENANCE_POPUP,
        SELECT_SERVER
    }

    /** Most logs kept in the send queue; the oldest give way. */
    var analyticsQueueLimit: Int = 50

    /** Most logs sent in one request. */
    var analyticsSendLimit: Int = 5

    /** Seconds between two sends. */
    var analyticsSendCycleSeconds: Float = 1f

    /**
     * With a fixed delay, each beat starts this long after the previous run returns, not at fixed
     * clock times.
     */
    private const val CCU_CYCLE_SECONDS = 60L

    /**
     * Heartbeats and log sends share this one thread, so they never overlap, and a blocking send
     * delays the next beat. As a daemon thread it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "HiveAnalytics").apply { isDaemon = true } }
    /**
     * Guarded by its own monitor, which also guards isSendScheduled, since scheduleSend only runs
     * while that lock is held.
     */
    private val logQueue = ArrayDeque<JSONObject>()
    private var isSendScheduled = false

    private var ccuTask: ScheduledFuture<*>? = null
    private var activeStartMillis = 0L
    private var playMillis = 0L
    private var lastDeactivateMillis = 0L
    private var playOutSeconds = 0L
    /**
     * Written in the response callback without the object lock and read by the next beat, so the
     * first beat sends 0.
     */
    @Volatile private var prevLatency = 0L
    private var isReferrerStarted = false

    /** Starts the heartbeat (one request now, then one each cycle) unless it already runs. */
    @Synchronized
    fun activateConCurrentUserLog() {
        // A second activation while running changes nothing, so the original start time is kept.
        if (ccuTask != null) return
        val now = System.currentTimeMillis()
        activeStartMillis = now
        // Example: deactivated at 100000 ms and activated again at 130500 ms gives 30 seconds. The
        // first activation gives 0.
        playOutSeconds = if (lastDeactivateMillis > 0) (now - lastDeactivateMillis) / 1000 else 0L
        // An initial delay of 0 sends the first beat right away.
        ccuTask = executor.scheduleWithFixedDelay(::sendConcurrentUser, 0, CCU_CYCLE_SECONDS, TimeUnit.SECONDS)
        LoggerImpl.d("[AnalyticsImpl] concurrent user log activated")
        // The flag is set only when the init context exists, so an activation before
        // initialization leaves the referrer for a later activation.
        if (!isReferrerStarted && HiveCoreInitializer.isInitContextInitialized) {
            isReferrerStarted = true
            startReferrer(HiveCoreInitializer.initContext)
        }
    }

    /** Stops the heartbeat; the time played so far is kept for the next activation. */
    @Synchronized
    fun deactivateConcurrentUserLog() {
        // Returns when not running, so the same span is never added to playMillis twice.
        val task = ccuTask ?: return
        // Passing false lets a beat that is already running finish.
        task.cancel(false)
        ccuTask = null
        val now = System.currentTimeMillis()
        playMillis += now - activeStartMillis
        lastDeactivateMillis = now
        LoggerImpl.d("[AnalyticsImpl] concurrent user log deactivated")
    }

    private fun sendConcurrentUser() {
        // Takes the values together under the lock and truncates them to whole seconds. Example:
        // playMillis 300000 and 65400 ms active give activeTime 65 and playTime 365.
        val (activeTime, playTime, playOutTime) = synchronized(this) {
            val active = System.currentTimeMillis() - activeStartMillis
            Triple(active / 1000, (playMillis + active) / 1000, playOutSeconds)
        }
        // Latency runs from here to the callback and goes out with the next beat.
        val start = System.nanoTime()
        AnalyticsNetwork.concurrent(activeTime, playTime, playOutTime, prevLatency) { response ->
            prevLatency = (System.nanoTime() - start) / 1_000_000
            LoggerImpl.d("[AnalyticsImpl] concurrent user log: ${response.httpStatusCode} (${prevLatency}ms)")
        }
    }

    /** Reads the install referrer once per process; a new one is stored to be sent on. */
    private fun startReferrer(context: Context) = AnalyticsReferrerSender.playServiceReferrerStart(context) { ref ->
        if (ref != null && ref != AnalyticsReferrerSender.referrer) {
            // Only a non-null referrer that differs from the stored one is written, and both sent
            // flags go back to "false" so it is sent again. sendToThirdParty runs either way.
            Property.INSTANCE.setValue("auth.referrer", ref)
            Property.INSTANCE.setValue("auth.is_sent_referrer", "false")
            Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "false")
            Property.INSTANCE.writeProperties()
        }
        AnalyticsReferrerSender.sendToThirdParty(context)
    }

    fun onReferrerReceive(context: Context, intent: Intent) = AnalyticsProviderAdapter.onReferrerReceives(context, intent)

    fun sendDeviceInfoLog() {
        // System resources give the metrics of the whole default display, not the app's window.
        val metrics = Resources.getSystem().displayMetrics
        addLog(
            "device_info",
            "device_model" to Platform.getDeviceModel(),
            "os_version" to Platform.getOsVersion(),
            "os_api_level" to Platform.getOsAPILevel(),
            "cpu_type" to Platform.getCpuType(),
            "width" to metrics.widthPixels,
            "height" to metrics.heightPixels,
            "orientation" to Resources.getSystem().configuration.orientation,
            "network_type" to Platform.readNetworkType()
        )
    }

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) = sendUserEntryFunnelsLogs(track.name, null)

    /**
     * A null optionTag is still written, as JSON null, by addLog.
     */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) =
        addLog("user_entry_funnels", "funnel_track" to funnelTrack, "option_tag" to optionTag)

    fun sendClientEmulatorBaseDataLog(emulatorName: String, cause: String) =
        addLog("client_emulator_base_data", "emulator" to emulatorName, "cause" to cause)

    fun sendLoginServerSelectLog() = addLog("login_server_select", "server_id" to Configuration.serverId)

    fun sendRevenueEvent(analyticsRevenue: Analytics.AnalyticsRevenue) {
        addLog(
            "revenue",
            "revenue" to analyticsRevenue.revenue,
            "price" to analyticsRevenue.price,
            "currency" to analyticsRevenue.currency
        )
        AnalyticsProviderAdapter.sendStandardRevenueEvents(StandardEventType.PURCHASE_FINISH, analyticsRevenue)
    }

    fun sendReviewClick(userSelected: String) = sendStandardEvent(StandardEventType.REVIEW, mapOf("type_button" to userSelected))

    fun sendStandardEvent(standardEventType: StandardEventType, customAttribute: Map<String, Any>? = null) {
        // Null attributes are logged as JSON null, while the adapter gets the null map as is.
        addLog("standard_event", "event" to standardEventType.value, "attributes" to customAttribute?.let { JSONObject(it) })
        AnalyticsProviderAdapter.sendStandardEvents(standardEventType, customAttribute)
    }

    /** Queues one log with the player's identity; a send follows after the send cycle. */
    private fun addLog(category: String, vararg fields: Pair<String, Any?>) {
        // Identity is read when the log is queued, not when it is sent.
        val account = HiveLifecycle.account
        // Null values become JSONObject.NULL because put with null removes the key. Fields come
        // after the common keys, so a field with the same name replaces a common value.
        val log = JSONObject()
        (listOf<Pair<String, Any?>>(
            "category" to category,
            "log_time" to HiveTime.hiveTimeTimestamp.time,
            "appid" to Configuration.appId,
            "session_id" to Configuration.sessionId,
            "did" to account.did,
            "vid" to account.vid,
            "uid" to account.uid
        ) + fields).forEach { (key, value) -> log.put(key, value ?: JSONObject.NULL) }
        LoggerImpl.d("[AnalyticsImpl] log queued: $category")
        synchronized(logQueue) {
            // Drops the oldest logs until there is room. Example: with a limit of 30 and 50
            // queued, 21 are dropped and the new log makes 30. The isNotEmpty check ends the loop
            // when the limit is 0 or less.
            while (logQueue.isNotEmpty() && logQueue.size >= analyticsQueueLimit) logQueue.removeFirst()
            logQueue.addLast(log)
            scheduleSend()
        }
    }

    private fun scheduleSend() {
        // Keeps a single pending send, however many logs are queued.
        if (isSendScheduled) return
        isSendScheduled = true
        // Example: 1f waits 1000 ms and 0.25f waits 250 ms.
        executor.schedule(::sendLogs, (analyticsSendCycleSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * Sends up to analyticsSendLimit logs. Logs of a failed send go back to the head of the queue
     * and wait for the next log to start a send again.
     */
    private fun sendLogs() {
        // Takes the oldest logs first, keeping their order.
        val logs = synchronized(logQueue) { List(minOf(analyticsSendLimit, logQueue.size)) { logQueue.removeFirst() } }
        val request = AnalyticsRequest()
        request.jsonBody.put("logs", JSONArray(logs))
        request.coreRequest.url = UrlManager.Analytics.analyticsLog
        // Blocks the shared executor thread until the server answers.
        val response = AnalyticsRequest.AnalyticsResponse(Network.sync(request.toCoreRequest()))
        LoggerImpl.d("[AnalyticsImpl] ${logs.size} logs sent: ${response.isSuccess} ${response.message ?: ""}")
        synchronized(logQueue) {
            // Cleared before anything else, so the next addLog can schedule a send.
            isSendScheduled = false
            if (!response.isSuccess) {
                // Reversing before addFirst keeps the batch in its original order. When space runs
                // short, the newest logs of the batch get back in: with [a,b,c] and room for one,
                // c is kept and a and b are dropped.
                logs.asReversed().forEach { if (logQueue.size < analyticsQueueLimit) logQueue.addFirst(it) }
            } else if (logQueue.isNotEmpty()) {
                // Logs left over after a successful send start the next send cycle.
                scheduleSend()
            }
        }
    }
}
