package com.galvivo.core

class Response(val request: Request, var result: Result) {
    var httpStatusCode: Int = -1
    /** Header names match whatever their case, as HTTP defines them. */
    val header: MutableMap<String, String> = java.util.TreeMap(String.CASE_INSENSITIVE_ORDER)
    var content: ByteArray? = null
    var connectLatency: Long = 0
    var transportLatency: Long = 0
    var responseLatency: Long = 0
    var networkType: String? = null
    var sessionGuid: String = ""
    var sessionIndex: Int = 0

    val isSuccess: Boolean
        get() = result.isSuccess

    /** True when no HTTP answer came back; an answer other than 200 is Failed but not a failure. */
    val isFailure: Boolean
        get() = result.isFailure

    override fun toString() = "Response($httpStatusCode, $result, ${content?.size ?: 0} bytes, ${responseLatency}ms)"
}
