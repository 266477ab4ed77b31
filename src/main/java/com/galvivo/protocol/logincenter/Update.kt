/*
 * Update call: adds vid, session key, platform, uid, token and update_vid keys to the base request
 * body and sends it to the update URL. It then reads the returned vid and sessionkey into
 * UpdateResponse.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Update : LoginCenter() {

    /**
     * Runs after LoginCenter's init, so these keys are put after the base ones.
     */
    init {
        jsonBody.run {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_token)
            put(HiveKeys.KEY_update_vid)
        }
    }

    /**
     * Assigned in toResponse; accessing it before then throws.
     */
    lateinit var response: UpdateResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.update

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }

    class UpdateResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {

        var accountVid = ""
        var accountSessionkey = ""

        init {
            // Fields stay empty unless errno is 0 or 2300; a parse failure resets errno to -1 and
            // records the exception text.
            if (this.isSuccess) {
                try {
                    accountVid = contentJSONObject.optString("vid")
                    accountSessionkey = contentJSONObject.optString("sessionkey")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
