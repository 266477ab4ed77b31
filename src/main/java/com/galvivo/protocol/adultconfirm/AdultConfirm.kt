/*
 * Sends an adult-confirmation request and reads a Y/N result from the reply. toCoreRequest adds
 * the CI data to jsonBody and serializes it as the request body. AdultConfirmResponse reads
 * "result" and "result_msg" and judges success by that result.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import java.util.Locale

open class AdultConfirm : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        // putCI has to run before serialization so that its fields end up in the body bytes.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

    }

    open class AdultConfirmResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var adultConfirmResult: String? = null
        var adultConfirmResultMsg: String? = null

        init {
            try {
                // This checks the raw response rather than the isSuccess override below, which
                // would still see a null result at this point.
                if (coreResponse.isSuccess) {
                    adultConfirmResult = contentJSONObject.optString("result")
                    adultConfirmResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // Clearing the result makes isSuccess false after a failure. Because that getter
                // upper-cases with Locale.US, a lowercase "n" still counts as success.
                adultConfirmResult = null
                adultConfirmResultMsg = "[Exception] $e"
            }
        }

        // A definite "Y" or "N" answer counts as success
        override val isSuccess: Boolean
            get() = adultConfirmResult?.uppercase(Locale.US) == "Y" || adultConfirmResult?.uppercase(Locale.US) == "N"
    }
}
