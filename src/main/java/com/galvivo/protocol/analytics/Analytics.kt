/*
 * Builds a gzip-compressed JSON request and reads a success flag and message from its reply.
 * toCoreRequest sets JSON content type and gzip encoding headers, calls putCI on jsonBody,
 * compresses the serialized body and then hands the request to the base class. AnalyticsResponse
 * reads "success" and "message" from the reply body, and only that flag decides isSuccess.
 */
package com.galvivo.protocol.analytics

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Analytics : ProtocolRequest() {
    open class AnalyticsResponse : ProtocolResponse {
        var success = false
        var message: String? = null

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if (coreResponse.isSuccess) {
                    // Read only when the transport reported success; a missing or non-boolean
                    // field gives false.
                    success = this.contentJSONObject.optBoolean("success", false)

                    message = this.contentJSONObject.opt("message") as? String
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                // Any parse failure yields false, with the exception text kept in message.
                success = false

                message = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = success
    }

    override fun toCoreRequest(): Request {
        coreRequest.sendObserver = false
        coreRequest.printNetworkLog = false
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.header["Accept-Encoding"] = Request.ContentType.GZIP.value
        coreRequest.header["Content-Encoding"] = Request.ContentType.GZIP.value

        jsonBody.putCI()

        // If compression throws, the error is logged and the body is not assigned here.
        kotlin.runCatching {
            Crypto.gzip(jsonBody.toString())
        }.onSuccess {
            coreRequest.body = it
        }.onFailure {
            Logger.w("HiveProtocol", "[HiveProtocol - Analytics] gzip is failed.\nThrowable: ${it.message}")
        }

        return super.toCoreRequest()
    }

    /**
     * Leaves the reply unparsed; an AnalyticsResponse has to be built from the core response
     * separately.
     */
    override fun toResponse(coreResponse: Response) {}
}
