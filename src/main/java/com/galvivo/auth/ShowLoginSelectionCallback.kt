/*
 * Turns the profile lookup's answer into the login selection page. On failure the login ends at
 * once with SELECT, as CommonUnknown when the server answered or CannotGetAuthServerInfo when it
 * could not be reached. On success the current and used vid data and the first profile entry are
 * posted to LoginCenterSelectDialog on the main thread. The dialog's answer either cancels the
 * login or passes the chosen vid to AuthImpl.requestUpdate, with the same listener and method
 * name.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.protocol.socialapi.ProfileGetUser
import org.json.JSONObject

/**
 * With the player's profile (ProfileGetUser), opens the login selection page (the select URL of
 * the last login) posting the two vids' data and the profile. The vid picked there is bound by the
 * update request; closing the page cancels the login.
 */
internal class ShowLoginSelectionCallback(
    private val currentVidData: Map<String, Any>,
    private val usedVidData: Map<String, Any>,
    private val callMethodName: String,
    private val listener: Auth.AuthLoginListener
) : (ProfileGetUser) -> Unit {
    override fun invoke(profileGetUser: ProfileGetUser) {
        val response = profileGetUser.response
        // The inner result tells a server error apart from a failed request, which picks the
        // result code.
        if (!response.isSuccess) {
            AuthImpl.isLoginInProgress = false
            AuthImpl.onLoginFinish(
                if (response.result.isSuccess) ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[selectLogin] profile: ${response.errorMsg}")
                else ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "[selectLogin] profile: ${response.result}"),
                Auth.LoginType.SELECT, null, null, callMethodName, listener
            )
            return
        }
        // Only the first profile entry is sent. With no list or no entry, an empty object is
        // posted in its place.
        val profile = response.dataListJsonArray?.optJSONObject(0)
        val postData = JSONObject()
            .put("current", JSONObject(currentVidData))
            .put("used", JSONObject(usedVidData))
            .put("profile", profile ?: JSONObject())
        Handler(Looper.getMainLooper()).post {
            // The select URL falls back to an empty string when none is known.
            LoginCenterSelectDialog(HiveActivity.recentActivity, AuthImpl.recentSelectAccountUrl.orEmpty(), postData.toString(),
                object : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
                    override fun onWebViewFinish(select: String?) {
                        // Cleared for both outcomes, including before requestUpdate starts the
                        // next request.
                        AuthImpl.isLoginInProgress = false
                        // A null or blank selection means the page closed without a choice, which
                        // is reported as AuthCanceled.
                        if (select.isNullOrBlank()) {
                            AuthImpl.onLoginFinish(
                                ResultAPI(-6, ResultAPI.Code.AuthCanceled, "[selectLogin] login selection closed"),
                                Auth.LoginType.SELECT, null, null, callMethodName, listener
                            )
                        } else {
                            AuthImpl.requestUpdate(select, listener, callMethodName)
                        }
                    }
                }).show()
        }
    }
}
