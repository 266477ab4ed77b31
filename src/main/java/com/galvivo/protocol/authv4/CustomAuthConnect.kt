/*
 * Sends a custom auth key together with app, device, locale and player id fields through the
 * encrypted AuthV4 flow. toCoreRequest sets the customAuthConnect URL before AuthV4 signs and
 * encrypts the body. toResponse builds a CustomAuthConnectResponse, which reads player_id,
 * idp_user_id and idp_id from the decrypted "data". Its playerInfo turns that same object into a
 * PlayerInfo through readPlayerInfo.
 */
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
        /**
         * Recomputed on each access; it is null unless the result code counts as success and
         * "data" was present.
         */
        val playerInfo get() = readPlayerInfo(data)
        /** The custom provider's id. */
        val providerName get() = idpId

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                // Unlike IdpResponse, this is read without checking the result code; any exception
                // sets resultCode to -1.
                this.data = contentJSONObject.optJSONObject("data") ?.also {
                    // Missing values fall back to 0L for the player id and to empty strings for
                    // the ids.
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
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_custom_auth_key)
    }

    override fun toCoreRequest(): Request {
        // The URL must be set before super.toCoreRequest builds the encrypted request.
        coreRequest.url = UrlManager.AuthV4.customAuthConnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // AuthV4's toResponse does nothing, so every field comes from this constructor.
        response = CustomAuthConnectResponse(coreResponse)
    }
}
