/*
 * Base for authentication requests whose bodies are signed and AES-encrypted, and whose replies
 * are checked and decrypted the same way. toCoreRequest serializes jsonBody and stamps a seconds
 * timestamp. It signs the plain body with its SHA-256 hex, encrypts it with a key taken from the
 * timestamp's hash and base64-encodes the result. AuthV4Response reverses this using the reply's
 * TIMESTAMP and SIGNATURE headers, then reads result_code. Subclasses set the URL before calling
 * super.toCoreRequest and build their own response in toResponse. readPlayerInfo and
 * setBlacklistData pull player and block data out of the decrypted body.
 */
package com.galvivo.protocol.authv4

import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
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
import org.json.JSONArray
import org.json.JSONObject

open class AuthV4 : ProtocolRequest() {
    open class AuthV4Response : ProtocolResponse {
        /**
         * Starts at -1, so isSuccess stays false until a result_code has been parsed.
         */
        var resultCode = -1
        var resultMsg = ""

        var blockTitle = ""
        var blockMsg = ""
        var blockHtmlMsg = ""
        var blockUrl = ""
        /**
         * The same value 2 is the optInt fallback in setBlacklistData.
         */
        var blockAction = 2
        var remainingTime = -1
        var remainingTimeMsg = ""
        var blockButton = ""
        var blockCustomerButton = ""
        var blockCustomerLink = ""

