/*
 * Signs in through a custom identity provider at UrlManager.AuthV4.customAuthSignInIdp. The
 * answer's "data" object gives both the player info and the provider id.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class CustomAuthSignInIdp : AuthV4() {
    lateinit var response: CustomAuthSignInIdpResponse
        private set

    class CustomAuthSignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * This is declared first because Kotlin runs initializers top-down and the next two read
         * it. It is null when the answer has no "data" object.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        val playerInfo = readPlayerInfo(data)
        /** The custom provider's id. */
        val providerName: String? = data?.optString("idp_id")
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.customAuthSignInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthSignInIdpResponse(coreResponse)
    }
}
