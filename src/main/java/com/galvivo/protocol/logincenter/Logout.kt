/*
 * Sends logout with vid, sessionkey, uid and token to UrlManager.LoginCenter.logout, and wraps the
 * answer as a plain LoginCenterResponse.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Ends the session of the logged-in vid. The answer carries only errno and error.
 */
class Logout : LoginCenter() {

    init {
        jsonBody.run {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_token)
        }
    }

    /**
     * Unset until toResponse runs, so reading it earlier throws. It has no private setter.
     */
    lateinit var response: LoginCenterResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginCenterResponse(coreResponse)
    }
}
