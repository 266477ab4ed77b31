/*
 * Requests the uid for each provider user id and turns the answer's "data" object into a map.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GetIdpUid : AuthV4() {
    lateinit var response: GetIdpUidResponse
        private set

    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Every key of data becomes a map key holding optLong of its value, so {"a":5,"b":"x"}
         * gives {a=5, b=0}. No data object gives a null map, and an empty object gives an empty
         * map.
         */
        val data: JSONObject? = contentJSONObject.optJSONObject("data")
        /** Each provider user id with its uid. */
        val idpUid: HashMap<String, Long>? = data?.let { json -> HashMap<String, Long>().also { map -> json.keys().forEach { map[it] = json.optLong(it) } } }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetIdpUidResponse(coreResponse)
    }
}
