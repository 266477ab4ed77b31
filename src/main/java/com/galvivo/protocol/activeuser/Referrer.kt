/*
 * Defines the referrer request. The init block puts the body keys, among them the advertising id,
 * app version and referrer. toCoreRequest points coreRequest at UrlManager.ActiveUser.referrer,
 * and toResponse wraps the answer in a plain ActiveUserResponse.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Sends the install referrer of this device to the ActiveUser gateway once. The answer carries only
 * errno and error.
 */
class Referrer : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    /**
     * Set only in toResponse; reading it before request() has finished throws.
     */
    lateinit var response: ActiveUserResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is set each time the request is built, before the base class returns
        // coreRequest.
        coreRequest.url = UrlManager.ActiveUser.referrer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ActiveUserResponse(coreResponse)
    }
}
