/*
 * Runs the privacy-agreement step of initialization as a suspending call with three outcomes: -99
 * when it aborts, 1 when no agreement needs sending, and 0 after an agreement request completes.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.suspendCancellableCoroutine

// 액티브유저 개인정보 동의 요청
internal suspend fun requestDidAndSendAgreement(isAgreementSuccess: Boolean):Int = suspendCancellableCoroutine { cont ->
    LoggerImpl.i(Auth.TAG, "requestDidAndSendAgreement")

    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

    AuthImpl.getUserAgreeListener()?.onUserAgreeResult(0)

    // It aborts only when exit events are enabled and the agreement failed. Memory is reset and
    // the initialization failure is reported before resuming.
    if (ConfigurationImpl.exitEventEnabled && !isAgreementSuccess) {
        AuthImpl.memoryReset()

        val resultMsg = ResultAPI(-17, ResultAPI.Code.AuthAgreementFail_DoExit, "")

        AuthImpl.onInitializeFail(resultMsg)

        cont.resumeWith(Result.success(-99))
    } else {
        AuthVerifier.verifier(AgreementCheckCallback(cont))
    }

}
