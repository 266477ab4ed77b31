/*
 * Stand-in for the analytics log server (/v1/recv, gzipped JSON logs) and the concurrent-user
 * servers (/ccu3 on the active and the standby host, a little-endian binary heartbeat). It decodes
 * and records what it receives.
 */
package standin

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import org.json.JSONObject

class AnalyticsStandIn(server: StandInServer) {
    /** One heartbeat as decoded; standby tells the host, activeStatus is the X-Ccu-Active-Status header. */
    data class Ccu(
        val standby: Boolean, val activeStatus: String?, val dateTime: Long, val appIndex: Long, val vid: Long, val did: Long,
        val sessionId: Long, val playTime: Long, val serverId: String, val playOutTime: Long, val prevLatency: Long,
        val timestampMillis: Long, val standbyTimestampMillis: Long, val uid: Long, val activeTime: Long, val country: String
    )

    val heartbeats = CopyOnWriteArrayList<Ccu>()
    /** The log requests' bodies, unzipped, oldest first. */
    val logRequests = CopyOnWriteArrayList<JSONObject>()
    /** The HTTP status the active CCU host answers with (200 unless a test takes it down). */
    @Volatile var activeStatus = 200
    /** While false the log server refuses what it receives. */
    @Volatile var acceptLogs = true

    /** Every log received, oldest first, optionally of one category. */
    fun logs(category: String? = null): List<JSONObject> = logRequests.flatMap { body ->
        body.getJSONArray("logs").let { logs -> List(logs.length()) { logs.getJSONObject(it) } }
    }.filter { category == null || it.optString("category") == category }

    init {
        server.apart += "StandByCcu"
        server.route("/ccu3", StandInServer.Codec.PLAIN) { call -> heartbeat(call, false, activeStatus) }
        server.route("/StandByCcu/ccu3", StandInServer.Codec.PLAIN) { call -> heartbeat(call, true, 200) }
        server.route("/v1/recv", StandInServer.Codec.PLAIN) { call ->
            val body = runCatching { JSONObject(String(GZIPInputStream(call.raw.inputStream()).readBytes())) }.getOrNull()
            val count = body?.optJSONArray("logs")?.length() ?: 0
            when {
                call.headers["CONTENT-ENCODING"] != "gzip" || body == null -> JSONObject().put("success", false).put("message", "body not gzipped JSON")
                count == 0 -> JSONObject().put("success", false).put("message", "no logs")
                !acceptLogs -> JSONObject().put("success", false).put("message", "logs refused")
                else -> {
                    logRequests += body
                    JSONObject().put("success", true).put("message", "$count logs received")
                }
            }
        }
    }

    /** Decodes the CCU body (99 bytes and the server id); a body of another length is refused. */
    private fun heartbeat(call: StandInServer.Call, standby: Boolean, status: Int): JSONObject {
        val raw = call.raw
        if (raw.size < 99 || raw.size != 99 + raw[48]) return JSONObject().also { call.status = 400 }
        val bytes = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val head = LongArray(6) { bytes.long }
        val serverId = String(ByteArray(bytes.get().toInt()).also { bytes.get(it) })
        val tail = LongArray(6) { bytes.long }
        val country = String(ByteArray(2).also { bytes.get(it) })
        heartbeats += Ccu(
            standby, call.headers["X-CCU-ACTIVE-STATUS"], head[0], head[1], head[2], head[3], head[4], head[5], serverId,
            tail[0], tail[1], tail[2], tail[3], tail[4], tail[5], country
        )
        call.status = status
        return JSONObject()
    }
}
