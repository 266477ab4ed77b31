/*
 * Sends one concurrent-user report as a fixed-size, little-endian binary POST and, if that attempt
 * fails, resends it once to a standby endpoint. CcuRequest takes a snapshot of time, account and
 * configuration values when it is built, and packs them into the body through setBodyData.
 * concurrent builds one request and sends it synchronously on a new thread. On failure it sets a
 * status header, switches the URL and rebuilds the body before the second send. The callback
 * receives whichever response came last, on that worker thread.
 */
package com.galvivo.analytics

import com.galvivo.core.Configuration
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AnalyticsNetwork {

    class CcuRequest(
        var activeTime: Long,
        var playTime: Long,
        var playOutTime: Long,
        var prevLatencyTime: Long
    ) {

        val request: Request
        val dateTime: Long
        val account: HiveLifecycle.HiveAccount
        val appIndex: Long
        val serverId: String
        var serverIdSize: Int
        var prevLatency: Long
        val timestampMillis: Long
        val uid: Long
        val hiveCountry: String

        var byteBuffer: ByteBuffer
        var bodyByteLength: Int


        init {
            request = Request()

            val hiveTime = HiveTime.hiveTime    // NOTE - Milli sec
            // Converts to whole seconds by truncation, so 5_999 ms becomes 5.
            dateTime = hiveTime.time / 1000 // NOTE - Sec

            account = HiveLifecycle.account
            appIndex = Configuration.appindex.toLong()
            serverId = Configuration.serverId
            serverIdSize = serverId.length

            prevLatency = prevLatencyTime
            // The 99 fixed bytes are twelve 8-byte longs, the one-byte serverId length and two
            // country bytes. Adding serverIdSize assumes each serverId character encodes to
            // exactly one byte.
            bodyByteLength = 99 + serverIdSize

            timestampMillis = HiveTime.hiveTimeTimestamp.time
            uid = account.uid?.toLong() ?: 0L
            // Two spaces keep the country field at its two-byte width when the country is unknown.
            hiveCountry = if(Configuration.hiveCountry == "UNKNOWN") "  " else Configuration.hiveCountry

            byteBuffer = ByteBuffer.allocate(bodyByteLength)
            // The first attempt carries 0 as the standby timestamp. reloadBody is false because
            // the body is assigned to the request a few lines below.
            setBodyData(0L, prevLatency, false)

            request.url = UrlManager.ActiveCcu.ccu
            request.method = Request.MethodType.POST
            request.contentType = Request.ContentType.OCTET_STREAM
            // Content-Length is set only once, and it stays correct after a rebuild because
            // setBodyData always allocates the same bodyByteLength.
            request.header["Content-Length"] = bodyByteLength.toString()
            request.body = byteBuffer.array()
            request.connectTimeoutSeconds = 15
            request.readTimeoutSeconds = 15
            request.sendObserver = false
            request.printNetworkLog = false
        }


        // Builds the little-endian CCU body; with reloadBody the request body is replaced as well.
        fun setBodyData(timestampMillisStandby: Long, preLatency: Long, reloadBody: Boolean) {
            // Allocating a fresh buffer on each call means a rebuild overwrites the previous body
            // instead of appending to it.
            byteBuffer = ByteBuffer.allocate(bodyByteLength)
            // Errors while packing are only logged, and the buffer keeps whatever was written
            // before the failure.
            runCatching {
                byteBuffer
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(dateTime)
                    .putLong(appIndex)
                    .putLong(account.vid?.toLong() ?: 0L)
                    .putLong(account.did?.toLong() ?: 0L)
                    .putLong(Configuration.sessionId)
                    .putLong(playTime)
                    .put(serverIdSize.toByte())

                // The length byte is written even when serverId is blank, in which case no name
                // bytes follow it.
                if (!serverId.isBlank()) byteBuffer.put(serverId.toByteArray())

                byteBuffer
                    .putLong(playOutTime)
                    .putLong(preLatency)
                    .putLong(timestampMillis)
                    .putLong(timestampMillisStandby)
                    .putLong(uid)
                    .putLong(activeTime)
                    .put(hiveCountry.toByteArray())

            }.onFailure { t ->
                Logger.w("[AnalyticsNetwork] CCURequest body configuration failed.\n${t.message}")
            }

            if (reloadBody) {
                request.body = byteBuffer.array()
            }
        }

    }

    fun concurrent(
        activeTime: Long,
        playTime: Long,
        playOutTime: Long,
        prevLatency: Long,
        callback: (Response) -> Unit
    ) {
        val ccuRequest = CcuRequest(activeTime, playTime, playOutTime, prevLatency)
        Thread {
            var ccuResponse = Network.sync(ccuRequest.request)
            var retry = false
            var clientActiveStatus = ""
            if (ccuResponse.isFailure) {
                retry = true
                clientActiveStatus = when (ccuResponse.result.code) {
                    Result.Code.Timeout -> "timeout"
                    else -> {
                        // Other failures report their message, cut to its first 255 characters.
                        if (ccuResponse.result.message.length > 255) {
                            ccuResponse.result.message.substring(0 until 255)
                        } else {
                            ccuResponse.result.message
                        }
                    }
                }
            } else if (ccuResponse.httpStatusCode / 100 < 3) {
                retry = false
                clientActiveStatus = ""
            } else {
                retry = true
                clientActiveStatus = ccuResponse.httpStatusCode.toString()
            }

            // There is at most one retry, and the standby response is passed on whether or not it
            // succeeds.
            if (retry) {
                ccuRequest.request.header["X-Ccu-Active-Status"] = clientActiveStatus
                ccuRequest.request.url = UrlManager.StandByCcu.ccu
                // Rebuilds the body with the current time as the standby timestamp. Reloading is
                // required, because without it the request would resend the first body.
                ccuRequest.setBodyData(
                    HiveTime.hiveTimeTimestamp.time,
                    prevLatency,
                    true
                )
                ccuResponse = Network.sync(ccuRequest.request)
            }

            callback(ccuResponse)
        }.start()
    }

}
