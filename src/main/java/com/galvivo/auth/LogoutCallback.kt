package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.social.SocialKeys

/**
 * Ends a logout: once the login center accepts it, the account's vid, sessions and uid are
 * forgotten (the guest stays, for AUTO) and the in-memory login state is cleared.
 */
internal class LogoutCallback(
    private val callMethodName: String,
    private val listener: Auth.AuthLogoutListener?
) : (Logout) -> Unit {
    override fun invoke(logout: Logout) {
        val response = logout.response
        val result = when {
            !response.result.isSuccess -> ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "[$callMethodName] ${response.result}")
            !response.isSuccess -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[$callMethodName] errno ${response.errno}: ${response.error}")
            else -> ResultAPI()
        }
        if (result.isSuccess()) {
            listOf(
                AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY, AuthKeys.IS_AUTHORIZED,
                SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN
            ).forEach { Property.INSTANCE.removeValue(it) }
            Property.INSTANCE.writeProperties()
            AuthImpl.memoryReset()
        }
        AuthImpl.onLogoutFinish(result, callMethodName, listener)
    }
}
