package com.galvivo.iapv4

import com.galvivo.Analytics.AnalyticsRevenue
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.logger.LoggerImpl
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Sends again the purchase requests whose answer IapV4Network did not accept: each one up to
 * MAX_TRY times, retryIntervalMillis apart, until its answer is accepted (and its revenue
 * sent), then it is dropped.
 */
internal object IapV4LogSender {
    private const val MAX_TRY = 3
    var retryIntervalMillis = 10_000L
    private val executor = Executors.newSingleThreadScheduledExecutor()

    fun offer(url: String, body: String, revenue: AnalyticsRevenue?) {
        LoggerImpl.d("[HiveIAPLogSender] offer $url")
        schedule(url, body, revenue, 1)
    }

    private fun schedule(url: String, body: String, revenue: AnalyticsRevenue?, tryCount: Int) {
        executor.schedule({
            val response = Network.sync(Request().apply {
                this.url = url
                this.body = body.toByteArray()
            })
            val result = if (response.isSuccess) {
                runCatching { JSONObject(response.content?.toString(Charsets.UTF_8) ?: "").getInt("result_code") }.getOrDefault(-1)
            } else -1
            when {
                IapV4Network.sendAnalyticsRevenue(result, revenue) -> LoggerImpl.d("[HiveIAPLogSender] sent $url")
                tryCount < MAX_TRY -> schedule(url, body, revenue, tryCount + 1)
                else -> LoggerImpl.w("[HiveIAPLogSender] dropped after $MAX_TRY tries: $url ($result)")
            }
        }, retryIntervalMillis, TimeUnit.MILLISECONDS)
    }
}
