/*
 * Sends the active-user session log call and reads back the session limits the server returns. The
 * init block puts the listed keys, including the sessions key, into jsonBody. toCoreRequest sets
 * the session-log URL before the base class finishes the request. toResponse wraps the reply in
 * SessionLogResponse, and it must run before response is read.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class SessionLog : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_sessions)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    lateinit var response: SessionLogResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SessionLogResponse(coreResponse)
    }

    class SessionLogResponse(coreResponse: Response) :
        ActiveUser.ActiveUserResponse(coreResponse) {

        /**
         * One session and a time of 0 remain whenever the reply fails, lacks "config", or lacks
         * these keys.
         */
        var session_max_num = 1
        var session_max_time = 0

        init {
            if (isSuccess) {
                try {
                    val config = contentJSONObject.optJSONObject("config")
                    if (null != config) {
                        // The fallbacks match the field defaults, so a config of
                        // {"session_max_num": 3} yields 3 and 0.
                        session_max_num = config.optInt("session_max_num", 1)
                        session_max_time = config.optInt("session_max_time", 0)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

}
