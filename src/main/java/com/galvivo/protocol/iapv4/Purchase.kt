package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

/** The pre-purchase, purchase and post-purchase requests; the api parameter tells them apart. */
class Purchase : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = when (jsonBody.optString(HiveKeys.KEY_api.value)) {
            "pre-purchase" -> UrlManager.IapV4.prePurchase
            "post-purchase" -> UrlManager.IapV4.postPurchase
            else -> UrlManager.IapV4.purchase
        }
        return super.toCoreRequest()
    }
}
