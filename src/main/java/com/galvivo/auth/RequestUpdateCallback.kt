/*
 * Receives the login center's answer to binding a chosen vid. On success it stores the vid and
 * session, marks the device as authorized and makes that vid the current ACCOUNT. A transport
 * failure becomes CannotGetAuthServerInfo and any other error becomes CommonUnknown; both are
 * passed to onLoginFinish. A blacklisted vid instead hands the update, uid, did and listener to
 * UpdateActivityLifecycle in a UI activity.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity

/**
 * Ends the binding of the selected vid: its vid and session become the stored account and the
 * current account (ACCOUNT). A blacklisted vid (errno 2000) gets the blacklist popup instead.
 */
internal class RequestUpdateCallback(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener
) : (Update) -> Unit {
    override fun invoke(update: Update) {
        val response = update.response
        // uid and did are read before the branch because both the blacklist screen and the new
        // account need them. Either one is empty when not stored.
        val uid = Property.INSTANCE.getValue(SocialKeys.UID).orEmpty()
        val did = Property.INSTANCE.getValue(AuthKeys.DID).orEmpty()
        val result = when {
            !response.result.isSuccess -> ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "[$fApiName] ${response.result}")
            response.errno == 2000 -> {
                // The blacklist popup is shown on the most recent activity with a model built from
                // the response.
                HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = UpdateActivityLifecycle(
                    response.toBlacklistModel(), update, uid, did,
                    "[$fApiName] user in blacklist : ${response.accountVid}", fApiName, listener))
                // Returns before the lines below, so isLoginInProgress stays set and onLoginFinish
                // is not called from here.
                return
            }
            !response.isSuccess -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[$fApiName] errno ${response.errno}: ${response.error}")
            else -> {
                Property.INSTANCE.run {
                    setValue(AuthKeys.ACCOUNT_VID, response.accountVid)
                    setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                    setValue(AuthKeys.ACCOUNT_SESSION_KEY, response.accountSessionkey)
                    // Binding an account marks the device as authorized, just as a successful
                    // preLogin does.
                    setValue(AuthKeys.IS_AUTHORIZED, "true")
                    writeProperties()
                }
                AuthImpl.loginType = Auth.LoginType.ACCOUNT
                AuthImpl.setCurrentAccount(Auth.Account(response.accountVid, uid, did, response.accountSessionkey))
                // A refund user (errno 2300) still becomes the stored and current account; only
                // the result code differs.
                if (response.errno == 2300) ResultAPI(0, ResultAPI.Code.RefundUser, "refund user") else ResultAPI()
            }
        }
        // Cleared before onLoginFinish, so the listener can start another login straight away.
        AuthImpl.isLoginInProgress = false
        // The account is passed only when the result counts as success; otherwise the listener
        // gets null.
        AuthImpl.onLoginFinish(
            result, Auth.LoginType.ACCOUNT, if (result.isSuccess()) AuthImpl.currentAccount else null, null, fApiName, listener
        )
    }
}
