package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * The agreement log: tells the ActiveUser gateway which agreement version (and scheme data) this
 * device, or the logged-in vid, has agreed to. The answer carries only errno and error.
 */
class Agreement : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    lateinit var response: ActiveUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ActiveUserResponse(coreResponse)
    }
}
