package com.galvivo.auth

import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_PROPERTY
import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED
import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_VALUE_HOLD
import com.galvivo.base.Property
import kotlin.coroutines.Continuation
import kotlin.Result

internal class AgreementCheckCallback(private val cont: Continuation<Int>) : () -> Unit {
    override fun invoke() {
        // Resumes with 1 when the agreement is already completed or on hold, and sends no request.
        // Otherwise AgreementResultCallback resumes with 0.
        when (Property.INSTANCE.getValue(AGREEMENT_LOG_PROPERTY)) {
            AGREEMENT_LOG_VALUE_COMPLETED, AGREEMENT_LOG_VALUE_HOLD -> {
                cont.resumeWith(Result.success(1))
            }
            else -> {
                AuthNetwork.ActiveUser.agreement().request(AgreementResultCallback(cont))
            }
        }
    }
}
