/*
 * Signs in on the AuthV4 server and builds the player info from the answer's "data" object and
 * "list" array.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class SignIn : AuthV4() {
    lateinit var response: SignInResponse
        private set

    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        /** The other providers linked to the player. */
        val list: JSONArray? = contentJSONObject.optJSONArray("list")
        /**
         * Either argument may be null, since optJSONObject and optJSONArray yield null for missing
         * keys. data and list must stay declared above this line.
         */
        val playerInfo = readPlayerInfo(data, list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }
}
