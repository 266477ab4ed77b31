/*
 * Asks the AuthV4 server for a provider's auth data. The token, token value, target key and player
 * info are all read from the answer's "data" object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GetAuthIdp : AuthV4() {
    lateinit var response: GetAuthIdpResponse
        private set

    class GetAuthIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        /**
         * Null when data is missing or lacks "idp_token". When the key is present but not numeric,
         * optLong yields 0.
         */
        val idpToken: Long? = data?.takeIf { it.has("idp_token") }?.optLong("idp_token")
        /**
         * optString gives "" for a missing key, so the value is null only when data itself is
         * missing.
         */
        val idpTokenValue: String? = data?.optString("idp_token_value")
        val targetKey: String? = data?.optString("target_key")
        val playerInfo = readPlayerInfo(data)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAuthIdpResponse(coreResponse)
    }
}
