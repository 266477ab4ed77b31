/*
 * Handles the terms-information response. It logs the SDK begin funnel step, stores the review URL
 * when one is given, and resumes requestGetAgreement's coroutine with the response.
 */
package com.galvivo.auth

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthKeys.AGREEMENT_REVIEW_URL
import com.galvivo.base.Property
import com.galvivo.protocol.activeuser.GetAgreement
import kotlin.coroutines.Continuation
import kotlin.Result

internal class GetAgreementCallback(private val cont: Continuation<GetAgreement.GetAgreementResponse>) : (GetAgreement) -> Unit {
    override fun invoke(getAgreement: GetAgreement) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)

        // A blank URL skips the write, so a URL stored earlier is kept.
        if (getAgreement.response.agreement_review_url.isNotBlank()) {
            Property.INSTANCE.run {
                setValue(AGREEMENT_REVIEW_URL, getAgreement.response.agreement_review_url)
                writeProperties()
            }
        }

        cont.resumeWith(Result.success(getAgreement.response))
    }
}
