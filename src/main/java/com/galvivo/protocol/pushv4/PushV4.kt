package com.galvivo.protocol.pushv4

import com.galvivo.core.Request as CoreRequest
import com.galvivo.core.Response as CoreResponse
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/** Base of the push v4 server's requests: a plain JSON body with the common keys; the answer is plain JSON. */
open class PushV4 : ProtocolRequest() {
    internal override fun toCoreRequest(): CoreRequest {
        jsonBody.putCI()
        coreRequest.contentType = CoreRequest.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: CoreResponse) {
    }

    /**
     * Succeeds on an HTTP 200 answer; otherwise reason holds the server's "reason" or the
     * transport's message. isFailure means no answer came back at all.
     */
    open class PushV4Response internal constructor(coreResponse: CoreResponse) : ProtocolResponse(coreResponse) {
        var reason = ""

        val isFailure: Boolean
            get() = result.isFailure

        init {
            if (!isSuccess) reason = contentJSONObject.optString("reason").ifBlank { result.message }
        }
    }
}
