/*
 * A provision request that sets the blocked-country URL on the shared request before the inherited
 * build runs.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class GetBlockedCountry : Provision() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry
        return super.toCoreRequest()
    }
}
