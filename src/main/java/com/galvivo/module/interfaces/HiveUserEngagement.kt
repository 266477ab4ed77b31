package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import org.json.JSONObject

interface HiveUserEngagement : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.UserEngagement

    interface UserEngagementListener

    fun setEngagementListener(listener: UserEngagementListener?)

    /**
     * Adds the pending engagement event's parameters to a request body.
     */
    fun appendEventQueryParameters(params: JSONObject)
}
