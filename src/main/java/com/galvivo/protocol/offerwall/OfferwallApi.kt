package com.galvivo.protocol.offerwall

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/**
 * Base of the offerwall server's requests: put appid, did, uid and keyhash, the JSON body (with the
 * common identifiers) is POSTed to url. The answer is JSON with errno (0 is success) and error.
 */
open class OfferwallApi(private val url: () -> String) : ProtocolRequest() {
    lateinit var response: OfferwallResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put("keyhash", JSONObject.NULL)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = OfferwallResponse(coreResponse)
    }

    class OfferwallResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errno = -1
        var error = ""

        override val isSuccess: Boolean
            get() = errno == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}

/** Registers the game's offerwall (keyhash) for this device and user. */
class OfferwallInit : OfferwallApi({ UrlManager.Offerwall.init })

/**
 * Asks for the rewards earned on the offerwall. Answer: "rewards" (product_id, product_count,
 * currency_id, message each) and remain_time, the seconds until the next reward check.
 */
class OfferwallReward : OfferwallApi({ UrlManager.Offerwall.reward })
