/*
 * Turns a SignOut answer into a ResultAPI: a failed transport result gives -98
 * CannotGetAuthServerInfo, an unsuccessful server answer gives -8 CommonUnknown, and anything else
 * gives success. Only a success clears the stored keys and the memory state, while
 * AuthImpl.onLogoutFinish runs for every outcome.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.social.SocialKeys

/**
 * Ends a sign-out: once the login center accepts it, every stored vid, session and uid is
 * forgotten and the in-memory login state is cleared.
 */
internal class SignOutCallback(
    private val callMethodName: String,
    private val listener: Auth.AuthLogoutListener?
) : (SignOut) -> Unit {
    override fun invoke(signOut: SignOut) {
        val response = signOut.response
        val result = when {
            // The transport result is checked before the server's own flag, so a call with no
            // answer reports the server-info code rather than an errno message.
            !response.result.isSuccess -> ResultAPI(-98, ResultAPI.Code.CannotGetAuthServerInfo, "[$callMethodName] ${response.result}")
            !response.isSuccess -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[$callMethodName] errno ${response.errno}: ${response.error}")
            else -> ResultAPI()
        }
        if (result.isSuccess()) {
            listOf(
                AuthKeys.GUEST_VID, AuthKeys.GUEST_VID_TYPE, AuthKeys.GUEST_SESSION_KEY,
                AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_VID_TYPE, AuthKeys.ACCOUNT_SESSION_KEY, AuthKeys.IS_AUTHORIZED,
                SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN, SocialKeys.PEPPERMINT, SocialKeys.PGS_PLAYERID
            ).forEach { Property.INSTANCE.removeValue(it) }
            // removeValue only changes the in-memory entries, so this single write after the loop
            // is what makes the removals reach the file.
            Property.INSTANCE.writeProperties()
            AuthImpl.memoryReset()
        }
        AuthImpl.onLogoutFinish(result, callMethodName, listener)
    }
}
