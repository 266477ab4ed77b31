/*
 * Performs one blocking HTTP exchange per call and turns it into a Response, mapping caught
 * exceptions to result codes instead of letting them escape. sync resolves a mirror URL,
 * configures an HttpURLConnection, writes the body for non-GET methods, then reads the status,
 * headers and decompressed body into the response. The finally block fills the latency fields and
 * the network type and closes the connection. Only after that is the shared observer called. Each
 * call also takes the next session index from NetworkSessionDelimiter, including calls that fail.
 */
package com.galvivo.core

import com.galvivo.protocol.UrlManager
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs

object Network {
    /**
     * The result is the absolute nanosecond difference divided with integer truncation, so
     * 2,999,999 ns gives 2 ms. The end time defaults to now.
     */
    private fun elapsedMilliTime(timeBefore: Long, timeAfter: Long = System.nanoTime()): Long {
        return abs(timeAfter - timeBefore) / 1000000
    }

    /**
     * Network 취급 과정을 유저에도 알려주기 위해 추가하는 로그 함수
     * */
    private fun syncLog(request: Request, string: String, type: Logger.LogType = Logger.LogType.Debug) {
        // Logging is switched per request, so a quiet request leaves no trace here, including its
        // errors.
        if (request.printNetworkLog) {
            Logger.coreLog(string, type)
        }
    }

    /**
     * This is a single callback for the whole object, run with the finished Response as receiver
     * at the end of every sync call that allows it. Null disables it.
     */
    internal var observer: (Response.() -> Unit)? = null


