package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONObject

/**
 * Base of the promotion server's requests: the JSON body is POSTed to url. The answer is JSON with
 * result_code (0 is success) and result_msg; a successful answer is handed to read.
 */
open class PromotionV2(private val url: () -> String) : ProtocolRequest() {
    lateinit var response: PromotionV2Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = PromotionV2Response(coreResponse)
        if (response.isSuccess) {
            runCatching { read(response.contentJSONObject) }.onFailure { Logger.protocolLog(it.toString(), Logger.LogType.Warning) }
        }
    }

    /** Reads this request's own fields from a successful answer. */
    protected open fun read(json: JSONObject) {}

    open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMsg = ""

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
