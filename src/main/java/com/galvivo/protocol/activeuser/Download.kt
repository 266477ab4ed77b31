/*
 * Builds the ActiveUser download request: a fixed list of app and device keys goes into the JSON
 * body, the download URL is set, and encryption is left to ActiveUser. The response extracts did
 * and session limits from the decrypted content. response is lateinit, so it can be read only
 * after toResponse has run.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.put
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Download : ActiveUser() {
    /**
     * Assigned only in toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: DownloadResponse
        private set

    /**
     * Runs after the ActiveUser constructor, so jsonBody already exists; each put receives only a
     * key name.
     */
    init {
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_bluestacks)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_device_token)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_udid)
        jsonBody.put(HiveKeys.KEY_vendor_id)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before delegating, so the request returned through the base chain carries
        // it.
        coreRequest.url = UrlManager.ActiveUser.download
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = DownloadResponse(coreResponse)
    }

    class DownloadResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var did: String = ""
        /**
         * These defaults stay in place when the config object or either key is missing.
         */
        var session_max_num: Int = 1
        var session_max_time: Int = 0

        init {
            // The parent init has already run, so this parses only when errno was read as 0 or
            // higher.
            if (isSuccess) {
                try {
                    // optString turns a missing key into "" and JSON null into the text "null";
                    // the takeIf maps that text to "" as well.
                    did = contentJSONObject.optString("did").takeIf { it != "null" } ?: ""

                    contentJSONObject.optJSONObject("config")?.run {
                        session_max_num = optInt("session_max_num", 1)
                        session_max_time = optInt("session_max_time", 0)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Forces the response to count as unsuccessful after the fact.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
