/*
 * A provision request that sets the get-agreement URL before the inherited AuthV4-based build
 * runs.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class GetAgreement : Provision() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }
}
