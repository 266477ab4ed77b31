/*
 * Builds and reads the encrypted login-center exchange. Fields collected in jsonBody are
 * serialized and hashed with SHA-1 into a "Hash" header. The body is then AES-128 encrypted with a
 * key taken from the "Timestamp" header and Base64 encoded before the base class finishes the
 * request. LoginCenterResponse reverses this with the response's own Timestamp and Hash headers,
 * then parses errno, error and, for errno 2000, a block description. Subclasses set the URL, add
 * fields, and build their own response after calling toResponse.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexString
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class LoginCenter : ProtocolRequest() {

    init {
        jsonBody.run {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_hive_country)
            put(HiveKeys.KEY_timezone)
        }
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.run {
            body = jsonBody.toString().toByteArray()
            // Seconds since the epoch by integer division, e.g. 12345678 ms gives "12345"; it must
            // be set before the key below, which is read back from this header.
            header.put("Timestamp", (System.currentTimeMillis()/1000).toString())
            // The hash covers the plaintext body, before encryption replaces it.
            Crypto.sha1(body)?.let {
                it.toHexString()?.let { hash -> header.put("Hash", hash) }
            }
            // AES key: first 16 hex characters of the SHA-1 of the timestamp
            Crypto.encrypt(Crypto.CryptoType.AES128, Crypto.sha1(header.get("Timestamp")?.toByteArray())?.let{it.toHexString()}?.substring(0, 16)?.toByteArray(), body)?.let {
                // If encryption or encoding yields null, the plaintext body is sent unchanged.
                it.toBase64Encode()?.let { encoded -> body = encoded }
            }
        }
        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call it and then build their own response.
     */
    override fun toResponse(coreResponse: Response) {
    }

    open class LoginCenterResponse : ProtocolResponse {

        var errno: Int = -1
        var error: String = ""
        var block_title = ""
        var block_message = ""
        var block_html_message = ""
        var block_button = ""
        var block_action = -1
        var block_customerButton:String = ""
        var block_customerLink:String = ""

        constructor(coreResponse: Response) : super(coreResponse) {
            if (coreResponse.isSuccess) {
                try {
                    val timestamp = coreResponse.header.get("Timestamp")
                    val hash = coreResponse.header.get("Hash")
                    // Same key derivation as the request side, but from the response's Timestamp
                    // header; 16 hex characters give the 16-byte length AES-128 needs.
                    val key = Crypto.sha1(timestamp?.toByteArray())
                            ?.let{it.toHexString()}
                            ?.substring(0, 16)?.toByteArray()

                    var bytes = content?.let { it.toBase64Decode() }
                    val decrypted = Crypto.decrypt(Crypto.CryptoType.AES128, key, bytes)
                    // The decrypted body must match the SHA-1 sent in the "Hash" header
                    if (decrypted != null && Crypto.sha1(decrypted)
                                    ?.let { it.toHexString() } == hash) {
                        contentString = String(decrypted)
                    } else {
                        contentString = ""
                        // errno stays at -1 here, so isSuccess is false.
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }


                    if (result.isSuccess) {
                        // getInt throws when errno is absent or not numeric, and the catch then
                        // sets errno back to -1.
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")
                        if (errno == 2000) {
                            // A missing block leaves the defaults; action, customerButton and
                            // customerLink use getInt/getString, so any of them absent ends in the
                            // catch.
                            contentJSONObject.optJSONObject("block")?.run {
                                block_title = optString("title")
                                block_message = optString("message")
                                block_html_message = optString("html_message")
                                block_button = optString("button")
                                block_action = getInt("action")
                                block_customerButton = getString("customerButton")
                                block_customerLink = getString("customerLink")
                            }
                        }

                    }
                } catch (e:Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }

        /**
         * Besides 0, errno 2300 also counts as success; the default -1 covers a failed transport,
         * decryption or parse.
         */
        override val isSuccess: Boolean
            get() = errno == 0 || errno == 2300
    }
}
