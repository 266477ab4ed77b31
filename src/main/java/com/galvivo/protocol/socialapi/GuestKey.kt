/*
 * Fetches a guest key and, when the reply carries both public_key and signature, exposes it as
 * JSON tagged with type "guest/create".
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GuestKey : SocialApi() {
    lateinit var response: GuestKeyResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.SocialApi.guestKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = GuestKeyResponse(coreResponse)
    }

    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject()
        init {
            // Unlike GuestGenerate, this gate checks only for the two fields and ignores
            // error_code. A reply missing either field keeps an empty jsonResponseData, while
            // errorCode still reflects the base parse.
            if (this.contentJSONObject.has("public_key") && this.contentJSONObject.has("signature")) {
                try {
                    this.jsonResponseData = this.contentJSONObject
                    if (this.jsonResponseData.has("type")) this.jsonResponseData.remove("type")
                    this.jsonResponseData.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // An exception here overrides the error_code parsed by the base class with -1.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

}
