/*
 * Fetches the use_pgs and maxretrypgs settings through a signed, AES-encrypted exchange.
 * toCoreRequest first lets SocialApi build the plain JSON body. It then puts an MD5 digest of that
 * plaintext in a header, derives an AES key from a seconds timestamp sent beside it, and replaces
 * the body with Base64 ciphertext. The nested response reverses this using the reply's own
 * REQ-TIMESTAMP and REQ-AUTHKEY headers, and parses JSON only after decryption and the digest
 * check pass.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceUsePgs : SocialApi() {
    lateinit var response: DeviceUsePgsResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_retrypgs)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceUsePGS

        super.toCoreRequest()

        // Whole seconds as a decimal string, e.g. 1234567 ms gives "1234"; this string is both
        // sent as a header and hashed into the AES key.
        val requestTime = (System.currentTimeMillis() / 1000).toString()

        coreRequest.header["REQ-TIMESTAMP"] = requestTime
        // The digest covers the plaintext, so it must be taken before the body is swapped for
        // ciphertext.
        with(StringUtil) { Crypto.md5(coreRequest.body)?.toHexString() }?.let {
            coreRequest.header["REQ-AUTHKEY"] = it
        }

        // AES key: first 16 hex chars of MD5(timestamp)
        val aesKey = with(StringUtil) {
            Crypto.md5(requestTime.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
        }
        with(StringUtil) { Crypto.encrypt(Crypto.CryptoType.AES128, aesKey, coreRequest.body)?.toBase64Encode() }?.let {
            coreRequest.body = it
        }

        return coreRequest
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }

    class DeviceUsePgsResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {
        var usePgs: Boolean = false
        /**
         * These defaults remain unless decryption, the digest check and error_code 0 all succeed.
         */
        var maxRetryPgs: Int = 1

        init {
            try {
                if (coreResponse.isSuccess) {
                    // The key is rebuilt from the reply's header, not from the request's
                    // timestamp.
                    val contentTime = coreResponse.header["REQ-TIMESTAMP"]
                    val contentSign = coreResponse.header["REQ-AUTHKEY"]

                    val aesKey = with(StringUtil) {
                        Crypto.md5(contentTime?.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
                    }
                    val payload = with(StringUtil) { content?.toBase64Decode() }
                    val decryptResult = Crypto.decrypt(Crypto.CryptoType.AES128, aesKey, payload)

                    val decryptSign = if (decryptResult != null) with(StringUtil) { Crypto.md5(decryptResult)?.toHexString() } else null

                    // A null decrypt or an MD5 mismatch empties the content and sets
                    // DecryptionFailed, which skips the JSON parsing below.
                    if (decryptResult != null && contentSign == decryptSign) {
                        contentString = String(decryptResult)
                    } else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (this.result.isSuccess) {
                        errorCode = contentJSONObject.getInt("error_code")
                        errorMsg = contentJSONObject.optString("error_msg")

                        // isSuccess means errorCode == 0 here, per SocialApiResponse.
                        if (this.isSuccess) {
                            usePgs = contentJSONObject.optBoolean("use_pgs", false)
                            maxRetryPgs = contentJSONObject.optInt("maxretrypgs", 1)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }
    }
}
