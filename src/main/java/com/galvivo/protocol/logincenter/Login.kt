package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Account login: the uid and its session from the account web screen, with the device's guest vid
 * and session. The answer gives the account's vid and session, or the select page when the player
 * must choose between the guest vid and the vid already used by the account.
 */
class Login : LoginCenter() {

    init {
        jsonBody.run {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_token)
        }
    }

    lateinit var response: LoginResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accountVid = ""
        var accountSessionkey = ""
        /**
         * Non-blank when the player must select a vid; usedVid is then the account's own vid. A
         * blacklisted account (errno 2000) still gets its vid and session.
         */
        var selectUrl = ""
        var usedVid = ""

        init {
            if (isSuccess || errno == 2000) {
                try {
                    accountVid = contentJSONObject.optString("vid")
                    accountSessionkey = contentJSONObject.optString("sessionkey")
                    selectUrl = contentJSONObject.optString("select_url")
                    usedVid = contentJSONObject.optString("used_vid")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
