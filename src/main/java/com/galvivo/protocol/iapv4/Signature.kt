/*
 * Points an IapV4 request at UrlManager.IapV4.signature; IapV4 handles the body and the answer.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class Signature : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.signature
        return super.toCoreRequest()
    }
}
