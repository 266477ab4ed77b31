/*
 * Builds signed JSON requests and parses replies keyed by msg_code. toCoreRequest adds a seconds
 * timestamp and a random nonce to the body. It copies those, plus player_id, did and token, into a
 * separate JSON, RSA-encrypts it with publicKey and sends the Base64 result as the Signing header,
 * so publicKey must be set before the call. DataStoreResponse treats a reply as successful only
 * when msg_code is 0, and only then exposes its data object.
 */
package com.galvivo.protocol.datastore

import android.util.Base64
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import kotlin.random.Random
import org.json.JSONObject

open class DataStore: ProtocolRequest() {
    override fun toCoreRequest() : Request {
        jsonBody.putCI()

        coreRequest.contentType = Request.ContentType.JSON
        val timestamp = System.currentTimeMillis() / 1000
        // The nonce is in 0..999 because the end bound is exclusive.
        val nonce = Random.nextInt(0, 1000)
        jsonBody.put(HiveKeys.KEY_timestamp, timestamp)
        jsonBody.put(HiveKeys.KEY_nonce, nonce)

        // Carries the same timestamp and nonce as the body, so the signature matches this exact
        // request; optString puts empty strings here for absent fields.
        val signJSON = JSONObject()
        signJSON.put(HiveKeys.KEY_player_id, jsonBody.optString(HiveKeys.KEY_player_id.value))
        signJSON.put(HiveKeys.KEY_did, jsonBody.optString(HiveKeys.KEY_did.value))
        signJSON.put(HiveKeys.KEY_token, jsonBody.optString(HiveKeys.KEY_token.value))
        signJSON.put(HiveKeys.KEY_timestamp, timestamp)
        signJSON.put(HiveKeys.KEY_nonce, nonce)

        // If encryption or Base64 encoding yields null, the Signing header is left out and the
        // request is still sent.
        Crypto.encrypt(Crypto.CryptoType.RSA, publicKey?.toByteArray(), signJSON.toString().toByteArray(), Crypto.BlockType.ECB, Crypto.PaddingType.PKCS1Padding)?.let {
            coreRequest.header.put("Signing", it.toBase64Encode(Base64.NO_WRAP)?.toString(Charsets.UTF_8) ?: return@let)
        }

        // The body is serialized only after the timestamp and nonce are added, so it carries them.
        coreRequest.body = jsonBody.toString().toByteArray()

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    var publicKey: String? = null

    open class DataStoreResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var msgCode = -1
        var msg = ""
        var data: JSONObject? = null

        override val isSuccess: Boolean
            get() = msgCode == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    msgCode = contentJSONObject.getInt("msg_code")
                    msg = contentJSONObject.optString("msg")
                    if (msgCode == 0) {
                        data = contentJSONObject.optJSONObject("data")
                    }
                } else {
                    // On transport failure msgCode stays -1 and msg takes the reply's detail
                    // field.
                    msg = contentJSONObject.optString("detail")
                }
            }
            catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                msgCode = -1
                msg = "[Exception] $e"
            }
        }
    }
}
