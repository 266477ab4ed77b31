/*
 * A provision request that sets the maintenance URL on the shared request before the inherited
 * build runs.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class GetMaintenance : Provision() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getMaintenance
        return super.toCoreRequest()
    }
}
