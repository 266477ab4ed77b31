/*
 * Posts the app, device, vid and uid to the adult-confirm page in a web screen. Every way the page
 * can end finishes the activity. Only onDestroy asks the server for the outcome, through
 * AdultCheck, and maps its answer to a ResultAPI. The listener is called on the main thread with
 * that result. So the listener is called once for each time the screen is destroyed, whatever the
 * page did.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.adultconfirm.AdultConfirm
import com.galvivo.social.SocialKeys
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * The adult-confirm screen: the adult-confirm page, posted the app, device, vid and uid. When the
 * page closes (its close button, the back key or any answer URL) the adult-confirm server is asked
 * for the outcome: "Y" is success, "N" an invalid user.
 */
internal class ShowAdultConfirmCallback(
    private val callMethodName: String,
    private val listener: Auth.AuthAdultConfirmListener
) : OnActivityLifecycle() {

    /**
     * A getter, so each read takes fresh values. The page body and the later check therefore each
     * use the account and uid current at that moment, and any of the values may be null.
     */
    private val params: Map<HiveKeys, String?>
        get() = mapOf(
            HiveKeys.KEY_appid to Configuration.appId,
            HiveKeys.KEY_did to Property.INSTANCE.getValue(AuthKeys.DID),
            HiveKeys.KEY_vid to AuthImpl.currentAccount?.vid,
            HiveKeys.KEY_uid to Property.INSTANCE.getValue(SocialKeys.UID)
        )

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // org.json drops a key whose value is put as null, so a missing vid or uid is left out of
        // the body rather than sent.
        val body = JSONObject().apply { params.forEach { (key, value) -> put(key.value, value) } }
        // Both the answer callback and the close callback just finish the activity; the outcome
        // comes only from the check in onDestroy.
        showAuthWebScreen(activity, UrlManager.AdultConfirm.adultConfirm, body.toString(), { activity.finish() }) { activity.finish() }
    }

    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)
        // The check is sent with the same keys and values as the page body.
        Protocol<AdultCheck>().apply { params.forEach { (key, value) -> setParam(key, value) } }.request { check ->
            val answer = check.response.adultConfirmResult?.uppercase()
            val api = when {
                // A transport failure is checked first, so the answer is looked at only when the
                // request got through.
                !check.response.result.isSuccess -> ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "${check.response.result}")
                answer == "Y" -> ResultAPI()
                answer == "N" -> ResultAPI(-2, ResultAPI.Code.AuthInvalidUser, check.response.adultConfirmResultMsg)
                else -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, check.response.adultConfirmResultMsg)
            }
            // The request's callback thread is not assumed to be the main one, so logging and the
            // listener are moved onto the main looper.
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, api.toString())
                listener.onAuthAdultConfirm(api)
            }
        }
    }
}

/** Asks the adult-confirm server whether the player was confirmed as an adult. */
internal class AdultCheck : AdultConfirm() {
    /**
     * Set only in toResponse. Reading it before the request has answered throws.
     */
    lateinit var response: AdultConfirmResponse
        private set

    override fun toCoreRequest(): Request {
        // Points the request at the check URL before the parent class builds it.
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = AdultConfirmResponse(coreResponse)
    }
}
