/*
 * A provision request that sets the agreementDetermineBasePlayer URL on the shared request before
 * the inherited AuthV4-based build runs.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class AgreementDetermineBasePlayer : Provision() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.agreementDetermineBasePlayer
        return super.toCoreRequest()
    }
}
