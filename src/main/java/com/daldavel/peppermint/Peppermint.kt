package com.daldavel.peppermint

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.daldavel.peppermint.util.PeppermintUtilManager
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.showAuthWebScreen
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.socialapi.DeviceUsePgs
import com.galvivo.protocol.socialapi.GuestGenerate
import com.galvivo.protocol.socialapi.GuestKey
import com.galvivo.protocol.socialapi.UndefinedRequest
import com.galvivo.social.HiveGraph
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The v1 hub (peppermint) session of the social account: sign-in through the social web pages,
 * the guest account of the social API, the social API requests and the social web dialogs. Each
 * call returns 0 when started (1201 for a bad parameter) and answers its callback once, on a
 * worker or the main thread, with JSON carrying "type", "error_code" and "error_msg".
 */
class Peppermint @JvmOverloads constructor(private val activity: Activity? = null) {

    /** config is JSON object text; its "appid" (when given) is the app id peppermint requests send. */
    fun initializeEx(config: String?, compressType: Int): Int {
        LoggerImpl.i(TAG, "initializeEx compressType: $compressType")
        val json = runCatching { if (config.isNullOrEmpty()) JSONObject() else JSONObject(config) }.getOrNull() ?: return INVALID_PARAM
        json.optString("appid").takeIf { it.isNotEmpty() }?.let { ConfigurationImpl.peppermintInitAppId = it }
        PeppermintUtilManager.getInstance().setEngagementForHiveScheme()
        return OK
    }

    fun auth(callback: PeppermintCallback): Int = authWithParam(JSONObject(), callback)

    /** The social web sign-in page, posted the social data and params. */
    fun authWithParam(params: JSONObject, callback: PeppermintCallback): Int {
        webSignIn("auth", UrlManager.SocialWeb.login, params, callback)
        return OK
    }

    /** A new guest account: the social API's public key, then the guest generated with it. */
    fun guestAcquireUid(callback: PeppermintCallback): Int {
        thread {
            val key = Protocol<GuestKey>().apply { setParam(HiveKeys.KEY_appid, appId); setParam(HiveKeys.KEY_did, did) }.request()
            val publicKey = key.response.jsonResponseData.optString("public_key")
            if (publicKey.isEmpty()) {
                callback.run(answer(GUEST_CREATE, key.response.errorCode, key.response.errorMsg))
                return@thread
            }
            val generate = Protocol<GuestGenerate>().apply {
                protocolRequest.requestType = 1
                protocolRequest.publicKey = publicKey
                setParam(HiveKeys.KEY_appid, appId)
                setParam(HiveKeys.KEY_did, did)
            }.request()
            val response = generate.response
            if (!response.isSuccess) {
                callback.run(answer(GUEST_CREATE, response.errorCode, response.errorMsg))
                return@thread
            }
            val data = response.jsonResponseData
            saveSession(data.optString("uid"), data.optString("sessionkey"), null, data.optString(SocialKeys.PEPPERMINT))
            callback.run(data)
        }
        return OK
    }

    /** The social web page that binds the guest account (uid, sessionkey) to a signed-in one. */
    fun guestBind(uid: String?, sessionkey: String?, callback: PeppermintCallback): Int {
        if (uid.isNullOrEmpty() || sessionkey.isNullOrEmpty()) return INVALID_PARAM
        webSignIn("guest/bind", UrlManager.SocialWeb.guestBind, JSONObject().put("uid", uid).put("sessionkey", sessionkey), callback)
        return OK
    }

    /** The social web's logout page; once it closes, the stored session is cleared. */
    fun logout(callback: PeppermintCallback): Int {
        Handler(Looper.getMainLooper()).post {
            SocialDialog.logoutHive(activity ?: HiveActivity.recentActivity, object : SocialHive.ShowHiveDialogDataListener {
                override fun onShowHiveDialogWithData(result: ResultAPI, jsonObject: JSONObject?) {
                    saveSession(null, null, null, null)
                    callback.run(answer("auth/logout", 0, ""))
                }
            }).show()
        }
        return OK
    }

