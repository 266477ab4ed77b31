/*
 * Asks whether a player is a gamer id. The flag, the provider user id and the target key are read
 * from the answer's "data" object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class IsGamerId : AuthV4() {
    lateinit var response: IsGamerIdResponse
        private set

    class IsGamerIdResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        /**
         * False both when data is missing and when it lacks "is_gamer_id", so an empty answer
         * reads as not a gamer id.
         */
        val isGamerId: Boolean = data?.optBoolean("is_gamer_id") ?: false
        val idpUserId: String? = data?.optString("idp_user_id")
        val targetKey: String? = data?.optString("target_key")
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.isGamerId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IsGamerIdResponse(coreResponse)
    }
}
