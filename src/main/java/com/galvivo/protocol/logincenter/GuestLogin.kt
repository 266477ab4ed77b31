/*
 * Builds the guest login request. The init block puts vid, sessionkey and platform into jsonBody,
 * toCoreRequest sets the login center url, and toResponse reads back the vid and session key.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Guest login by device. With a stored guest vid and session the same guest is resumed; without
 * them the login center issues a new guest vid.
 */
class GuestLogin : LoginCenter() {

    /**
     * This runs at construction, so these keys are in jsonBody before any caller adds more and
     * before toCoreRequest runs.
     */
    init {
        jsonBody.run {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
        }
    }

    /**
     * Assigned only in toResponse, after LoginCenter's own handling; reading it before then
     * throws.
     */
    lateinit var response: GuestLoginResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var guestVid = ""
        var guestSessionkey = ""

        init {
            // Both fields stay "" on a failed answer. optString also yields "" for missing keys,
            // so a success without "vid" leaves guestVid blank.
            if (isSuccess) {
                try {
                    guestVid = contentJSONObject.optString("vid")
                    guestSessionkey = contentJSONObject.optString("sessionkey")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
