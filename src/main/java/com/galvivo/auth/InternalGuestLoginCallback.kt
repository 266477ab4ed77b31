package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.GuestLogin

/**
 * Ends a guest login: the new or resumed guest vid and session are stored and become the current
 * account. A refund user (errno 2300) is reported as RefundUser, which opens the repayment screen.
 * With an account session stored, the login ends as the account's instead.
 */
internal class InternalGuestLoginCallback(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener?
) : (GuestLogin) -> Unit {
    override fun invoke(guestLogin: GuestLogin) {
        val response = guestLogin.response
        val result = when {
            !response.result.isSuccess ->
                ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "[Login] [internalGuestLogin] ${response.result}")
            response.errno == 2000 ->
                ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, "[Login] [internalGuestLogin] ${response.block_message}")
            !response.isSuccess ->
                ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[Login] [internalGuestLogin] errno ${response.errno}: ${response.error}")
            else -> {
                Property.INSTANCE.run {
                    setValue(AuthKeys.GUEST_VID, response.guestVid)
                    setValue(AuthKeys.GUEST_VID_TYPE, "v1")
                    setValue(AuthKeys.GUEST_SESSION_KEY, response.guestSessionkey)
                    writeProperties()
                }
                if (!Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).isNullOrBlank()) {
                    // A stored account session goes on to the account's login at the login center.
                    AuthImpl.internalAccountLogin(fApiName, listener)
                    return
                }
                AuthImpl.loginType = Auth.LoginType.GUEST
                AuthImpl.setCurrentAccount(
                    Auth.Account(response.guestVid, null, Property.INSTANCE.getValue(AuthKeys.DID), response.guestSessionkey)
                )
                if (response.errno == 2300) ResultAPI(0, ResultAPI.Code.RefundUser, "refund user") else ResultAPI()
            }
        }
        AuthImpl.isLoginInProgress = false
        AuthImpl.onLoginFinish(
            result, Auth.LoginType.GUEST, if (result.isSuccess()) AuthImpl.currentAccount else null, null, fApiName, listener
        )
    }
}
