/*
 * Base for the v1 push requests and the errno/error reply envelope. Subclasses set their URL and
 * body keys and then call toCoreRequest here. That method runs putCI on jsonBody, writes the JSON
 * text as the request body and delegates to ProtocolRequest. PushResponse parses errno and error,
 * and subclass responses gate their own parsing on the resulting isSuccess.
 */
package com.galvivo.protocol.push

import com.galvivo.core.Logger
import com.galvivo.core.Request as CoreRequest
import com.galvivo.core.Response as CoreResponse
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Push : ProtocolRequest() {
    /* ===================================
      override
      =================================== */
    /**
     * toCoreRequest()
     *
     * @return CoreRequest
     */
    internal override fun toCoreRequest(): CoreRequest {
        // putCI must run before toString, or whatever it adds would not reach the serialised body.
        jsonBody.putCI()
        // Kotlin's toByteArray encodes the JSON text as UTF-8 by default.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * toResponse()
     *
     * @param coreResponse CoreResponse
     */
    internal override fun toResponse(coreResponse: CoreResponse) {
    }

    /* ===================================
      push response
      =================================== */
    /**
     * push
     * response format : errno, error
     */
    open class PushResponse internal constructor(coreResponse: CoreResponse) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 whenever the transport fails or errno cannot be read, so isSuccess is true only
         * for an errno of exactly 0 from the server.
         */
        var errno = -1
        var error = ""
        override val isSuccess: Boolean
            get() = errno == 0

        init {
            try {
                // A failed transport response is not parsed at all, and errno keeps its default of
                // -1.
                if (coreResponse.isSuccess) {
                    // A missing or non-numeric errno lands in the catch below. A missing error
                    // leaves error empty.
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
