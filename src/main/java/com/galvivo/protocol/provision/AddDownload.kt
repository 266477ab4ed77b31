/*
 * A provision request that sets the add-download URL before the inherited AuthV4-based build runs.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class AddDownload : Provision() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addDownload
        return super.toCoreRequest()
    }
}
