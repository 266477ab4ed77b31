/*
 * Base for the social API requests: it shapes the outgoing body by requestType and parses the
 * error_code/error_msg envelope shared by replies. Subclasses set coreRequest.url and call
 * super.toCoreRequest(), so the body is built here before ProtocolRequest.toCoreRequest runs.
 * Their toResponse calls super and then builds a SocialApiResponse subclass. requestType 1 sends
 * jsonBody RSA-encrypted with publicKey, while 2 and every other value send it as plain text after
 * jsonBody.putCI().
 */
package com.galvivo.protocol.socialapi

import android.util.Base64
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class SocialApi : ProtocolRequest() {
    var requestType = 0
    var subPath = ""
    var publicKey = ""

    override fun toCoreRequest(): Request {
        when (this.requestType) {
            1 -> {
                this.coreRequest.header["Accept"] = Request.ContentType.JSON.value
                this.coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                try {
                    // Type 1 skips putCI, so only what subclasses put in jsonBody is encrypted.
                    val encRequestBody = Crypto.encrypt(
                        Crypto.CryptoType.RSA,
                        this.publicKey.toByteArray(),
                        this.jsonBody.toString().toByteArray(),
                        Crypto.BlockType.None,
                        Crypto.PaddingType.PKCS1Padding
                    )

                    // NO_WRAP keeps the Base64 on one line; a null result is turned into an
                    // exception so both failure paths reach the catch below.
                    val encodedBody = with(StringUtil) { encRequestBody?.toBase64Encode(Base64.NO_WRAP) }
                        ?: throw Exception("Encrypt failed.")
                    this.coreRequest.body = encodedBody
                } catch (e: Exception) {
                    // Send no body rather than the unencrypted JSON
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.coreRequest.body = ByteArray(0)
                }
            }

            2 -> {
                this.jsonBody.putCI()

                this.coreRequest.header["Accept"] = Request.ContentType.JSON.value
                this.coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                this.coreRequest.body = this.jsonBody.toString().toByteArray()
            }

            else -> {
                this.jsonBody.putCI()

                this.coreRequest.header["Accept"] = Request.ContentType.JSON.value
                this.coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                this.coreRequest.body = this.jsonBody.toString().toByteArray()
            }
        }

        return super.toCoreRequest()
    }

    /**
     * No-op so subclasses can call super.toResponse before building their typed response.
     */
    override fun toResponse(coreResponse: Response) = Unit

    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errorCode = -1

        var errorMsg = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws if error_code is missing or not numeric, landing in the catch
                    // with errorCode -1.
                    this.errorCode = this.contentJSONObject.getInt("error_code")
                    this.errorMsg = this.contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                this.errorCode = -1
                this.errorMsg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = this.errorCode == 0
    }
}
