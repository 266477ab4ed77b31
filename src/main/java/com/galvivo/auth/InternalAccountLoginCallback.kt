/*
 * Runs the account login screen through its activity lifecycle. onCreate either logs in at once or
 * shows the web page. The login center's answer is handled on the main thread. Most outcomes end
 * through end, which finishes the activity, clears AuthImpl's login-in-progress flag and reports
 * to AuthImpl. isDone is set when a request starts, so later page answers are ignored and
 * onDestroy reports a cancel only if no request was started. Answers that move to another screen
 * finish this activity and hand the listener to a new lifecycle instead of calling end.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.logincenter.LoginCenter
import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * The account login screen ([intent] is the one it was launched with). With a stored account
 * session and uid session the login center is asked at once; otherwise the account web page opens
 * and answers with a URL carrying "uid" and "uid_sessionkey". The login center's answer ends the
 * login: the account, a vid selection (SELECT with the select page), the blacklist popup (errno
 * 2000) or, for a rejected session (errno 10 login center, 11 account), the logout dialog, which
 * forgets the refused uid and session once it answers. Closing the page cancels the login.
 */
internal class InternalAccountLoginCallback(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener?,
    @Suppress("unused") private val intent: Intent
) : OnActivityLifecycle() {
    /**
     * Kept so onLogin, which runs after the request returns, can finish the screen.
     */
    private var activity: Activity? = null
    private var isDone = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        this.activity = activity
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val token = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
        // All three values must be non-blank. For example, a stored account session with no uid
        // token still opens the web page.
        if (!Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).isNullOrBlank() && !uid.isNullOrBlank() && !token.isNullOrBlank()) {
            login(uid, token)
            return
        }
        // The page opens as a POST with this JSON body.
        val body = JSONObject()
            .put("appid", Configuration.appId)
            .put("did", Property.INSTANCE.getValue(AuthKeys.DID))
            .put("game_language", Configuration.gameLanguage)
        showAuthWebScreen(activity, UrlManager.SocialWeb.login, body.toString(), { scheme ->
            val newUid = scheme.parameter["uid"]
            val session = scheme.parameter["uid_sessionkey"]
            // Once a request has started, later answers are dropped, such as a second redirect
            // from the page.
            if (!isDone && !newUid.isNullOrBlank() && !session.isNullOrBlank()) {
                Property.INSTANCE.run {
                    setValue(SocialKeys.UID, newUid)
                    setValue(SocialKeys.UID_SESSION_TOKEN, session)
                    writeProperties()
                }
                // The uid and session are stored first, so a later login screen can skip the page.
                login(newUid, session)
            }
        }) { activity.finish() }
    }

    override fun onDestroy(activity: Activity) {
        // Reached when the page is closed, or the activity is destroyed, before any request
        // started.
        if (!isDone) end(ResultAPI(-6, ResultAPI.Code.AuthCanceled, "[Login] [internalAccountLogin] canceled"))
        super.onDestroy(activity)
    }

    private fun login(uid: String, token: String) {
        isDone = true
        // The answer is posted to the main looper because onLogin finishes activities and launches
        // screens.
        AuthNetwork.LoginCenter.login(uid, token).request { login -> Handler(Looper.getMainLooper()).post { onLogin(login, uid) } }
    }

    private fun onLogin(login: Login, uid: String) {
        val response = login.response
        val did = Property.INSTANCE.getValue(AuthKeys.DID).orEmpty()
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        // The order decides the outcome. A failed request is checked first. The blacklist and
        // rejected-session codes come next and win over the generic errno failure. When there is
        // no listener, those codes fall through to the later branches.
        when {
            !response.result.isSuccess ->
                end(ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "[Login] [internalAccountLogin] ${response.result}"))
            response.errno == 2000 && listener != null -> {
                activity?.finish()
                HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = MaintenanceLifecycle(
                    response.toBlacklistModel(), login, uid, did,
                    "[Login] [internalAccountLogin] user in blacklist : ${response.accountVid}", fApiName, listener))
            }
            (response.errno == 10 || response.errno == 11) && listener != null -> {
                activity?.finish()
                HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = AccountLogoutLifecycle(login, fApiName, listener))
            }
            !response.isSuccess ->
                end(ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[Login] [internalAccountLogin] errno ${response.errno}: ${response.error}"))
            // A non-blank select URL ends the login as SELECT. The current account is the stored
            // guest with its session. The used account is usedVid with the uid and no session.
            response.selectUrl.isNotBlank() -> {
                AuthImpl.recentSelectAccountUrl = response.selectUrl
                AuthImpl.loginType = Auth.LoginType.SELECT
                end(ResultAPI(), Auth.LoginType.SELECT,
                    Auth.Account(guestVid, null, did, Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)),
                    Auth.Account(response.usedVid, uid, did, null))
            }
            else -> {
                // The account is stored and written before the callback, so later requests use the
                // account session.
                Property.INSTANCE.run {
                    setValue(AuthKeys.ACCOUNT_VID, response.accountVid)
                    setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                    setValue(AuthKeys.ACCOUNT_SESSION_KEY, response.accountSessionkey)
                    setValue(AuthKeys.IS_AUTHORIZED, "true")
                    writeProperties()
                }
                AuthImpl.loginType = Auth.LoginType.ACCOUNT
                val account = Auth.Account(response.accountVid, uid, did, response.accountSessionkey)
                AuthImpl.setCurrentAccount(account)
                // errno 2300 still returns code 0, but reports RefundUser instead of plain
                // success.
                end(if (response.errno == 2300) ResultAPI(0, ResultAPI.Code.RefundUser, "refund user") else ResultAPI(),
                    Auth.LoginType.ACCOUNT, account)
            }
        }
    }

    /**
     * Finishing here triggers onDestroy, which sees isDone and does not report a cancel.
     */
    private fun end(result: ResultAPI, loginType: Auth.LoginType = Auth.LoginType.ACCOUNT,
                    currentAccount: Auth.Account? = null, usedAccount: Auth.Account? = null) {
        isDone = true
        activity?.finish()
        AuthImpl.isLoginInProgress = false
        AuthImpl.onLoginFinish(result, loginType, currentAccount, usedAccount, fApiName, listener)
    }
}

/** The blacklist popup for a login center answer with errno 2000. */
internal fun LoginCenter.LoginCenterResponse.toBlacklistModel() = MaintenanceDialog.MaintenanceModel(
    title = block_title,
    message = block_message,
    ok = block_button,
    action = MaintenanceDialog.MaintenanceActionType.findValue(block_action) ?: MaintenanceDialog.MaintenanceActionType.EXIT,
    type = MaintenanceDialog.MaintenanceDialogType.BLACKLIST,
    htmlMessage = block_html_message,
    customerButton = block_customerButton,
    customerLink = block_customerLink
)
