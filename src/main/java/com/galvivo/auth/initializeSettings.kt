/*
 * Suspends until an auth initialization request is sorted into one of three outcomes, then resumes
 * with an Int. It resumes with -99 when AuthV4 is already set up, when an initialization is
 * already in progress, or when the configuration XML fails to parse. It resumes with 0 when
 * initialization is handed off. Listener callbacks for the early cases are posted to the main
 * looper. The handed-off case only installs AuthImpl.internalAuthInitializeListener, which clears
 * the progress flags and forwards the eventual result on the main thread. The 0 is returned as
 * soon as that listener is in place, before any result arrives through it.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Each resume is guarded by continuation.isActive, so a cancelled caller is never resumed. Flags
 * already set here are not undone on cancellation.
 */
suspend fun initializeSettings(
    engagementListener: HiveUserEngagement.UserEngagementListener?,
    initializeListener: Auth.AuthInitializeListener?
): Int = suspendCancellableCoroutine { continuation ->
    LoggerImpl.i(Auth.TAG, "initializeSettings")
    when {
        //초기화 되어 있고
        AuthV4Impl.isSetup() -> {
            // The already-set-up answer comes from AuthInitializeAlreadySetupRunnable on the main
            // looper; the coroutine resumes without waiting for it.
            Handler(Looper.getMainLooper()).post(
                AuthInitializeAlreadySetupRunnable(initializeListener)
            )

            // All three early exits resume with -99, so the return value alone cannot tell them
            // apart; only the listener's ResultAPI can.
            if (continuation.isActive) continuation.resume(-99)
        }

        // A call that arrives while another initialization is running gets -3
        // AuthInProgressInitialize and leaves the running one's flag untouched.
        AuthImpl.isInProgressInitialize -> {
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.w(Auth.TAG, "AuthV4 Setup is already in progress!")
                initializeListener?.onAuthInitialize(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.AuthInProgressInitialize,
                        "AuthV4 Setup is already in progress!"
                    ), null
                )
            }
            if (continuation.isActive) continuation.resume(-99)
        }

        else -> {
            // The flag is set before any other work, so a later call that arrives before this one
            // ends takes the in-progress branch above.
            AuthImpl.isInProgressInitialize = true

            NetworkSessionDelimiter.reset()

            // The caller's method name is captured now and used later, when the internal listener
            // logs its callback.
            val callMethodName = LoggerImpl.getCallMethodName(2)

            StringBuffer().run {
                append("\n=== SDK Version ===\n")
                append("HIVE SDK=").append(Configuration.hiveSDKVersion)
                append("\n=== SDK Version ===\n\n\n")
            }.also {
                LoggerImpl.d(Auth.TAG, it.toString())
            }

            // A null listener leaves any previously set engagement listener in place. The module
            // is touched only if it exists and casts to HiveUserEngagement; otherwise the safe
            // cast yields null.
            if (engagementListener != null) {
                (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name)
                        as? HiveUserEngagement)?.setEngagementListener(engagementListener)
            }

            when {
                !ConfigurationImpl.parseXmlConfigurationFile() -> {
                    // Both progress flags are cleared on a parse failure, so initialize can be
                    // called again after the XML is corrected.
                    AuthImpl.isInProgressInitialize = false
                    AuthImpl.isInProgressInitializeV1 = false
                    Handler(Looper.getMainLooper()).post {
                        LoggerImpl.w(Auth.TAG, "parse error - check configuration xml file")
                        initializeListener?.onAuthInitialize(
                            ResultAPI(
                                -1,
                                ResultAPI.Code.AuthInvalidConfigurationXml,
                                "parse error - check configuration xml file"
                            ), null
                        )
                    }
                    if (continuation.isActive) continuation.resume(-99)
                }
                else -> {
                    // The advertising id is only logged. A null id produces a fixed message in the
                    // log instead of stopping initialization.
                    val advertisingId = Android.advertisingId
                    LoggerImpl.run {
                        StringBuffer().apply {
                            append("\n=== Advertising ID in initialize ===\n")
                            if (advertisingId != null) {
                                append(advertisingId)
                            } else {
                                append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
                            }

                            append("\n=== Advertising ID ===\n\n")
                        }.also { dL(it.toString()) }
                    }

                    Android.isEmulator()

                    //적재된 로깅이 있다면 폐기한다.
                    RemoteLoggerV2.discardStackedLog()

                    // The listener is installed but not invoked here. Whoever calls it later
                    // clears both progress flags first, so the caller's listener can start a new
                    // initialization. The result then reaches the caller's listener on the main
                    // thread.
                    AuthImpl.internalAuthInitializeListener =
                        object : Auth.AuthInitializeListener {
                            override fun onAuthInitialize(
                                result: ResultAPI?,
                                authInitResult: Auth.AuthInitResult?
                            ) {
                                AuthImpl.isInProgressInitializeV1 = false
                                AuthImpl.isInProgressInitialize = false

                                Handler(Looper.getMainLooper()).post {
                                    LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, result.toString())
                                    initializeListener?.onAuthInitialize(result, authInitResult)
                                }
                            }
                        }

                    LoggerImpl.i(
                        Auth.TAG, String.format(
                            "[API_CALL] ===  %s() ===\nlistener = %s",
                            "Auth.initialize()", initializeListener
                        )
                    )

                    // The referrer call is made only when the stored value is exactly "false"; any
                    // other stored value skips it. A success stores "true" so later
                    // initializations skip the call. A failure leaves "false" in place, so the
                    // next initialize tries again.
                    if (Property.INSTANCE.getValue("auth.is_sent_referrer") == "false") {
                        AuthNetwork.ActiveUser.referrer {
                            if (it.response.isSuccess) {
                                LoggerImpl.i(Auth.TAG, "[initialize] Call referrer API success")
                                Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                                Property.INSTANCE.writeProperties()
                            }
                        }
                    }

                    // Resumes with 0 without waiting for the referrer call or for
                    // internalAuthInitializeListener to fire.
                    if (continuation.isActive) continuation.resume(0)
                }
            }
        }
    }
}
