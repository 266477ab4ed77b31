package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.ResultAPI

/**
 * Ends a refund user's login once the repayment screen closes: the login succeeds with the current
 * account when the repayment did, and fails with the repayment's result otherwise.
 */
internal class OnLoginFinishRepaymentCallback(
    private val loginType: Auth.LoginType?,
    private val listener: Auth.AuthLoginListener?
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        Handler(Looper.getMainLooper()).post {
            listener?.onAuthLogin(result, loginType, if (result.isSuccess()) AuthImpl.currentAccount else null, null)
        }
    }
}
