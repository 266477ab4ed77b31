package com.galvivo.core

/**
 * One HTTP request as Network.sync sends it. Timeouts start from the configured values.
 */
class Request {
    enum class MethodType(val value: String) { GET("GET"), POST("POST") }

    enum class ContentType(val value: String) {
        JSON("application/json"),
        TEXT_PLAIN("text/plain"),
        OCTET_STREAM("application/octet-stream"),
        GZIP("gzip")
    }

    var url: String = ""
    var method: MethodType = MethodType.POST
    var contentType: ContentType = ContentType.JSON
    val header: MutableMap<String, String> = mutableMapOf()
    var body: ByteArray = ByteArray(0)
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds
    /** False keeps Network.observer from seeing this request's response. */
    var sendObserver: Boolean = true
    var printNetworkLog: Boolean = true

    override fun toString() = "Request(${method.value} $url, ${contentType.value}, header=$header, body=${body.size} bytes)"
}
