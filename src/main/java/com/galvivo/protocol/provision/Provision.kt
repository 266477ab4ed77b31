package com.galvivo.protocol.provision

import com.galvivo.core.Response
import com.galvivo.protocol.authv4.AuthV4
import org.json.JSONArray
import org.json.JSONObject

/** Base of the provision server's requests: the same encrypted body as AuthV4, answered with data. */
open class Provision : AuthV4() {
    lateinit var response: ProvisionResponse
        private set

    /** data is the answer's object; its "maintenance" array lists the maintenance notices. */
    open class ProvisionResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var dataJSONObject: JSONObject? = contentJSONObject.optJSONObject("data")
            private set
        var maintenanceInfoJSONArray: JSONArray? = dataJSONObject?.optJSONArray("maintenance")
            private set

        /** Replaces the answer's data, as when cached data stands in for an answer. */
        fun setData(data: JSONObject) {
            dataJSONObject = data
            maintenanceInfoJSONArray = data.optJSONArray("maintenance")
        }
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProvisionResponse(coreResponse)
    }
}
