/*
 * Fetches a login token from UrlManager.AuthV4.talkplusGetToken and reads it out of the answer's
 * "data" object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GetHiveTalkPlusLoginToken : AuthV4() {
    lateinit var response: GetHiveTalkPlusLoginTokenResponse
        private set

    class GetHiveTalkPlusLoginTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        /**
         * Null only when the answer has no "data" object. A "data" object without the key gives
         * "", so callers should check for blank as well as null.
         */
        val hiveTalkPlusLoginToken: String? = data?.optString("hive_talk_plus_login_token")
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.talkplusGetToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetHiveTalkPlusLoginTokenResponse(coreResponse)
    }
}
