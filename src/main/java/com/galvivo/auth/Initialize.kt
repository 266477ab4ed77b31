/*
 * Two entry points run the same initialization sequence inside a launched coroutine. The sequence
 * is: settings, emulator detection posted to the main thread, a whitelist-domain request, a
 * get-agreement request, the agreement decision, and finally showAgreement tagged SDKV4 or SDKV1.
 * A non-zero settings code or a false whitelist result ends the coroutine before showAgreement is
 * called. Exceptions are caught and logged only. The SDKV1 variant also guards itself with the
 * isInProgressInitializeV1 flag, and sets the zone and migrates stored properties before settings
 * run.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.auth.determineAgreementShowing as determineAgreementShowingFully
import com.galvivo.auth.initializeSettings as initializeSettingsFully
import com.galvivo.auth.requestGetAgreement as requestGetAgreementFully
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Although declared suspend, this only launches on a new IO scope and returns the Job, so callers
 * do not wait for initialization to finish.
 */
suspend fun AuthImpl.initialize(initializeListener: Auth.AuthInitializeListener?,
                                engagementListener: HiveUserEngagement.UserEngagementListener?) = CoroutineScope( Dispatchers.IO ).launch {
    try {
        // Only result code 0 continues, and any other code stops the sequence here.
        val resultCode = initializeSettingsFully(engagementListener, initializeListener)
        when (resultCode) {
            0 -> Unit
            else -> {
                /**
                 * Settings를 완료하지 못한경우 return
                 */
                LoggerImpl.i(Auth.TAG, "initialize, initializeSettingsCompletion failed")
                return@launch
            }
        }

        /**
         * 에뮬레이터 확인
         */
        Handler(Looper.getMainLooper()).post {
            // Posting makes detectEmulator run later on the main thread; the sequence continues
            // without waiting for it.
            detectEmulator()
        }

        /**
         * 화이트 도메인 요청
         */
        if(requestGetWhiteListDomain()) {
            Unit
        } else {
            LoggerImpl.i(Auth.TAG, "initialize, not exist response(getWhiteDomainCompletion)")
            return@launch
        }

        /**
         * 약관 노출 여부 확인
         */
        val getAgreementResponse = requestGetAgreementFully()

        /**
         * 최종 약관 노출 여부 판단 및 결과 처리
         */
        val (resultAgreementShowing, resultGetAgreementResponse, resultIsValidAgreement_ExURL) =
            determineAgreementShowingFully(getAgreementResponse)

        /**
         * ShowingAgreement
         */
        showAgreement(Triple(resultAgreementShowing, resultGetAgreementResponse, resultIsValidAgreement_ExURL),
            AuthImpl.AuthInitHiveType.SDKV4
        )

    } catch (e: Exception) {
        // CancellationException is an Exception, so cancelling the Job while it waits on a null
        // agreement response also lands here and is logged.
        LoggerImpl.i(Auth.TAG, "initialize, exception : $e")
    }
}

@Synchronized
fun CoroutineScope.initializeSDKV1(zone: HiveZoneType,
                                   initializeListener: Auth.AuthInitializeListener?,
                                   engagementListener: HiveUserEngagement.UserEngagementListener?) = launch {
    LoggerImpl.i(Auth.TAG, "initializeSDKV1, server state set (isSDKv1: ${!HiveLifecycle.isStandAlone})")

    // A call made while the flag is set returns without doing anything and without notifying
    // either listener.
    if (AuthImpl.isInProgressInitializeV1) {
        return@launch
    }

    // The flag is set before the first suspension point in this coroutine.
    AuthImpl.isInProgressInitializeV1 = true
    ConfigurationImpl.zone = zone

    /**
     * SDK V1에서 사용된 Property 를 마이그레이션
     */
    ConfigurationImpl.migrateSdkv1PropData()

    try {
        val resultCode = initializeSettingsFully(engagementListener, initializeListener)

        when (resultCode) {
            0 -> Unit
            else -> {
                /**
                 * Settings를 완료하지 못한경우 return
                 */
                LoggerImpl.i(Auth.TAG, "initializeSDKV1, initializeSettingsCompletion failed")
                return@launch
            }
        }

        /**
         * 에뮬레이터 확인
         */
        Handler(Looper.getMainLooper()).post {
            AuthImpl.detectEmulator()
        }

        /**
         * 화이트 도메인 요청
         */
        if (AuthImpl.requestGetWhiteListDomain()) {
            Unit
        } else {
            LoggerImpl.i(Auth.TAG, "initializeSDKV1, not exist response(getWhiteDomainCompletion)")
            return@launch
        }

        /**
         * 약관 노출 여부 확인
         */
        val getAgreementResponse = requestGetAgreementFully()

        /**
         * 최종 약관 노출 여부 판단 및 결과 처리
         */
        val (resultAgreementShowing, resultGetAgreementResponse, resultIsValidAgreementExURL) = AuthImpl.determineAgreementShowingFully(getAgreementResponse)

        /**
         * ShowingAgreement
         */
        AuthImpl.showAgreement(Triple(resultAgreementShowing, resultGetAgreementResponse, resultIsValidAgreementExURL),
            AuthImpl.AuthInitHiveType.SDKV1
        )

    } catch (e: Exception) {
        // Cancellation of the caller's scope during the agreement wait also ends up in this catch
        // and is logged at info level.
        LoggerImpl.i(Auth.TAG, "initializeSDKV1, exception : $e")
    }
}
