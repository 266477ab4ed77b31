/*
 * Fetches the list of identity providers from UrlManager.AuthV4.idp and keeps the answer's "data"
 * as a raw JSONArray.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class Idp : AuthV4() {
    lateinit var response: IdpResponse
        private set

    /**
     * optJSONArray yields null when "data" is missing or is not an array, so readers must handle
     * null.
     */
    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** The providers the game offers, each with its idp_id. */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }
}
