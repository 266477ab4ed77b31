package com.galvivo.auth

import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_PROPERTY
import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_VALUE_SENDING
import com.galvivo.auth.AuthKeys.AGREEMENT_PRIVACY_STATE
import com.galvivo.auth.AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE
import com.galvivo.base.Property
import kotlin.coroutines.Continuation
import kotlin.Result

internal class AgreementCheckCallback(private val cont: Continuation<Int>) : () -> Unit {
    override fun invoke() {
        // Only an answered agreement (AGREE) whose log is pending (SENDING) is sent, and
        // AgreementResultCallback resumes with 0. Otherwise it resumes with 1 and sends no request.
        when {
            Property.INSTANCE.getValue(AGREEMENT_LOG_PROPERTY) == AGREEMENT_LOG_VALUE_SENDING &&
                Property.INSTANCE.getValue(AGREEMENT_PRIVACY_STATE) == AGREEMENT_PRIVACY_VALUE_AGREE -> {
                AuthNetwork.ActiveUser.agreement().request(AgreementResultCallback(cont))
            }
            else -> {
                cont.resumeWith(Result.success(1))
            }
        }
    }
}
