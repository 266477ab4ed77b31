/*
 * Requests a generated guest account and hands back the reply's JSON with its "type" field set to
 * "guest/create".
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GuestGenerate : SocialApi() {
    internal var tempData = 0

    lateinit var response: GuestGeneratedResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.SocialApi.guestGenereate
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = GuestGeneratedResponse(coreResponse)
    }

    class GuestGeneratedResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var jsonResponseData: JSONObject = JSONObject();

        init {
            // Only a reply with error_code 0 is relabelled; otherwise jsonResponseData stays an
            // empty JSONObject.
            if (this.isSuccess) {
                try {
                    this.jsonResponseData = this.contentJSONObject

                    // Any existing "type" is dropped and replaced, so the stored value is
                    // "guest/create" whatever the server sent.
                    if (this.jsonResponseData.has("type")) this.jsonResponseData.remove("type")
                    this.jsonResponseData.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A failure here sets errorCode to -1, making isSuccess false even if the
                    // server returned 0.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

}