    /**
     * Networking (Synchronized)
     * */
    fun sync(request: Request): Response {
        // The response starts as Failed, so it keeps that code on any path that neither reaches
        // the HTTP 200 check nor hits a catch.
        val response =
            Response(request = request, result = Result(Result.Code.Failed)).apply {
                sessionGuid = NetworkSessionDelimiter.currentSessionGuid()
                sessionIndex = NetworkSessionDelimiter.incrementAndGetSessionIndex()
            }
        var connection: HttpURLConnection? = null

        // This value is used only to tag log lines so that one call's entries can be matched up.
        val hashId = request.hashCode()

        // -1 marks that the status line was never read. The finally block replaces it.
        var timeBeforeSend: Long = -1
        val timeBeforeProcess = System.nanoTime()
        syncLog(request, "Network [$hashId] Start network sync. $request")
        try {
            // The mirror setting, when it maps this host and path, sends the call elsewhere.
            val url = UrlManager.getMirrorUrl(request.url) ?: request.url
            if (url != request.url) syncLog(request, "Network [$hashId] mirror url: $url")
            // A URL whose connection is not HTTP fails this cast, and the general Exception
            // handler reports it as Unknown.
            connection = ((URL(url)).openConnection()) as HttpURLConnection
            if (connection is HttpsURLConnection) {
                // This verifier delegates to the platform default and returns its answer
                // unchanged; it only adds a log line.
                connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                    val verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    syncLog(request, "Network [$hashId] ($hostname) host verifier: $verified")
                    verified
                }
            }
            connection.requestMethod = request.method.value
            connection.useCaches = false
            connection.instanceFollowRedirects = true
            // Seconds are converted to milliseconds, so 30 becomes 30000. Zero means no timeout
            // for HttpURLConnection.
            connection.readTimeout = request.readTimeoutSeconds * 1000
            connection.connectTimeout = request.connectTimeoutSeconds * 1000
            request.header?.forEach {
                connection.setRequestProperty(it.key, it.value)
            }
            // addRequestProperty appends to any value the caller already set under the same key
            // rather than replacing it.
            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v${BuildConfig.LIBRARY_VERSION_NAME}")
            when (request.method) {
                Request.MethodType.GET -> connection.doOutput = false
                else -> {
                    // Fixed-length streaming needs the exact byte count before writing, and a null
                    // body counts as 0. Opening outputStream already connects, so the later
                    // connect() has no further effect for these methods.
                    connection.setFixedLengthStreamingMode(request.body?.size ?: 0)
                    connection.doOutput = true
                    connection.outputStream?.use {
                        it.write(request.body)
                        it.flush()
                    }
                }
            }
            connection.connect()
            connection.let {
                // Reading responseCode blocks until the status line arrives. timeBeforeSend is
                // taken after it, so connectLatency covers setup, upload and waiting, while
                // transportLatency covers reading headers and body.
                response.httpStatusCode = it.responseCode
                response.result.message = it.responseMessage
                timeBeforeSend = System.nanoTime()

                syncLog(request, "Network [$hashId] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

                // Only exactly 200 counts as Success. A 201 or 204 response keeps Failed even
                // though its body is still read.
                if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                    response.result.code = Result.Code.Success
                }
                // headerFields holds the status line under a null key, and that entry is skipped.
                // Only the first value of each multi-valued header is kept.
                for (entry in it.headerFields) {
                    if (entry.key != null)
                        response.header[entry.key!!] = entry.value[0]
                }
                syncLog(request, "Network [$hashId] response [Header Fields] : ${it.headerFields}")
                syncLog(request, "Network [$hashId] response [Content Encoding Type] : ${it.contentEncoding}")
                // getInputStream throws for error statuses such as 4xx and 5xx. In that case the
                // body is read from errorStream instead, or is empty when the server sent none.
                val inputStream: InputStream = runCatching {
                    when {
                        it.contentEncoding?.equals("gzip", true) == true -> {
                            GZIPInputStream(it.inputStream)
                        }
                        it.contentEncoding?.equals("deflate", true) == true -> {
                            // Inflater(false) expects zlib-wrapped deflate data, not raw deflate.
                            InflaterInputStream(it.inputStream, Inflater(false))
                        }
                        else -> {
                            it.inputStream
                        }
                    }
                }.getOrElse { throwable ->
                    syncLog(request, "Network [$hashId] response [ErrorStream] : $throwable")
                    it.errorStream ?: ByteArray(0).inputStream()
                }

                // Wrapping only when needed avoids buffering an already buffered stream twice.
                val bufferedInputStream = if (inputStream is BufferedInputStream) {
                    inputStream
                } else {
                    BufferedInputStream(inputStream, DEFAULT_BUFFER_SIZE)
                }
                // The whole body is read into memory, and use closes the stream even if the read
                // throws.
                val byteArray = bufferedInputStream.use {
                    it.readBytes()
                }

                // Text is decoded only for the log; the raw bytes are what gets stored. For
                // example, "application/json; charset=utf-8" matches "json".
                val content = when {
                    it.contentType?.contains("text/plain", ignoreCase = true) == true ||
                            it.contentType?.contains("text/html", ignoreCase = true) == true ||
                            it.contentType?.contains("json", ignoreCase = true) == true -> {
                        String(byteArray, Charsets.UTF_8)
                    }
                    it.contentType != null -> {
                        "Can't human-readable content type: ${it.contentType}"
                    }
                    else -> {
                        "No Content Type"
                    }
                }
                syncLog(request, "Network [$hashId] response [Content] : \n$content")
                response.content = byteArray
            }
        } catch (e: IllegalArgumentException) {
            // Raised for example by a negative timeout. MalformedURLException is an IOException,
            // so it does not land here.
            val msg = "Network [$hashId] IllegalArgumentException(${request.url}) : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = msg
            syncLog(request, msg, type = Logger.LogType.Error)
        } catch (e: MalformedURLException) {
            val msg = "Network [$hashId] Invalid Url(${request.url}) : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = msg
            syncLog(request, msg, type = Logger.LogType.Error)
        } catch (e: SocketTimeoutException) {
            val msg = "Network [$hashId] SocketTimeoutException(${request.url}) : $e"
            response.result.code = Result.Code.Timeout
            response.result.message = msg
            syncLog(request, msg, type = Logger.LogType.Error)
        } catch (e: Exception) {
            val msg = "Network [$hashId] Exception(${request.url}) : $e"
            response.result.code = Result.Code.Unknown
            // This appends instead of replacing, so an HTTP status message already stored stays
            // ahead of the error text.
            response.result.message += "\n $msg"
            syncLog(request, msg, type = Logger.LogType.Error)
        } catch (e: Throwable) {
            val msg = "Network [$hashId] Throwable(${request.url}) : $e"
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $msg"
            syncLog(request, msg, type = Logger.LogType.Error)
        } finally {
            val timeAfter = System.nanoTime()
            // When the status was never read, connectLatency equals the total time and
            // transportLatency is 0.
            if (timeBeforeSend == -1L) timeBeforeSend = timeAfter
            response.connectLatency = elapsedMilliTime(timeBeforeProcess, timeBeforeSend)
            response.transportLatency = elapsedMilliTime(timeBeforeSend, timeAfter)
            response.responseLatency = elapsedMilliTime(timeBeforeProcess, timeAfter)
            response.networkType = Platform.readNetworkType()
            // A call that got no answer while the device has no network is reported as NotConnected.
            if (response.isFailure && response.networkType == "notConnected") {
                response.result.code = Result.Code.NotConnected
            }
            // Errors from disconnect are swallowed so that cleanup cannot replace the outcome
            // already recorded.
            if (connection != null) {
                try {
                    connection.disconnect()
                } catch (e : Exception) {}
            }
        }
        // These log lines come after the finally block, so they show the final latency values.
        syncLog(request, "Network [$hashId] network connectLatency: ${response.connectLatency} ms.")
        syncLog(request, "Network [$hashId] network transportLatency: ${response.transportLatency} ms.")
        syncLog(request, "Network [$hashId] network sync ended. It took ${response.responseLatency} ms.")
        // Runs after cleanup for every outcome, failures included, unless the request opts out.
        if (request.sendObserver) observer?.invoke(response)
        return response
    }
}
