/*
 * Points an IapV4 request at UrlManager.IapV4.refundInfo; IapV4 handles the body and the answer.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class RefundInfo : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.refundInfo
        return super.toCoreRequest()
    }
}
