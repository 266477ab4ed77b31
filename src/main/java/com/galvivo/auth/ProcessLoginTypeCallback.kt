package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys.IS_AUTHORIZED
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.PreLogin

/**
 * Ends initialization after preLogin, as ProcessLoginTypeSdkV1Callback does for SDK v1: a device
 * whose preLogin names a vid, platform and uid is an authorized ACCOUNT, any other is a GUEST.
 */
internal class ProcessLoginTypeCallback(
    private val localIsAuthorized: Boolean,
    private val did: String?,
    private val isPGSLogin: Boolean,
    private val playerName: String?,
    private val playerId: String?
) : (PreLogin) -> Unit {
    override fun invoke(preLogin: PreLogin) {
        if (!preLogin.response.result.isSuccess) {
            AuthImpl.onInitializeFail(
                ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, "${preLogin.response.result}")
            )
            return
        }

        val isAccount = preLogin.response.isSuccess &&
            preLogin.response.vid.isNotBlank() && preLogin.response.platform.isNotBlank() &&
            preLogin.response.uid.isNotBlank()
        if (isAccount) {
            Property.INSTANCE.setValue(IS_AUTHORIZED, "true")
            Property.INSTANCE.writeProperties()
        }
        val loginType = if (isAccount) Auth.LoginType.ACCOUNT else Auth.LoginType.GUEST
        AuthImpl.onInitializeSuccess(
            Auth.AuthInitResult(localIsAuthorized || isAccount, loginType, did, isPGSLogin, playerName, playerId)
        )
    }
}
