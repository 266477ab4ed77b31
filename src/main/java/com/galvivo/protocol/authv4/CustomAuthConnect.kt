package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class CustomAuthConnect : AuthV4() {
    lateinit var response: CustomAuthConnectResponse
        private set

    class CustomAuthConnectResponse : AuthV4Response {
        var idpUserId = ""
        var idpId = ""
        var playerId = 0L
        var data : JSONObject ?= null

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                this.data = contentJSONObject.optJSONObject("data") ?.also {
                    playerId = it.optLong("player_id")
                    idpUserId = it.optString("idp_user_id")
                    idpId = it.optString("idp_id")
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1

                resultMsg = "[Exception] $e"
            }
        }
    }

    init {
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_did)
        put(jsonBody, HiveKeys.KEY_sdk_version)
        put(jsonBody, HiveKeys.KEY_os_version)
        put(jsonBody, HiveKeys.KEY_os_api_level)
        put(jsonBody, HiveKeys.KEY_os)
        put(jsonBody, HiveKeys.KEY_device_model)
        put(jsonBody, HiveKeys.KEY_hive_country)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_player_id)
        put(jsonBody, HiveKeys.KEY_custom_auth_key)
    }

    override fun toCoreRequest(): Request {
        getCoreRequest().url = UrlManager.AuthV4.getCustomAuthConnect()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthConnectResponse(coreResponse)
    }
}
