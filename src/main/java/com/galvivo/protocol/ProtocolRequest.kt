package com.galvivo.protocol

import com.galvivo.core.Request
import com.galvivo.core.Response
import org.json.JSONObject

/**
 * Base of every server request: subclasses put their body keys into jsonBody, build coreRequest
 * (url, headers, encoded body) in toCoreRequest and read the answer in toResponse.
 */
open class ProtocolRequest {
    val jsonBody = JSONObject()
    val coreRequest = Request()

    internal open fun toCoreRequest(): Request = coreRequest

    internal open fun toResponse(coreResponse: Response) {}
}
