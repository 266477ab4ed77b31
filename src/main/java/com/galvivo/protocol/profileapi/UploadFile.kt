/*
 * Sends a profile file upload to UrlManager.ProfileApi.uploadFile. After ProfileApi's handling,
 * the answer is wrapped as a plain ProfileApiResponse.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UploadFile : ProfileApi() {
    lateinit var response: ProfileApiResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileApiResponse(coreResponse)
    }
}
