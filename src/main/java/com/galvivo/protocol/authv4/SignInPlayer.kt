/*
 * Signs in a chosen player on the AuthV4 server and keeps the answer's "data" array as it stands.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class SignInPlayer : AuthV4() {
    lateinit var response: SignInPlayerResponse
        private set

    /**
     * data is null when the answer's "data" is missing or is not an array; its entries are not
     * checked here.
     */
    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** The providers linked to the player, each with its player_id. */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }
}
