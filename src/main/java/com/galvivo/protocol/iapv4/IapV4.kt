/*
 * Base of the IAP requests. Subclasses set the url, toCoreRequest serializes jsonBody into the
 * body, and toResponse parses result_code and result_msg into an IapV4Response.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/** A request to the IAP server: a JSON body; the answer carries result_code and result_msg. */
open class IapV4 : ProtocolRequest() {
    lateinit var response: IapV4Response
        private set

    /** iapV4Result stays -1 when no JSON answer with a result_code came back. */
    open class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var iapV4Result = -1
        var iapV4ResultMsg = ""

        /**
         * Only a result_code of 0 counts as success, so a transport success whose answer carries
         * result_code 3 still fails.
         */
        override val isSuccess: Boolean
            get() = iapV4Result == 0

        init {
            try {
                // When coreResponse failed, the body is not read and the fields keep -1 and "".
                if (coreResponse.isSuccess) {
                    // getInt throws when result_code is missing or not numeric, so such an answer
                    // ends in the catch with -1.
                    iapV4Result = contentJSONObject.getInt("result_code")
                    iapV4ResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV4Result = -1
                iapV4ResultMsg = "[Exception] $e"
            }
        }

        override fun toString() = "IapV4Response($result, $iapV4Result, $iapV4ResultMsg, $contentString)"
    }

    override fun toCoreRequest(): Request {
        // putCI runs before serializing, so its changes reach the body. Anything put into jsonBody
        // after this line is not sent.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = IapV4Response(coreResponse)
    }
}
