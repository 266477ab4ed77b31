/*
 * Wraps a JSON request body in AES-128 encryption keyed from the request time, and reverses that
 * on the reply. toCoreRequest signs the plaintext body with its SHA-256 hex, derives the key from
 * a seconds TIMESTAMP header, then replaces the body with the Base64 ciphertext. ChinaApiResponse
 * reads the reply's TIMESTAMP and SIGNATURE headers and derives the same key. It decrypts the body
 * and accepts the plaintext only when its hash matches the signature, and only then reads
 * result_code.
 */
package com.galvivo.protocol.chinaapi

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexString
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class ChinaApi: ProtocolRequest() {

    override fun toCoreRequest() : Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        // Seconds, not milliseconds: 12345678 ms becomes "12345". The same string feeds both the
        // header and the key, so the receiver can rebuild the key from the header alone.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", timestamp)
        // The signature covers the plaintext JSON because it is computed before the body is
        // replaced with ciphertext; the response check likewise hashes the decrypted bytes.
        Crypto.sha256(coreRequest.body)?.let { it.toHexString() }?.let { coreRequest.header.put("SIGNATURE", it) }
        coreRequest.header.put("ISCRYPT", "1")
        // AES key: first 16 hex characters of the SHA-256 of the timestamp
        val aesKey = Crypto.sha256(timestamp.toByteArray(Charsets.UTF_8))?.let { it.toHexString() }?.substring(0, 16)?.toByteArray(Charsets.UTF_8)
        coreRequest.body = Crypto.encrypt(Crypto.CryptoType.AES128, aesKey, coreRequest.body)?.let { it.toBase64Encode() } ?: return super.toCoreRequest()

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class ChinaApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMsg = ""

        /**
         * Success here means result_code was 0, which is separate from transport success.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    val timestamp = coreResponse.header["TIMESTAMP"]
                    val recvSignature = coreResponse.header["SIGNATURE"]

                    val aesKey = Crypto.sha256(timestamp?.toByteArray(Charsets.UTF_8))?.let { it.toHexString() }?.substring(0, 16)?.toByteArray(Charsets.UTF_8)
                    val decrypted = Crypto.decrypt(Crypto.CryptoType.AES128, aesKey, content?.let { it.toBase64Decode() })
                    val signature = decrypted?.let { Crypto.sha256(it) }?.let { it.toHexString() }

                    if (decrypted != null && recvSignature == signature) {
                        contentString = String(decrypted, Charsets.UTF_8)
                    } else {
                        contentString = ""
                        // Setting result to a failure makes the check below skip parsing, so
                        // resultCode stays -1.
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            }
            catch (e: Exception) {
                // Any exception, such as getInt failing on a missing result_code, resets
                // resultCode to -1 and keeps the exception text as the message.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
