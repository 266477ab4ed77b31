/*
 * A push v4 request that registers a remote push token. The init block prepares jsonBody with the
 * identifier, app and token keys, and PushNetwork.tokens then fills them through setParam. The URL
 * is set before PushV4.toCoreRequest serializes the body. The answer becomes a PushV4Response in
 * toResponse.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request as CoreRequest
import com.galvivo.core.Response as CoreResponse
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/*
*****************[put & get]
-put
 1) identifier : { vid, uid, did }
 2) app : { appid }
 3) token : { type, token, senderId }
-get
 none
***********************
*/
class Tokens : PushV4() {
    init {
        jsonBody.put(HiveKeys.KEY_identifier)
        jsonBody.put(HiveKeys.KEY_app)
        jsonBody.put(HiveKeys.KEY_token)
    }

    internal override fun toCoreRequest(): CoreRequest {
        coreRequest.url = UrlManager.PushV4.tokens
        return super.toCoreRequest()
    }

    /**
     * Only set by toResponse, so reading it before an answer arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: PushV4Response
        private set

    internal override fun toResponse(coreResponse: CoreResponse) {
        super.toResponse(coreResponse)
        response = PushV4Response(coreResponse)
    }
}
