/*
 * When the hosting activity is created, this shows the logout dialog from SocialDialog and waits
 * for its answer. On that answer it treats the account session as invalid. It logs the failure and
 * clears the stored uid, uid session token and account session key. It then resets AuthImpl's
 * account state, reports -9 AuthInvalidAccountSession to the listener through onLoginFinish, and
 * finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialKeys
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

internal class AccountLogoutLifecycle(
        private val login: Login,
        private val callMethodName: String,
        private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        SocialDialog.logoutHive(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonObject: JSONObject?) {
                // errno 10 gives the label "login center" and any other errno gives "hive". With
                // errno 10 the local log reads "invalid login center session : <accountVid>".
                val navi: String = if (login.response.errno == 10) {
                    "login center"
                } else "hive"
                val msg = "[Login] [internalAccountLogin] invalid $navi session : ${login.response.accountVid}"
                LoggerImpl.wL(Auth.TAG, msg)
                // The remote log line leaves out the account vid that msg carries.
                LoggerImpl.wR(
                        Auth.TAG,
                        "[Login] [internalAccountLogin] invalid $navi"
                )
                // The page was posted the refused uid and session; they are forgotten once it answers.
                Property.INSTANCE.run {
                    setValue(SocialKeys.UID, null)
                    setValue(SocialKeys.UID_SESSION_TOKEN, null)
                    setValue(AuthKeys.ACCOUNT_SESSION_KEY, null)
                    // This runs once, after all three keys are set to null, so a single write
                    // covers every cleared key.
                    writeProperties()
                }
                AuthImpl.loginType = Auth.LoginType.ACCOUNT
                AuthImpl.setCurrentAccount(null)
                // The flag is cleared before onLoginFinish runs, so code reached from the callback
                // already sees the login as ended.
                AuthImpl.isLoginInProgress = false
                AuthImpl.onLoginFinish(
                        ResultAPI(
                                -9, ResultAPI.Code.AuthInvalidAccountSession, msg
                        ), Auth.LoginType.ACCOUNT, null, null,
                        callMethodName, listener
                )
                // The activity is finished only after the listener has been given the result.
                activity.finish()
            }
        }).show()
    }
}