    /** Asks the social API to delete the signed-in account; on success the session is cleared. */
    fun userDelete(callback: PeppermintCallback): Int {
        val params = JSONObject().put("appid", appId).put("did", did)
            .put("uid", Property.INSTANCE.getValue(SocialKeys.UID, "")).put("sessionkey", Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, ""))
        return asyncRequest(USER_QUIT, params) { json ->
            if (json?.optInt("error_code", -1) == 0) saveSession(null, null, null, null)
            callback.run(json)
        }
    }

    /** dialogType is a SocialHive.HiveDialogType value: "inquiry", "myinquiry" or "chatbot". */
    fun showDialog(dialogType: String?, callback: PeppermintCallback): Int {
        val type = SocialHive.HiveDialogType.entries.firstOrNull { it.value == dialogType } ?: return INVALID_PARAM
        showHiveDialog(type, null, callback)
        return OK
    }

    /** The chatbot page, given additionalInfo (JSON object text) as its parameter. */
    fun showDialogForChatbot(additionalInfo: String?, callback: PeppermintCallback): Int {
        showHiveDialog(SocialHive.HiveDialogType.CHATBOT, additionalInfo, callback)
        return OK
    }

    /** The social API request type (its sub path), with params and "text". */
    fun socialRequest(type: String?, text: String?, params: JSONObject, callback: PeppermintCallback): Int =
        asyncRequest(type, params.put("text", text ?: ""), callback)

    /** POSTs params to the social API's sub path method; the answer gets "type": method. */
    fun asyncRequest(method: String?, params: JSONObject, callback: PeppermintCallback): Int {
        if (method.isNullOrEmpty()) return INVALID_PARAM
        val protocol = Protocol<UndefinedRequest>()
        protocol.protocolRequest.subPath = method
        params.keys().forEach { protocol.setParam(it, params.opt(it)) }
        protocol.request {
            val response = it.response
            callback.run(if (response.result.isSuccess && response.contentJSONObject.has("error_code")) response.contentJSONObject.put("type", method)
                else answer(method, response.errorCode, response.errorMsg.ifEmpty { response.result.toString() }))
        }
        return OK
    }

    /**
     * Asks the social API whether this device uses Play Games sign-in, turns PGS auto login on or
     * off by the answer, then runs the PGS auto login check (answer type "pgs/check_login").
     */
    fun setPGSAutoLoginWithCB(callback: PeppermintCallback): Int {
        thread {
            val usePgs = Protocol<DeviceUsePgs>().apply {
                setParam(HiveKeys.KEY_appid, appId)
                setParam(HiveKeys.KEY_retrypgs, pgsRetry++)
            }.request().response
            if (!usePgs.result.isSuccess || !usePgs.isSuccess) {
                PeppermintUtilManager.getInstance().failResponseForPGS(PGS_CHECK_LOGIN, usePgs.errorCode, usePgs.errorMsg, callback)
                return@thread
            }
            PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(usePgs.usePgs)
            PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(callback)
        }
        return OK
    }

    /** Keeps the game visible behind the account sign-in screen. */
    fun setAuthDialogClear(): Int {
        SocialHiveImpl.setAuthDialogClear(true)
        return OK
    }

    private fun showHiveDialog(type: SocialHive.HiveDialogType, additionalInfo: String?, callback: PeppermintCallback) {
        SocialHive.showHiveDialog(type, additionalInfo, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonObject: JSONObject?) {
                val json = answer("dialog/${type.value}", result.errorCode, result.message ?: "").put("data", jsonObject)
                PeppermintUtilManager.getInstance().showLogWithJsonData(result, "showDialog", json)
                callback.run(json)
            }
        })
    }

    /**
     * Opens the social web page url (posted the social data and params) in its own screen. The
     * page answers with a URL carrying uid, uid_sessionkey and peppermint, which become the stored
     * session; closing the page answers -6.
     */
    private fun webSignIn(type: String, url: String, params: JSONObject, callback: PeppermintCallback) {
        // As Auth v1's account login: the background is cleared only after setAuthDialogClear
        val intent = Intent()
        if (!SocialHiveImpl.getAuthDialogClear()) {
            intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        }
        HiveUiActivity.launch(activity ?: HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            var isDone = false

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                val body = JSONObject(HiveGraph.defaultData).put("appid", appId)
                params.keys().forEach { body.put(it, params.opt(it)) }
                showAuthWebScreen(activity, url, body.toString(), { scheme ->
                    val uid = scheme.parameter["uid"]
                    val session = scheme.parameter["uid_sessionkey"]
                    if (!isDone && !uid.isNullOrBlank() && !session.isNullOrBlank()) {
                        isDone = true
                        saveSession(uid, session, scheme.parameter["peppermint"] ?: "", null)
                        activity.finish()
                        callback.run(answer(type, 0, "").put("uid", uid).put("sessionkey", session).put("did", did))
                        PeppermintUtilManager.getInstance().pgsPlayerIdUpdate()
                    }
                }) { activity.finish() }
            }

            override fun onDestroy(activity: Activity) {
                if (!isDone) {
                    isDone = true
                    callback.run(answer(type, -6, "User Cancel"))
                }
                super.onDestroy(activity)
            }
        })
    }

    /** Stores the social session; a null uid clears it. peppermint and peppermintGuest are the session cookies. */
    private fun saveSession(uid: String?, session: String?, peppermint: String?, peppermintGuest: String?) {
        Property.INSTANCE.run {
            setValue(SocialKeys.UID, uid)
            setValue(SocialKeys.UID_SESSION_TOKEN, session)
            setValue(SocialKeys.PEPPERMINT, peppermint)
            setValue(SocialKeys.PEPPERMINT_GUEST, peppermintGuest)
            writeProperties()
        }
    }

    private fun answer(type: String, errorCode: Int, errorMsg: String) =
        JSONObject().put("type", type).put("error_code", errorCode).put("error_msg", errorMsg)

    private val appId: String
        get() = ConfigurationImpl.peppermintInitAppId.ifEmpty { ConfigurationImpl.appId }

    private val did: String
        get() = Property.INSTANCE.getValue(AuthKeys.DID, "")

    companion object {
        private const val TAG = "Peppermint"
        private const val OK = 0
        private const val INVALID_PARAM = 1201
        private const val GUEST_CREATE = "guest/create"
        private const val PGS_CHECK_LOGIN = "pgs/check_login"
        private const val USER_QUIT = "aca_user_quit_request"

        /** How many PGS auto login checks this process has asked for, sent as retrypgs. */
        private var pgsRetry = 0
    }
}
