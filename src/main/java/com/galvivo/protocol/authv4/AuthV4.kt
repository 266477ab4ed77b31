package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveCoreInitializer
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
import java.util.Locale

open class AuthV4 : ProtocolRequest() {
    open class AuthV4Response : ProtocolResponse {
        var resultCode = -1
        var resultMsg = ""

        var blockTitle = ""
        var blockMsg = ""
        var blockHtmlMsg = ""
        var blockUrl = ""
        var blockAction = 2
        var remainingTime = -1
        var remainingTimeMsg = ""
        var blockButton = ""
        var blockCustomerButton = ""
        var blockCustomerLink = ""

        private var isSetBlacklistData = false

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if (coreResponse.isSuccess()) {
                    val timestamp = coreResponse.header["TIMESTAMP"] as String?
                    val signature = coreResponse.header["SIGNATURE"] as String?

                    // the key is the first 16 hex chars of the timestamp's SHA-256
                    val iv = Crypto.sha256(timestamp?.toByteArray()) ?.let {
                        it.toHexString() ?.substring(0, 16) ?.toByteArray()
                    }

                    val decrypted = Crypto.decrypt(Crypto.CryptoType.AES128, iv, content ?.toBase64Decode())

                    if (decrypted != null && signature == Crypto.sha256(decrypted) ?.toHexString()) {
                        this.setContentString(String(decrypted, Charsets.UTF_8))
                    } else {
                        this.setContentString("")
                        this.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess()) {
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)

                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean {
            return resultCode == 0 || resultCode == 2100 || resultCode == 2300
        }

        fun setBlacklistData(): Boolean {
            if (isSetBlacklistData) return true

            if (contentJSONObject.isNull("data")) {
                isSetBlacklistData = false
                return false
            }

            try {
                contentJSONObject.getJSONObject("data").apply {
                    blockTitle = optString("block_category_title")
                    blockMsg = optString("block_msg")
                    blockHtmlMsg = optString("block_html_msg")
                    blockUrl = optString("block_category_url")
                    blockAction = optInt("block_category_action", 2)
                    remainingTime = optInt("remaining_time", -1)
                    remainingTimeMsg = optString("remaining_time_msg", "")
                    blockButton = optString("block_button")
                    blockCustomerButton = optString("customerButton")
                    blockCustomerLink = optString("customerLink")

                    if (blockButton.isBlank()) {
                        var string = HiveCoreInitializer.getInitContext().resources.getString(android.R.string.ok)

                        string = if (string.isBlank()) "OK" else string.uppercase(Locale.US)

                        blockButton = string
                    }

                    if (blockMsg.isBlank()) {
                        blockMsg = optString("block_msg")
                        blockMsg = blockMsg.replace("\n", "<br>")
                    }
                }

                isSetBlacklistData = true
                return true
            } catch (e: Exception) {
                Logger.protocolLog("invalid blacklist data: $e", Logger.LogType.Warning)

                isSetBlacklistData = false
                return true
            }
        }
    }

    override fun toCoreRequest(): Request {
        putCI(jsonBody)
        put(jsonBody, HiveKeys.KEY_hive_theme, Configuration.getHiveTheme().lowerCaseValue)
        getCoreRequest().body = jsonBody.toString().toByteArray()

        val timestamp = (System.currentTimeMillis() / 1000).toString()

        getCoreRequest().header["TIMESTAMP"] = timestamp

        Crypto.sha256(getCoreRequest().body) ?.let { it ->
            it.toHexString() ?.let {
                getCoreRequest().header["SIGNATURE"] = it
            }
        }

        getCoreRequest().header["ISCRYPT"] = "1"

        // the key is the first 16 hex chars of the timestamp's SHA-256
        val iv = Crypto.sha256(timestamp.toByteArray())?.let {
            it.toHexString()?.substring(0, 16)?.toByteArray()
        }

        Crypto.encrypt(Crypto.CryptoType.AES128, iv, getCoreRequest().body)?.let {
            it.toBase64Encode()
        } ?.let {
            getCoreRequest().body = it
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}
}
