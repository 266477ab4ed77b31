/*
 * Builds the request for the active-user notice call and turns its reply into notice fields. The
 * init block puts the listed keys into jsonBody. toCoreRequest points coreRequest at the notice
 * URL before the base class finishes the request. toResponse lets the base class handle the raw
 * reply first, then wraps it in GetNoticeResponse, which copies the optional "notice" object from
 * the content JSON into plain fields or records an error if reading it throws.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetNotice : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before super.toCoreRequest() so that the request the base class returns
        // already carries it.
        coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    /**
     * Only toResponse sets this, so reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetNoticeResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetNoticeResponse(coreResponse)
    }

    class GetNoticeResponse(coreResponse: Response) :
        ActiveUser.ActiveUserResponse(coreResponse) {
        /**
         * These defaults stay in place when the reply is not a success, so notice_show is -1 in
         * that case rather than 0.
         */
        var notice_show = -1 // 1:공지 보여줌, 0:공지 안보여줌
        var notice_title = ""
        var notice_message = ""
        var notice_button = ""
        var notice_action = -1
        var notice_url = ""
        var remaining_time = -1
        var notice_type = 0
        var button_list: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    val notice = contentJSONObject.optJSONObject("notice")
                    if (null == notice) {
                        // A successful reply with no "notice" object means there is nothing to
                        // show, not that parsing failed.
                        notice_show = 0
                    } else {
                        notice_show = 1
                        // optInt and optString fall back to 0 and an empty string for missing
                        // keys, so a notice without "action" leaves notice_action at 0, not -1.
                        notice_type = notice.optInt("type")
                        notice_title = notice.optString("title")
                        notice_message = notice.optString("message")
                        notice_button = notice.optString("button")
                        notice_action = notice.optInt("action")
                        notice_url = notice.optString("url")
                        remaining_time = notice.optInt("remaining_time")
                        button_list = notice.optJSONArray("button_list")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Fields read before the exception keep their values; only errno and error
                    // mark the failure.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
