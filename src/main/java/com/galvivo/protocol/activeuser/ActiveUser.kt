/*
 * Sends an ActiveUser request whose JSON body is hashed and encrypted, and parses the encrypted
 * reply. The MD5 hex of the plain body goes into REQ-AUTHKEY; the body is then AES-128 encrypted
 * with a key taken from MD5 of the seconds timestamp, and Base64-encoded. The response reverses
 * this using the REQ-TIMESTAMP and REQ-AUTHKEY headers of the reply. It reads errno and error only
 * when the MD5 of the decrypted bytes matches that auth key.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.putCI
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexString
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class ActiveUser : ProtocolRequest() {
    /**
     * The auth key must be taken from the plain JSON bytes before the body is replaced by
     * ciphertext, because the response check hashes decrypted plaintext the same way.
     */
    override fun toCoreRequest(): Request {
        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()
        // Whole seconds as a decimal string; for example, 12345678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["REQ-TIMESTAMP"] = timestamp

        var authKey = Crypto.md5(coreRequest.body)?.toHexString()
        authKey?.let {
            coreRequest.header["REQ-AUTHKEY"] = it
        }

        // AES key: first 16 hex characters of md5(timestamp)
        val keyForEncrypt = Crypto.md5(timestamp.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
        // If either the key or the encryption is null, the let below is skipped and the body stays
        // as the plain JSON bytes.
        val encodedBody = Crypto.encrypt(Crypto.CryptoType.AES128, keyForEncrypt, coreRequest.body)?.toBase64Encode()
        encodedBody?.let {
            coreRequest.body = it
        }

        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call it first and then build their own response object.
     */
    override fun toResponse(coreResponse: Response) { }

    open class ActiveUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errno: Int = -1
        var error: String = ""

        /**
         * errno starts at -1, so a reply that is never parsed (transport failure, decrypt failure,
         * exception) counts as unsuccessful; an errno of 0 counts as success.
         */
        override val isSuccess: Boolean
            get() = errno >= 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    val timestamp = coreResponse.header["REQ-TIMESTAMP"]
                    val authKey = coreResponse.header["REQ-AUTHKEY"]
                    val keyForDecrypt = Crypto.md5(timestamp?.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()

                    val encodedData = content?.toBase64Decode()
                    val decodedData = Crypto.decrypt(Crypto.CryptoType.AES128, keyForDecrypt, encodedData)

                    // On a mismatch or a null decrypt, contentString is emptied and the result
                    // becomes DecryptionFailed, which skips the errno read below and leaves it at
                    // -1.
                    if (decodedData != null && authKey == Crypto.md5(decodedData)?.toHexString()) {
                        contentString = decodedData.toString(Charsets.UTF_8)
                    } else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // getInt throws if errno is absent; the catch below turns that into errno
                        // -1.
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // Any exception here forces failure, even if errno had already been set.
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
}
