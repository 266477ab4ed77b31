package com.galvivo.protocol.offerwall

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.push.Push
import org.json.JSONObject

/**
 * Base of the offerwall server's requests: put appid, did, uid and keyhash, the JSON body (with the
 * common identifiers) is POSTed to url. The answer is JSON with errno (0 is success) and error, as
 * the push server's.
 */
open class OfferwallApi(private val url: () -> String) : Push() {
    lateinit var response: PushResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put("keyhash", JSONObject.NULL)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = PushResponse(coreResponse)
    }
}

/** Registers the game's offerwall (keyhash) for this device and user. */
class OfferwallInit : OfferwallApi({ UrlManager.Offerwall.init })

/**
 * Asks for the rewards earned on the offerwall. Answer: "rewards" (product_id, product_count,
 * currency_id, message each) and remain_time, the seconds until the next reward check.
 */
class OfferwallReward : OfferwallApi({ UrlManager.Offerwall.reward })
