/*
 * Each builder creates a protocol, sets the call-specific parameters first and ends with fill.
 * fill only supplies keys that are still unset, so values set explicitly are kept. ActiveUser
 * builders pass their api name to fill. LoginCenter builders pass none, so a declared api key is
 * never filled for them. Some builders also send the request and return the answer through a
 * callback. The requestToSuspendFunction extensions send on the calling thread.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.Product
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.activeuser.Agreement
import com.galvivo.protocol.activeuser.Download
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser
import com.galvivo.protocol.activeuser.Referrer
import com.galvivo.protocol.activeuser.SessionLog
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.protocol.logincenter.Login
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.protocol.logincenter.PreLogin
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys
import org.json.JSONArray

/**
 * Builds Auth v1's requests. The ActiveUser gateway serves every call on one path and tells them
 * apart by the "api" body key; the login center has a path per call. Body keys a request declares
 * and nobody set are filled from the device, the configuration and the stored values.
 */
internal object AuthNetwork {

    /**
     * The values are lambdas, so each one is computed only for keys the request body declares and
     * isNull reports. For example, a body declaring did and appid, with did already set, gets only
     * appid filled.
     */
    private fun <T : ProtocolRequest> Protocol<T>.fill(api: String? = null): Protocol<T> = apply {
        val values: Map<HiveKeys, () -> Any?> = mapOf(
            KEY_api to { api },
            KEY_appid to { Configuration.appId },
            KEY_did to { Property.INSTANCE.getValue(AuthKeys.DID) },
            KEY_vid to { Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID).takeUnless { it.isNullOrBlank() } ?: Property.INSTANCE.getValue(AuthKeys.GUEST_VID) },
            KEY_appversion to { Product.buildVersion },
            KEY_country to { Platform.country },
            KEY_device to { Platform.getDeviceModel() },
            KEY_osversion to { Platform.getOsVersion() },
            KEY_platform to { Platform.platform },
            KEY_advertising_id to { Android.advertisingId },
            KEY_android_id to { Platform.getAndroidId() },
            KEY_mac to { Platform.getMacAddress() },
            KEY_mdn to { Platform.getMdn() },
            KEY_emulator to { Android.isEmulator() },
            KEY_referrer to { Property.INSTANCE.getValue("auth.referrer") },
            KEY_agreement to { Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) },
            KEY_agreement_version to { Property.INSTANCE.getValue(AuthKeys.AGREEMENT_VERSION) },
            KEY_agreement_sms to { Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE) }
        )
        values.forEach { (key, value) ->
            if (protocolRequest.jsonBody.has(key.value) && isNull(key)) setParam(key, value())
        }
    }

    object ActiveUser {
        fun download() = Protocol<Download>().fill("download")

        fun getAgreement() = Protocol<GetAgreement>().fill("get_agreement")

        /** The agreement log, for the vid of the login in progress when there is one. */
        fun agreement() = Protocol<Agreement>().apply {
            // Set before fill, so the vid of a login in progress is used instead of the stored vid
            // that fill would supply.
            if (AuthImpl.currentLoginVid.isNotBlank()) setParam(KEY_vid, AuthImpl.currentLoginVid)
        }.fill("agreement")

        fun getWhiteListDomain() = Protocol<GetWhiteListDomainByActiveUser>().fill("get_whitelist_domain")

        /** Calls back with the answer's errno and the request. */
        fun getWhiteListDomainByActiveUser(callback: (Int, GetWhiteListDomainByActiveUser) -> Unit) {
            getWhiteListDomain().request { callback(it.response.errno, it) }
        }

        fun referrer(callback: (Referrer) -> Unit) {
            Protocol<Referrer>().fill("referrer").request(callback)
        }

        /**
         * The sessions are set before fill, so fill leaves them alone and only adds the device and
         * configuration fields.
         */
        fun sessionLog(sessions: JSONArray) = Protocol<SessionLog>().apply { setParam(KEY_sessions, sessions) }.fill("session_log")

        /** Calls back with the notice as AuthMaintenanceInfo when the gateway shows one, else null. */
        fun getNotice(callback: (GetNotice, Auth.AuthMaintenanceInfo?) -> Unit) {
            Protocol<GetNotice>().fill("get_notice").request { getNotice ->
                val response = getNotice.response
                // Builds info only for a successful answer with notice_show equal to 1. Any other
                // answer gives null, successful ones included.
                val info = if (response.isSuccess && response.notice_show == 1) {
                    val buttons = mutableListOf<Auth.AuthMaintenanceExtraButton?>()
                    // Entries that are not JSON objects are skipped. An unknown button action
                    // falls back to DONE, while an unknown main notice action falls back to EXIT.
                    response.button_list?.let { array ->
                        for (i in 0 until array.length()) {
                            array.optJSONObject(i)?.let {
                                buttons.add(Auth.AuthMaintenanceExtraButton(
                                    Auth.AuthMaintenanceActionType.findValue(it.optInt("action")) ?: Auth.AuthMaintenanceActionType.DONE,
                                    it.optString("url"), it.optString("button")))
                            }
                        }
                    }
                    Auth.AuthMaintenanceInfo(response.notice_type, response.notice_title, response.notice_message, response.notice_button,
                        Auth.AuthMaintenanceActionType.findValue(response.notice_action) ?: Auth.AuthMaintenanceActionType.EXIT,
                        response.notice_url, response.remaining_time, buttons, response.contentString)
                } else null
                // Always called, with the request as well, so the caller can read errno even when
                // info is null.
                callback(getNotice, info)
            }
        }
    }

    object LoginCenter {
        /**
         * No api name here, because each login center call has its own path.
         */
        fun preLogin() = Protocol<PreLogin>().fill()

        /** Resumes the stored guest when there is one. */
        fun guestLogin() = Protocol<GuestLogin>().apply {
            setParam(KEY_vid, Property.INSTANCE.getValue(AuthKeys.GUEST_VID))
            setParam(KEY_sessionkey, Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY))
        }.fill()

        /** Signs the account in with the stored account's vid and session when there is one, else the guest's. */
        fun login(uid: String, token: String) = Protocol<Login>().apply {
            // The vid and session key are chosen as a pair. For example, a blank account session
            // sends the guest vid with the guest session, even if an account vid is stored.
            val accountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            if (accountSession.isNullOrBlank()) {
                setParam(KEY_vid, Property.INSTANCE.getValue(AuthKeys.GUEST_VID))
                setParam(KEY_sessionkey, Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY))
            } else {
                setParam(KEY_vid, Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID))
                setParam(KEY_sessionkey, accountSession)
            }
            setParam(KEY_uid, uid)
            setParam(KEY_token, token)
        }.fill()

        /** Binds the account to the selected vid. */
        fun update(select: String) = Protocol<Update>().apply {
            // Binds with the guest's credentials and the stored social uid and token. select is
            // sent as update_vid.
            setParam(KEY_vid, Property.INSTANCE.getValue(AuthKeys.GUEST_VID))
            setParam(KEY_sessionkey, Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY))
            setParam(KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            setParam(KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
            setParam(KEY_update_vid, select)
        }.fill()

        /**
         * Both logout and sign-out go through withSession, so they send the same credentials.
         */
        fun logout() = Protocol<Logout>().withSession().fill()

        fun signOut() = Protocol<SignOut>().withSession().fill()

        /** The logged-in vid's session (the account's, else the guest's) and the account's uid session. */
        private fun <T : ProtocolRequest> Protocol<T>.withSession() = apply {
            // Unlike login, only the session key is chosen here. The vid is left to fill, which
            // prefers the account vid.
            val accountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            setParam(KEY_sessionkey, if (accountSession.isNullOrBlank()) Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY) else accountSession)
            setParam(KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            setParam(KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        }
    }
}

/** Sends at once on the calling thread and calls back before returning, with the answer as result and data. */
@JvmName("requestGetAgreementToSuspendFunction")
internal fun Protocol<GetAgreement>.requestToSuspendFunction(callback: (ProtocolResponse, GetAgreement.GetAgreementResponse) -> Unit) =
    request().response.let { callback(it, it) }

/**
 * The JvmName keeps this function and the GetAgreement one apart, since both erase to the same JVM
 * signature. The response is passed twice, once as the generic result and once as the typed data.
 */
@JvmName("requestGetWhiteListDomainToSuspendFunction")
internal fun Protocol<GetWhiteListDomainByActiveUser>.requestToSuspendFunction(
    callback: (ProtocolResponse, GetWhiteListDomainByActiveUser.GetWhiteListDomainResponse) -> Unit
) = request().response.let { callback(it, it) }
