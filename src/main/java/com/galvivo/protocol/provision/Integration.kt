/*
 * A provision request that sets the integration URL before the inherited AuthV4-based build runs.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class Integration : Provision() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }
}
