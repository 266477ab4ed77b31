/*
 * Sends the AuthV4 disconnect request. The url is set before AuthV4 builds the request, and after
 * AuthV4's own handling the answer becomes a plain AuthV4Response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Disconnect : AuthV4() {
    lateinit var response: AuthV4Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.disconnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AuthV4Response(coreResponse)
    }
}
