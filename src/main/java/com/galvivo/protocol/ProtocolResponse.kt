package com.galvivo.protocol

import com.galvivo.core.Response
import com.galvivo.core.Result
import org.json.JSONObject

/**
 * The answer to a ProtocolRequest. contentString starts as the raw body read as UTF-8;
 * setting it (after decrypting, say) parses contentJSONObject again, an empty object when it is
 * not JSON.
 */
open class ProtocolResponse(coreResponse: Response) {
    var result: Result = coreResponse.result
    val header: MutableMap<String, String> = coreResponse.header
    val content: ByteArray? = coreResponse.content
    var contentJSONObject: JSONObject = JSONObject()
    var contentString: String = ""
        set(value) {
            field = value
            contentJSONObject = runCatching { JSONObject(value) }.getOrElse { JSONObject() }
        }

    open val isSuccess: Boolean
        get() = result.isSuccess

    init {
        contentString = content?.toString(Charsets.UTF_8) ?: ""
    }
}
