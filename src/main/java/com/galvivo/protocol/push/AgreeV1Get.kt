/*
 * Builds the v1 query for a device's push agreement and parses the reply. The init block puts the
 * appid, did and vid keys into jsonBody. toCoreRequest sets the agreeV1Get URL and then lets Push
 * serialise that body. toResponse wraps the reply in AgreeV1GetResponse, which reads "agreement",
 * "ad_push" and "night_push" only when the errno parsed by PushResponse is 0.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request as CoreRequest
import com.galvivo.core.Response as CoreResponse
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/*
******************[put & get]
- put
   1) appid
   2) did
   3) vid
- get
   1) (required / int) errno
      ❖ 0: ok, other: error
   2) (optional / string) error
   3) (required / int) agreement
   4) (required / int) night_push
      ❖ 1: agreed
   5) (required / int) ad_push
      ❖ 1: agreed
*****************************
 */
class AgreeV1Get : Push() {
    /* ===================================================
       ===========
     request
       ===========
    ===================================================
     */
    /**
     * request push agreement from a device
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    /**
     * override
     */
    internal override fun toCoreRequest(): CoreRequest {
        // The URL is placed on coreRequest before delegating, so it is already set when Push
        // serialises the body and passes the request on to ProtocolRequest.
        coreRequest.url = UrlManager.Push.agreeV1Get
        return super.toCoreRequest()
    }

    /* ===================================================
       ===========
     response
       ===========
    ===================================================
     */
    lateinit var response: AgreeV1GetResponse
        /**
         * Only toResponse assigns this; reading it before a reply has been handled throws, because
         * it is lateinit.
         */
        private set

    /**
     * override
     */
    internal override fun toResponse(coreResponse: CoreResponse) {
        super.toResponse(coreResponse)
        response = AgreeV1GetResponse(coreResponse)
    }

    /**
     * AgreeV1Get response format
     */
    class AgreeV1GetResponse internal constructor(coreResponse: CoreResponse) : PushResponse(coreResponse) {
        /**
         * These defaults survive when errno is non-zero or parsing stops early: if "agreement"
         * parses as 2 but "ad_push" is missing, agreement stays 2 while adPush stays true.
         */
        var agreement = -1
        var adPush = true
        var nightPush = false

        init {
            // The PushResponse constructor runs before this block, so errno and isSuccess already
            // reflect the server envelope.
            if (isSuccess) {
                try {
                    agreement = contentJSONObject.getInt("agreement")
                    // Only the value 1 counts as agreed; 0, 2 or any other int gives false.
                    adPush = contentJSONObject.getInt("ad_push") == 1
                    nightPush = contentJSONObject.getInt("night_push") == 1
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting errno to -1 turns isSuccess false, so callers see a failure even
                    // though the server sent errno 0.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    } // AgreeV1GetResponse
}
