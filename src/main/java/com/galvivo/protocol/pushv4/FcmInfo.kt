/*
 * Fetches the FCM configuration for the configured app with a GET and exposes two validity checks
 * on it. Unlike the other requests it puts no body keys. It also edits the request after
 * super.toCoreRequest returns, appending "/" and Configuration.appId to the fcmInfo URL and
 * switching the method to GET. FcmInfoResponse copies five top-level strings from a successful
 * reply. isEmptySenderId and isInvalidFcmInfo let callers reject incomplete data.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Request as CoreRequest
import com.galvivo.core.Response as CoreResponse
import com.galvivo.protocol.UrlManager

/*
*****************[put & get]
-put
 none
-get
 1) appid : String
 2) projectId : String
 3) apiKey : String
 4) applicationId : String
 5) senderId : String
***********************
*/
class FcmInfo : PushV4() {
    /* ===================================================
       ===========
     request
       ===========
    ===================================================
     */
    /**
     * override
     */
    internal override fun toCoreRequest(): CoreRequest {
        // URL and method are set on the request the parent returns, after it has been built, so
        // they replace whatever the parent chain set. An appId of 100 gives fcmInfo + "/100".
        val request = super.toCoreRequest()
        request.url = UrlManager.PushV4.fcmInfo + "/" + Configuration.appId
        request.method = CoreRequest.MethodType.GET
        return request
    }

    /* ===================================================
       ===========
     response
       ===========
    ===================================================
     */
    lateinit var response: FcmInfoResponse
        /**
         * Assigned only in toResponse; reading it earlier throws, because it is lateinit.
         */
        private set

    /**
     * override
     */
    internal override fun toResponse(coreResponse: CoreResponse) {
        super.toResponse(coreResponse)
        response = FcmInfoResponse(coreResponse)
    }

    /**
     * FcmInfoResponse format
     */
    class FcmInfoResponse internal constructor(coreResponse: CoreResponse) : PushV4Response(coreResponse) {
        // response
        var appid = ""
        /**
         * All five stay "" when the response is unsuccessful or a key is missing, which the blank
         * checks below detect.
         */
        var projectId = ""
        var apiKey = ""
        var applicationId = ""
        var senderId = ""

        /**
         * constructor
         *
         * @param coreResponse CoreResponse
         */
        init {
            if (isSuccess) {
                try {
                    // optString yields "" for a missing key, so an absent field leads to a blank
                    // check failing rather than an exception.
                    appid = contentJSONObject.optString("appid")
                    projectId = contentJSONObject.optString("projectId")
                    apiKey = contentJSONObject.optString("apiKey")
                    applicationId = contentJSONObject.optString("applicationId")
                    senderId = contentJSONObject.optString("senderId")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Only reason is set; strings read before the failure keep their values.
                    reason = "[Exception] $e"
                }
            }
        }

        // sender id가 없는 경우
        val isEmptySenderId: Boolean
            get() = senderId.isBlank()

        // projectId, apiKey, applicationId 중 하나라도 없는 경우
        val isInvalidFcmInfo: Boolean
            get() = projectId.isBlank() || apiKey.isBlank() || applicationId.isBlank()
    } // FcmInfoResponse
}
