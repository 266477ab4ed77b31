/*
 * Requests the v4 push agreement record for an identifier and app, and unpacks the reply. The init
 * block puts the identifier and app keys into jsonBody. toCoreRequest sets the agreementInfo URL
 * before PushV4 builds the request, and toResponse wraps the reply in AgreementInfoResponse. That
 * response reads four optional nested objects (identifier, app, agreement and addition), and only
 * when PushV4Response reports success. An absent or non-object entry leaves its fields at their
 * defaults.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request as CoreRequest
import com.galvivo.core.Response as CoreResponse
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/*
*****************[put & get]
-put
 1) identifier
 2) app
-get
 1) identifier : JSONObject
     1-1) playerId : long
     1-2) vid : long
     1-3) uid : long
     1-4) did : long
 2) app : JSONObject
     2-1) appid : String
 3) agreement : JSONObject
     3-1) notice : int
     3-2) night : int
 4) addition : JSONObject
     4-1) default : boolean
     4-2) message : String
***********************
*/
class AgreementInfo : PushV4() {
    /* ===================================================
       ===========
     request
       ===========
    ===================================================
     */
    /**
     * AgreementInfo
     */
    init {
        jsonBody.put(HiveKeys.KEY_identifier)
        jsonBody.put(HiveKeys.KEY_app)
    }

    /**
     * override
     */
    internal override fun toCoreRequest(): CoreRequest {
        // The URL must be set before delegating so that PushV4 and its parents build the request
        // with it.
        coreRequest.url = UrlManager.PushV4.agreementInfo
        return super.toCoreRequest()
    }

    /* ===================================================
       ===========
     response
       ===========
    ===================================================
     */
    lateinit var response: AgreementInfoResponse
        /**
         * Assigned only in toResponse; reading it earlier throws, because it is lateinit.
         */
        private set

    /**
     * override
     */
    internal override fun toResponse(coreResponse: CoreResponse) {
        super.toResponse(coreResponse)
        response = AgreementInfoResponse(coreResponse)
    }

    /**
     * AgreementInfoResponse format
     */
    class AgreementInfoResponse internal constructor(coreResponse: CoreResponse) :
        PushV4Response(coreResponse) {
        // from "identifier"
        var vid = ""
        /**
         * These ids are kept as text, and an empty string means the server sent no id or sent 0.
         */
        var uid = ""
        var did = ""

        // from "app"
        var appid = ""

        // from "identifier"
        var playerId: Long = 0

        // from "agreement"
        var agreementNotice = 0
        /**
         * Both stay 0 when the agreement object is missing, which looks the same as a server-sent
         * 0.
         */
        var agreementNight = 0

        // from "addition"
        var default = false
        var message = ""

        /**
         * constructor
         *
         * @param coreResponse CoreResponse
         */
        init {
            // isSuccess comes from PushV4Response, whose constructor has already run; on failure
            // every field keeps its default.
            if (isSuccess) {
                try {
                    // identifier
                    val identifyObj = contentJSONObject.optJSONObject("identifier")
                    // optJSONObject yields null for a missing key or a non-object value, and the
                    // block is then skipped.
                    identifyObj?.run {
                        // Unlike the other ids, playerId stays numeric and is 0 when absent.
                        playerId = identifyObj.optLong("playerId")
                        // A vid of 12345 becomes "12345"; an absent vid reads as 0 and becomes "",
                        // the same as an explicit 0.
                        vid = if (identifyObj.optLong("vid") != 0L) identifyObj.optLong("vid").toString() else ""
                        uid = if (identifyObj.optLong("uid") != 0L) identifyObj.optLong("uid").toString() else ""
                        did = if (identifyObj.optLong("did") != 0L) identifyObj.optLong("did").toString() else ""
                    }


                    // app
                    val appObj = contentJSONObject.optJSONObject("app")
                    appObj?.run {
                        appid = appObj.optString("appid")
                    }

                    // agreement
                    val agreement = contentJSONObject.optJSONObject("agreement")
                    agreement?.run {
                        agreementNotice = agreement.optInt("notice")
                        agreementNight = agreement.optInt("night")
                    }

                    // addition
                    val addition = contentJSONObject.optJSONObject("addition")
                    addition?.run {
                        // Defaults to false when the key is absent; message defaults to "".
                        default = addition.optBoolean("default")
                        message = addition.optString("message")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Only reason is set here, and fields parsed before the failure keep their
                    // values.
                    reason = "[Exception] $e"
                }
            }
        }
    } // AgreementInfoResponse
}
