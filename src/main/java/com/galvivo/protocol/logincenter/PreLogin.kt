/*
 * Pre-login call: points the shared login-center request at the pre-login URL and, on reply, reads
 * vid, platform and uid from the decrypted JSON.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class PreLogin : LoginCenter() {

    /**
     * Set only by toResponse; reading it earlier throws.
     */
    lateinit var response: PreLoginResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PreLoginResponse(coreResponse)
    }

    class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var vid = ""
        var platform = ""
        var uid = ""
        init {
            // Runs after the LoginCenterResponse constructor, so isSuccess already reflects the
            // parsed errno; on failure the three fields stay empty.
            if (isSuccess) {
                try {
                    vid = contentJSONObject.optString("vid")
                    platform = contentJSONObject.optString("platform")
                    uid = contentJSONObject.optString("uid")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
