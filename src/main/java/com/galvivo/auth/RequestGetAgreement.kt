/*
 * Suspends until GetAgreementCallback resumes with the terms response. The response is returned
 * whatever its status, and no exception is raised here.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import kotlinx.coroutines.suspendCancellableCoroutine

// 액티브유저 약관 정보 가져오기
internal suspend fun requestGetAgreement(): GetAgreement.GetAgreementResponse = suspendCancellableCoroutine { cont ->
    LoggerImpl.i(Auth.TAG, "[requestGetAgreement (initialize flow 3). 약관 정보 요청]")
    AuthNetwork.ActiveUser.getAgreement().request(GetAgreementCallback(cont))
}
