/*
 * Turns a pre-login response into a login type and a JSON summary for the PreLoginListener. A
 * failed result reports -98 with null data. Otherwise the type is ACCOUNT only when vid, platform
 * and uid are all non-blank, which also persists IS_AUTHORIZED as true, and GUEST in every other
 * case. For example, vid and platform set with a blank uid gives GUEST. The listener then gets a
 * success result with the vid, uid, platform, type and the two session keys passed to the
 * constructor.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys.IS_AUTHORIZED
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.PreLogin
import org.json.JSONObject

internal class ProcessLoginTypeSdkV1Callback(
        private val listener: AuthImpl.PreLoginListener,
        private val localIsAuthorized: Boolean,
        private val guestSessionkey: String,
        private val accountSessionkey: String
) : (PreLogin) -> Unit {
    override fun invoke(preLogin: PreLogin) {
        if (!preLogin.response.result.isSuccess) {
            listener.onPreLoginFinish(
                    ResultAPI(
                            -98,
                            ResultAPI.Code.AuthNetworkErrorProcessLoginType,
                            ""
                    ),
                    null
            )
            // On this path nothing is stored and no login type is worked out.
            return
        }

        val loginType: Auth.LoginType = when {
            preLogin.response.isSuccess -> when {
                //vid, uid, platform 값 존재 여부를 판단함.
                preLogin.response.vid.isNotBlank() && preLogin.response.platform.isNotBlank() &&
                        preLogin.response.uid.isNotBlank() -> {
                    Property.INSTANCE.setValue(IS_AUTHORIZED, "true")
                    Property.INSTANCE.writeProperties()
                    Auth.LoginType.ACCOUNT
                }
                else -> Auth.LoginType.GUEST
            }
            else -> Auth.LoginType.GUEST
        }

        // If a put throws, the keys after it are missing, but the listener still gets Success with
        // this partial object.
        val data = JSONObject().apply {
            try {
                put("vid", preLogin.response.vid)
                put("uid", preLogin.response.uid)
                put("platform", preLogin.response.platform)
                put("loginType", loginType.value)
                put("guestSession", guestSessionkey)
                put("authSession", accountSessionkey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        listener.onPreLoginFinish(
                ResultAPI(
                        0,
                        ResultAPI.Code.Success,
                        ""
                ),
                data
        )
    }
}