        /**
         * Caches a successful parse so that later setBlacklistData calls return true without
         * reading again.
         */
        private var isSetBlacklistData = false

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if (coreResponse.isSuccess) {
                    // The same header names that toCoreRequest sends; the timestamp feeds the key
                    // and the signature checks the plaintext.
                    val timestamp = coreResponse.header["TIMESTAMP"]
                    val signature = coreResponse.header["SIGNATURE"]

                    // the key is the first 16 hex chars of the timestamp's SHA-256
                    val aesKey = Crypto.sha256(timestamp?.toByteArray()) ?.let {
                        it.toHexString() ?.substring(0, 16) ?.toByteArray()
                    }

                    // The content is base64-decoded before decryption, which reverses the encoding
                    // done in toCoreRequest.
                    val decrypted = Crypto.decrypt(Crypto.CryptoType.AES128, aesKey, content ?.toBase64Decode())

                    // The signature must equal the SHA-256 hex of the decrypted bytes. A null
                    // decryption or a mismatch empties the content and sets result to
                    // DecryptionFailed.
                    if (decrypted != null && signature == Crypto.sha256(decrypted) ?.toHexString()) {
                        this.contentString = String(decrypted, Charsets.UTF_8)
                    } else {
                        this.contentString = ""
                        this.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    // getInt throws when result_code is missing; the catch then leaves resultCode
                    // at -1.
                    if (result.isSuccess) {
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

        /**
         * Only these three codes count as success. For example, result_code 2100 gives true and 1
         * gives false, as does a transport failure, which leaves -1.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0 || resultCode == 2100 || resultCode == 2300

        /**
         * The player of a sign-in answer: player_id in [data], the token from the Authorization
         * header, and the providers of [data] and [list]; the list leaves out guest, auto, blank
         * and "-1" user ids. Null when the answer failed or holds no player.
         */
        fun readPlayerInfo(data: JSONObject?, list: JSONArray? = null): PlayerInfo? {
            if (!isSuccess || data == null) return null
            return runCatching {
                PlayerInfo().apply {
                    // getLong and getString throw on missing keys, and runCatching turns that into
                    // a null result.
                    playerId = data.getLong("player_id")
                    playerToken = header["Authorization"] ?: ""
                    did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                    // The provider from data is always added, with no guest, auto or user id
                    // filter.
                    addProvider(data.getString("idp_id"), data.getString("idp_user_id"), data.optString("idp_email"))
                    for (i in 0 until (list?.length() ?: 0)) {
                        val provider = list?.optJSONObject(i) ?: continue
                        val userId = provider.optString("idp_user_id")
                        val type = ProviderType.getProviderType(provider.optString("idp_id"))
                        // For example, a list entry with idp_user_id "-1" or "" is skipped, and so
                        // is one whose idp_id maps to GUEST or AUTO.
                        if (type == ProviderType.GUEST || type == ProviderType.AUTO || userId.isBlank() || userId == "-1") continue
                        addProvider(provider.optString("idp_id"), userId, provider.optString("idp_email"))
                    }
                }
            }.getOrElse {
                Logger.protocolLog("invalid player data: $it", Logger.LogType.Warning)
                null
            }
        }

        private fun PlayerInfo.addProvider(idpId: String, userId: String, email: String) {
            val type = ProviderType.getProviderType(idpId)
            // A known type is stored with its email. An unknown but non-blank id goes to
            // customProviderInfoData without the email, and a blank id is dropped.
            if (type != null) providerInfoData[type] = ProviderInfo(type, userId).apply { providerEmail = email }
            else if (idpId.isNotBlank()) customProviderInfoData[idpId] = ProviderInfo(idpId, userId)
        }

        fun setBlacklistData(): Boolean {
            // Once it has succeeded, it returns true without reading the body again.
            if (isSetBlacklistData) return true

            // isNull is true both for a missing "data" key and for a JSON null.
            if (contentJSONObject.isNull("data")) {
                isSetBlacklistData = false
                return false
            }

            try {
                // getJSONObject throws if "data" is not an object; the catch returns false.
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

                    // Falls back to the platform's android.R.string.ok text, upper-cased with
                    // Locale.US, or to "OK" if that text is blank.
                    if (blockButton.isBlank()) {
                        var string = HiveCoreInitializer.initContext.resources.getString(android.R.string.ok)

                        string = if (string.isBlank()) "OK" else string.uppercase(Locale.US)

                        blockButton = string
                    }

                    // Without an HTML message, block_msg is used with line breaks turned into
                    // <br>, e.g. "a\nb" becomes "a<br>b".
                    if (blockHtmlMsg.isBlank()) {
                        blockHtmlMsg = optString("block_msg")
                        blockHtmlMsg = blockHtmlMsg.replace("\n", "<br>")
                    }
                }

                isSetBlacklistData = true
                return true
            } catch (e: Exception) {
                Logger.protocolLog("invalid blacklist data: $e", Logger.LogType.Warning)

                isSetBlacklistData = false
                return false
            }
        }
    }

    override fun toCoreRequest(): Request {
        // Added before serialization, so these fields are inside the signed and encrypted body.
        jsonBody.putCI()
        jsonBody.put(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
        coreRequest.body = jsonBody.toString().toByteArray()

        // Seconds since the epoch. The same string goes out as the TIMESTAMP header and feeds the
        // key, just as AuthV4Response derives its key from the reply's header.
        val timestamp = (System.currentTimeMillis() / 1000).toString()

        coreRequest.header["TIMESTAMP"] = timestamp

        // The signature is taken over the plaintext before encryption, which matches the check in
        // AuthV4Response.
        Crypto.sha256(coreRequest.body) ?.let { it ->
            it.toHexString() ?.let {
                coreRequest.header["SIGNATURE"] = it
            }
        }

        coreRequest.header["ISCRYPT"] = "1"

        // the key is the first 16 hex chars of the timestamp's SHA-256
        val aesKey = Crypto.sha256(timestamp.toByteArray())?.let {
            it.toHexString()?.substring(0, 16)?.toByteArray()
        }

        // The body becomes the base64 text of the ciphertext only when encryption returns a
        // result.
        Crypto.encrypt(Crypto.CryptoType.AES128, aesKey, coreRequest.body)?.let {
            it.toBase64Encode()
        } ?.let {
            coreRequest.body = it
        }

        return super.toCoreRequest()
    }

    /**
     * No parsing here; subclasses build their own response types.
     */
    override fun toResponse(coreResponse: Response) {}
}
