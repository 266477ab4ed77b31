/*
 * Requests a provider token through the encrypted AuthV4 flow. init puts a fixed set of app,
 * device, locale and provider keys into jsonBody. toCoreRequest sets the endpoint URL, then lets
 * AuthV4 sign and encrypt the body. toResponse builds an IdpResponse that reads idp_id,
 * idp_user_id and idp_token from the decrypted "data" object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class AuthIdpToken : AuthV4() {
    /**
     * Set only by toResponse, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: IdpResponse
        private set

    class IdpResponse : AuthV4Response {
        var idpId: String? = null
        var idpUserId: String? = null
        var idpToken: String? = null
        var data : JSONObject ?= null

        constructor(coreResponse: Response) : super(coreResponse) {
            // This is AuthV4Response's result-code check, so the fields are read only for result
            // codes 0, 2100 or 2300.
            if (super.isSuccess) {
                try {
                    // Without a "data" object all four fields stay null; keys missing inside it
                    // come back as empty strings from optString.
                    this.data = contentJSONObject.optJSONObject("data") ?.also {
                        idpId = it.optString("idp_id")
                        idpUserId = it.optString("idp_user_id")
                        idpToken = it.optString("idp_token")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // An exception forces resultCode to -1, which makes isSuccess false.
                    resultCode = -1

                    resultMsg = "[Exception] $e"
                }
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
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_idp_code)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_redirect_uri)
    }

    override fun toCoreRequest(): Request {
        // The URL must be in place before super.toCoreRequest, which serializes, signs and
        // encrypts the body and returns the request.
        coreRequest.url = UrlManager.AuthV4.authIdpToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // AuthV4's toResponse does nothing, so all parsing happens in IdpResponse.
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }
}
