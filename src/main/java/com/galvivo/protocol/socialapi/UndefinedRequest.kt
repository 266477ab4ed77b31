/*
 * Sends a SocialApi request to a caller-chosen path, reading the reply only through the shared
 * error_code envelope.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UndefinedRequest : SocialApi() {
    lateinit var response: UndefinedRequestResponse
        private set

    override fun toCoreRequest(): Request {
        // A blank subPath falls back to deviceRegistered; otherwise subPath is appended verbatim,
        // e.g. "x/y" yields undefinedRequest followed directly by "x/y".
        if (subPath.isBlank()) {
            this.coreRequest.url = UrlManager.SocialApi.deviceRegistered
        } else {
            this.coreRequest.url = UrlManager.SocialApi.undefinedRequest + subPath
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = UndefinedRequestResponse(coreResponse)
    }

    class UndefinedRequestResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse)
}
