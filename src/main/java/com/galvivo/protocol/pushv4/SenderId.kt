/*
 * Asks the server for the sender ids registered for the app and collects them into a list. The
 * init block puts appid into jsonBody. toCoreRequest sets the senderId URL before PushV4 builds
 * the request, and toResponse wraps the reply in SenderIdResponse. That response reads appid and
 * the senderIds array, and only when PushV4Response reports success.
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
 1) appid : String
-get
 1) appid : String
 2) senderIds : array
***********************
*/
class SenderId : PushV4() {
    /* ===================================================
       ===========
     request
       ===========
    ===================================================
     */
    /**
     * SenderId
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
    }

    /**
     * override
     */
    internal override fun toCoreRequest(): CoreRequest {
        // The URL must be set before delegating so that the parent chain builds the request with
        // it.
        coreRequest.url = UrlManager.PushV4.senderId
        return super.toCoreRequest()
    }

    /* ===================================================
       ===========
     response
       ===========
    ===================================================
     */
    lateinit var response: SenderIdResponse
        private set

    /**
     * override
     */
    internal override fun toResponse(coreResponse: CoreResponse) {
        super.toResponse(coreResponse)
        response = SenderIdResponse(coreResponse)
    }

    /**
     * SenderIdResponse format
     */
    class SenderIdResponse internal constructor(coreResponse: CoreResponse) : PushV4Response(coreResponse) {
        // response
        var appid = ""
        /**
         * Never null: it stays empty when the response fails or the array is missing.
         */
        var senderIds = ArrayList<String>()

        /**
         * constructor
         *
         * @param coreResponse CoreResponse
         */
        init {
            if (isSuccess) {
                try {
                    appid = contentJSONObject.optString("appid")

                    // A missing or non-array senderIds skips the loop entirely.
                    contentJSONObject.optJSONArray("senderIds")?.let { senderIdsArray ->
                        for (i in 0 until senderIdsArray.length())
                            // Blank entries are dropped, so ["111", "", " ", "222"] yields ["111",
                            // "222"]; order is preserved and duplicates are kept.
                            senderIdsArray.optString(i).takeIf { it.isNotBlank() }
                                ?.also { senderId -> senderIds.add(senderId) }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Only reason is set; ids added before the failure remain in the list.
                    reason = "[Exception] $e"
                }
            }
        }
    } // SenderIdResponse
}
