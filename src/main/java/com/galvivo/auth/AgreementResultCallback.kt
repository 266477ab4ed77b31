/*
 * Finishes the agreement request sent by AgreementCheckCallback. A successful response marks both
 * stored agreement states as completed and persists them. The waiting coroutine resumes with 0
 * either way.
 */
package com.galvivo.auth

import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_PROPERTY
import com.galvivo.auth.AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED
import com.galvivo.auth.AuthKeys.AGREEMENT_PRIVACY_STATE
import com.galvivo.auth.AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED
import com.galvivo.base.Property
import com.galvivo.protocol.activeuser.Agreement
import kotlin.coroutines.Continuation
import kotlin.Result

internal class AgreementResultCallback(private val cont: Continuation<Int>) : (Agreement) -> Unit {
    override fun invoke(agreement: Agreement) {
        if (agreement.response.isSuccess) {
            Property.INSTANCE.run {
                setValue(AGREEMENT_PRIVACY_STATE, AGREEMENT_PRIVACY_VALUE_COMPLETED)
                setValue(AGREEMENT_LOG_PROPERTY, AGREEMENT_LOG_VALUE_COMPLETED)
                writeProperties()
            }
        }
        // This line is reached on failure too, with the stored states left as they were, so a 0
        // here does not mean the request succeeded.
        cont.resumeWith(Result.success(0))
    }
}
