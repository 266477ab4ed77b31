/*
 * Holds the process-wide state of the v1 authentication flow and drives its initialization, terms
 * agreement, login, logout and emergency sign-in. Both initialize entry points launch a coroutine
 * on initializeScope. initializeSDKV1 first checks its zone configuration; each then runs, in
 * order, settings, emulator check, agreement fetch, DID and agreement log, agreement decision, DID
 * check and whitelist fetch. It then hands the decision to showAgreement, which ends in the
 * AfterAgreementListener chosen for the SDK type. Within this object only onInitializeSuccess sets
 * isInitialize, and most public login, logout, terms and account calls refuse with -7 until it is
 * set. Agreement progress is kept in Property as string flags, plus a JSON map from upper-case
 * country to agreement version and the vids that already sent the agreement log; network and UI
 * results come back through callback objects into onLoginFinish, onLogoutFinish and the initialize
 * listener.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.determineAgreementShowing as determineAgreementShowingFully
import com.galvivo.auth.initializeSettings as initializeSettingsFully
import com.galvivo.auth.requestDidAndSendAgreement as requestDidAndSendAgreementFully
import com.galvivo.auth.requestGetAgreement as requestGetAgreementFully
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.net.URLDecoder
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * As an object, every field below lives for the whole process and is shared by the initialize
 * coroutine, main-thread UI callbacks and the public login calls.
 */
object AuthImpl : HiveAuth {

    /**
     * bindLogin and showLoginSelection refuse with AuthInvalidSelectedAccountURL while this is
     * null or blank; memoryReset clears it.
     */
    internal var recentSelectAccountUrl: String? = null
    /**
     * In this object only onInitializeSuccess sets this to true; login, bindLogin,
     * showLoginSelection, showTerms, showAdultConfirm, logout, signOut and getAccountV1 check it
     * first and fail with -7 (or null) while it is false.
     */
    var isInitialize = false
    /**
     * Read by checkMaintenancePopupAndFinishInitialize on the v1 path: true routes success through
     * checkMaintenance and its notice popup, false reports success directly. Changing it only
     * matters before that step runs.
     */
    private var showsNoticePopup: Boolean = true

    /**
     * Receives the final initialize result; onInitializeFail and onInitializeSuccess both report
     * through it, so it must be stored before either can run.
     */
    internal var internalAuthInitializeListener: Auth.AuthInitializeListener? = null

    /**
     * Only stored by setUserAgreeListener and handed out by getUserAgreeListener; nothing in this
     * object calls it.
     */
    private var userAgreeListener: UserAgreeListener? = null
    /**
     * Replaced on every setAfterShowAgreementListener call; executeModules and onAgreementFinish
     * invoke whichever listener is current, and each of those calls passes true as the success
     * flag.
     */
    private var internalAfterAgreementListener: AfterAgreementListener? = null

    /**
     * Written only through setCurrentAccount, so HiveLifecycle.account always mirrors it.
     */
    internal var currentAccount: Auth.Account? = null
        private set
    /**
     * Set by onEmergencyMode and never cleared by this object; while true, signOut refuses with
     * -2.
     */
    private var isEmergencyMode = false
    /**
     * Taken from the init result in onInitializeSuccess and cleared by memoryReset and
     * logoutForHiveUserExit; requestUpdate, and therefore bindLogin, only proceeds when it is
     * SELECT.
     */
    var loginType: Auth.LoginType? = null

    /**
     * Holds the vid whose agreement log request is in flight; sendAgreementLogWithVid sets it just
     * before sending that request.
     */
    internal var currentLoginVid = ""

    var peppermintCurrentUid = ""
    var peppermintCurrentSession = ""

    /**
     * showTerms sets this before launching the terms UI and refuses a second call with -3 while it
     * stays true.
     */
    internal var isInProgressTerms = false

    /**
     * Each dispatcher carries its own Job. withContext on these contexts therefore runs under that
     * Job instead of the caller's, so cancelling the calling coroutine does not cancel the block,
     * while cancelling this Job stops every block and launch that uses it.
     */
    private val defaultDispatcher = Dispatchers.Default + Job()
    private val ioDispatcher = Dispatchers.IO + Job()
    /**
     * Both initialize entry points launch their flow here, on the default dispatcher under
     * defaultDispatcher's Job.
     */
    internal val initializeScope = CoroutineScope(defaultDispatcher)

    /**
     * Return codes of the settings and DID steps of the initialize flow; anything other than
     * SUCCESS from the settings step, or FAILED from the DID step, stops the launch.
     */
    private const val INITIALIZE_FLOW_PROCESS_FAILED = -99
    private const val INITIALIZE_FLOW_PROCESS_SUCCESS = 0

    /**
     * The first element of the Triple from determineAgreementShowing takes one of these three
     * values, and showAgreement branches on it: show the agreement UI, skip it, or treat the fetch
     * as failed.
     */
    private const val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0

    private const val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1

    private const val PROCESS_AGREEMENT_RESPONSE_ERROR = 2

    /**
     * Last agreement_show value received in this process. It starts at 0 on each launch, so in
     * determineAgreementShowing any non-zero server value differs from it on the first fetch and
     * forces showing; a value of 0 also makes sendAgreementLogWithVid skip.
     */
    internal var agreementShowValue = 0

    /**
     * Agreement version from the latest fetch; onInitializeSuccess persists it for the current
     * country so the next launch can compare against it.
     */
    internal var checkedAgreementVersion = 0

    internal var isInProgressInitialize = false
    internal var isInProgressInitializeV1 = false
    /**
     * Set by login and showLoginSelection once their checks pass. It is cleared by memoryReset and
     * by the refusing branches inside login; logout, signOut and getAccountV1 refuse while it is
     * set.
     */
    internal var isLoginInProgress = false

    @Suppress("UNUSED")
    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup
    }

    internal fun getInternalAfterAgreementListener() = internalAfterAgreementListener

    private fun setInternalAfterAgreementListener(listener: AfterAgreementListener?) {
        internalAfterAgreementListener = listener
    }

    /**
     * Returns at once; the outcome reaches the listener later through the launched coroutine. The
     * import aliases at the top resolve the Fully calls to package-level functions, not to the
     * members of the same names in this object.
     */
    fun initialize(
        initializeListener: Auth.AuthInitializeListener?,
        engagementListener: HiveUserEngagement.UserEngagementListener?
    ) {
        LoggerImpl.i(Auth.TAG, "initialize")
        // From here on onC2SModuleLogin returns false, since it only signs in when stand-alone
        // mode is on.
        HiveLifecycle.isStandAlone = false
        initializeScope.launch {
            // SDKV4 selects the after-agreement listener that shows the permission view, reports
            // success and then requests promotion download info.
            val hiveSDKType = AuthInitHiveType.SDKV4

            // The SDK v1 stores are moved over once, before the configuration is read.
            ConfigurationImpl.migrateSdkv1PropData()

            // The package-level steps are the full ones: initializeSettings checks the AuthV4 setup
            // and a running initialize, parses the configuration file and sets the listener that
            // ends the flow; requestGetAgreement keeps the review URL; determineAgreementShowing
            // decides per agreement and extra agreement; requestDidAndSendAgreement obtains the DID
            // and sends the agreement log. A failed settings step has already told the listener.
            if (initializeSettingsFully(engagementListener, initializeListener) != INITIALIZE_FLOW_PROCESS_SUCCESS) {
                return@launch
            }
            // Runs on the initialize coroutine, so the emulator check and its Property writes
            // finish before the agreement request goes out.
            detectEmulator()

            val responseGetAgreement = requestGetAgreementFully()
            // A failed agreement fetch ends initialization with -17 when exit events are on (V4);
            // otherwise the flow goes on and showAgreement records HOLD states instead. A missing
            // DID is fatal only when the fetch succeeded.
            val isRequestGetAgreementResponseValid = responseGetAgreement.errno == 0
            // -99 here means the refused agreement already ended initialization. An answered
            // agreement's pending log goes out before the agreement is judged, so it is not asked again.
            if (requestDidAndSendAgreementFully(isRequestGetAgreementResponseValid) == INITIALIZE_FLOW_PROCESS_FAILED) {
                return@launch
            }
            // The agreement decision is computed before the DID and whitelist checks; if either of
            // those fails, the flow ends and the decision is dropped unused.
            val triple = determineAgreementShowingFully(responseGetAgreement)

            // With a failed fetch a missing DID is tolerated. For example, errno 5 and no stored
            // DID pass this check and go on to the whitelist step.
            if (isRequestGetAgreementResponseValid && getDID().isNullOrBlank()) {
                onInitializeFail(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CannotGetAuthServerInfo,
                        "Auth[requestDidAndSendAgreement failed"
                    )
                )
                return@launch
            }

            // Whitelist domains must load for initialization to continue; a failed request ends it
            // with -13 AuthFailPref, and no agreement UI appears.
            if (requestGetWhiteListDomain().not()) {
                onInitializeFail(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.AuthFailPref,
                        "Auth[requestGetWhiteListDomain failed"
                    )
                )
                return@launch
            }

            // showAgreement installs the same listener again before dispatching, so this call only
            // makes it current slightly earlier.
            setAfterShowAgreementListener(hiveSDKType)
            showAgreement(triple, hiveSDKType)
        }
    }

    /**
     * The same flow as initialize, with three differences. This method stores the listener itself,
     * checks the configuration for the given zone before anything else, and uses the SDKV1
     * listener, which finishes through the maintenance check.
     */
    fun initializeSDKV1(
        zone: HiveZoneType,
        initializeListener: Auth.AuthInitializeListener?,
        engagementListener: HiveUserEngagement.UserEngagementListener?
    ) {
        initializeScope.launch {
            val hiveSDKType = AuthInitHiveType.SDKV1
            // Stored before the configuration check because onInitializeFail reports only through
            // this field; without it, a -2 failure would reach no one.
            internalAuthInitializeListener = initializeListener

            // A configuration that cannot be set up for the zone ends initialization with -2
            // AuthInvalidConfiguration before any network step.
            if (!Configuration.checkAndInitConfigurationSDKV1(zone)) {
                onInitializeFail(ResultAPI(-2, ResultAPI.Code.AuthInvalidConfiguration, "configuration null"))
                return@launch
            }
            // Here migration follows the zone configuration check, whereas initialize migrates as
            // its first step.
            ConfigurationImpl.migrateSdkv1PropData()

            if (initializeSettingsFully(engagementListener, initializeListener) != INITIALIZE_FLOW_PROCESS_SUCCESS) {
                return@launch
            }
            detectEmulator()

            val responseGetAgreement = requestGetAgreementFully()
            val isRequestGetAgreementResponseValid = responseGetAgreement.errno == 0
            if (requestDidAndSendAgreementFully(isRequestGetAgreementResponseValid) == INITIALIZE_FLOW_PROCESS_FAILED) {
                return@launch
            }
            val triple = determineAgreementShowingFully(responseGetAgreement)

            if (isRequestGetAgreementResponseValid && getDID().isNullOrBlank()) {
                onInitializeFail(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CannotGetAuthServerInfo,
                        "Auth[requestDidAndSendAgreement failed"
                    )
                )
                return@launch
            }

            if (requestGetWhiteListDomain().not()) {
                onInitializeFail(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.AuthFailPref,
                        "Auth[requestGetWhiteListDomain failed"
                    )
                )
                return@launch
            }

            // SDKV1 routes a successful agreement to checkMaintenancePopupAndFinishInitialize
            // instead of the permission view.
            setAfterShowAgreementListener(hiveSDKType)
            showAgreement(triple, hiveSDKType)
        }
    }

    /**
     * Final step of the v1 initialize path. The result carries only the DID stored in Property;
     * with the notice popup on, success is reported by MaintenancePopupFinishListener after the
     * maintenance check, otherwise directly as an SDK v1 success.
     */
    internal fun checkMaintenancePopupAndFinishInitialize() {
        LoggerImpl.i(
            Auth.TAG,
            "checkMaintenancePopupAndFinishInitialize, showNoticePopup : $showsNoticePopup"
        )
        val result =
            Auth.AuthInitResult(
                Property.INSTANCE.getValue(AuthKeys.DID)
            )
        if (showsNoticePopup) {
            checkMaintenance(true, MaintenancePopupFinishListener(result))
        } else {
            onInitializeSuccess(result, true)
        }
    }

    /**
     * Persists the last detected emulator name and cause, and sends an analytics log only when
     * they change. For example, nothing saved and "X" detected saves "X" and logs it; "X" saved
     * and nothing detected logs "X" with an empty cause and clears both; "X" saved and "X"
     * detected with a new cause updates and logs the cause; the same name and cause log nothing.
     */
    internal fun detectEmulator() {
        LoggerImpl.i(Auth.TAG, "detectEmulator")
        val savedEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val savedEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val activity = HiveActivity.recentActivity
        val detector = EmulatorDetector(activity)
        try {
            val emulator = detector.checkEmulator()
            // The debug toast and clipboard copy appear only with logging on, and are posted to
            // the main thread because this can run on a coroutine thread.
            if (emulator != null && Configuration.useLog) {
                Android.runOnMainThread {
                    Android.copyToClipboard(activity, "EmulatorDetector", emulator.cause)
                    Toast.makeText(HiveActivity.recentActivity, emulator.emulatorName, Toast.LENGTH_LONG).show()
                }
            }
            if (savedEmulatorName.isEmpty() && emulator != null) {
                val emulatorName = emulator.emulatorName
                val cause = emulator.cause
                Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
            } else if (savedEmulatorName.isNotEmpty() && emulator == null) {
                // The cause is cleared first, the log carries the saved name with an empty cause,
                // and only then is the name cleared.
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(savedEmulatorName, "")
                Property.INSTANCE.setValue("EmulatorDetector", "")
            } else if (savedEmulatorName.isNotEmpty() && emulator != null) {
                if (savedEmulatorName == emulator.emulatorName) {
                    if (savedEmulatorCause != emulator.cause) {
                        val cause = emulator.cause
                        Property.INSTANCE.setValue("EmulatorCause", cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(savedEmulatorName, cause)
                    }
                } else {
                    val emulatorName = emulator.emulatorName
                    val cause = emulator.cause
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null response yields RESPONSE_ERROR with false as the third element. Otherwise the
     * agreement is shown if agreement_show changed, the privacy state is not COMPLETED, or the
     * stored version for the country is lower than the server's. For example, stored 3 and server
     * 4 show it, and a country with no entry reads -1, so any server version of 0 or more shows
     * it.
     */
    internal suspend fun determineAgreementShowing(
        responseGetAgreementData: GetAgreement.GetAgreementResponse?
    ): Triple<Int, GetAgreement.GetAgreementResponse?, Boolean> = withContext(ioDispatcher) {
        if (responseGetAgreementData == null) {
            Triple(PROCESS_AGREEMENT_RESPONSE_ERROR, responseGetAgreementData, false)
        } else {
            val isNeedToShowNewAgreement =
                agreementShowValue != responseGetAgreementData.agreement_show ||
                    isCheckedAgreement().not() ||
                    getAgreementVersionWithCountry(ConfigurationImpl.hiveCountry) < responseGetAgreementData.agreement_version

            // Both fields are updated whether or not showing is needed, so a later
            // onInitializeSuccess persists the version just fetched.
            agreementShowValue = responseGetAgreementData.agreement_show
            checkedAgreementVersion = responseGetAgreementData.agreement_version

            if (isNeedToShowNewAgreement) {
                Triple(PROCESS_AGREEMENT_SHOW_AGREEMENT, responseGetAgreementData, true)
            } else {
                Triple(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, responseGetAgreementData, true)
            }
        }
    }

    /**
     * Stores the initialize listener, runs emulator detection and always returns SUCCESS; there is
     * no failing branch.
     */
    internal suspend fun initializeSettings(
        initializeListener: Auth.AuthInitializeListener?,
        engagementListener: HiveUserEngagement.UserEngagementListener?
    ): Int = withContext(defaultDispatcher) {
        internalAuthInitializeListener = initializeListener
        detectEmulator()
        INITIALIZE_FLOW_PROCESS_SUCCESS
    }

    /**
     * isSuccess stays false unless the callback reports success before requestToSuspendFunction
     * returns, so a callback that never runs reads as failure.
     */
    internal suspend fun requestGetWhiteListDomain(): Boolean = withContext(ioDispatcher) {
        var isSuccess = false
        AuthNetwork.ActiveUser.getWhiteListDomain().requestToSuspendFunction { result, _ ->
            isSuccess = result.isSuccess
        }
        isSuccess
    }

    /**
     * Gives null on any failed request; the response data is kept only when the result is a
     * success.
     */
    internal suspend fun requestGetAgreement(): GetAgreement.GetAgreementResponse? = withContext(ioDispatcher) {

        var responseGetAgreement: GetAgreement.GetAgreementResponse? = null

        AuthNetwork.ActiveUser.getAgreement().requestToSuspendFunction { result, data ->
            if (result.isSuccess) {
                responseGetAgreement = data
            }
        }

        responseGetAgreement
    }

    /**
     * Installs the listener that turns the agreement outcome into the initialize result.
     * resultCode is ignored, and a false success flag fails initialization with -29
     * AuthUserWithdraw for either SDK type.
     */
    private suspend fun setAfterShowAgreementListener(hiveSDKType: AuthInitHiveType) {
        when (hiveSDKType) {
            AuthInitHiveType.SDKV4 -> {
                LoggerImpl.i(Auth.TAG, "setAfterShowAgreementListener, SDKV4")
                // On success, the permission popup shows once (when it is on), then initialization
                // completes and the promotion download request goes out after it.
                val afterAgreementListener = object : AfterAgreementListener {
                    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
                        if (isAgreementSuccess) {
                            // Success is reported only after the permission view completes, and
                            // the promotion download request is sent after the initialize listener
                            // has been called.
                            PermissionImpl.showPermissionView {
                                onInitializeSuccess(Auth.AuthInitResult(getDID()), false)
                                requestPromotionDownloadInfo()
                            }
                        } else {
                            onInitializeFail(
                                ResultAPI(-29, ResultAPI.Code.AuthUserWithdraw, "Not agree on agreement")
                            )
                        }
                    }
                }
                setInternalAfterAgreementListener(afterAgreementListener)
            }
            AuthInitHiveType.SDKV1 -> {
                LoggerImpl.i(Auth.TAG, "setAfterShowAgreementListener, SDKV1")
                val afterAgreementListener = object : AfterAgreementListener {
                    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
                        if (isAgreementSuccess) {
                            // The v1 path checks for maintenance, optionally with a popup, before
                            // reporting success.
                            checkMaintenancePopupAndFinishInitialize()
                        } else {
                            onInitializeFail(
                                ResultAPI(-29, ResultAPI.Code.AuthUserWithdraw, "Not agree on agreement")
                            )
                        }
                    }
                }
                setInternalAfterAgreementListener(afterAgreementListener)
            }
        }
    }

    /**
     * A first element outside the three constants matches no branch, so no listener fires and
     * initialization never completes.
     */
    internal suspend fun showAgreement(triple: Triple<Int, GetAgreement.GetAgreementResponse?, Boolean>, hiveSDKType: AuthInitHiveType) {
        LoggerImpl.i(Auth.TAG, "showAgreement")
        setAfterShowAgreementListener(hiveSDKType)
        when (triple.first) {
            PROCESS_AGREEMENT_SHOW_AGREEMENT -> {
                LoggerImpl.i(Auth.TAG, "showAgreement, PROCESS_AGREEMENT_SHOW_AGREEMENT")
                needAgreementShowing(triple.second)
            }
            PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT -> {
                LoggerImpl.i(Auth.TAG, "showAgreement, PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT")
                ignoreAgreementShowing(triple.second, triple.third)
            }
            PROCESS_AGREEMENT_RESPONSE_ERROR -> {
                LoggerImpl.i(Auth.TAG, "showAgreement, PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING")
                processGetAgreementResponseError()
            }
        }
    }

    /**
     * getCallMethodName(2) captures the public caller's name so CheckMaintenanceAction can log
     * results against it.
     */
    fun checkMaintenance(
        isShow: Boolean,
        authMaintenanceListener: Auth.AuthMaintenanceListener
    ) {
        LoggerImpl.i(Auth.TAG, "checkMaintenance")
        val callMethodName = LoggerImpl.getCallMethodName(2)
        AuthNetwork.ActiveUser.getNotice(CheckMaintenanceAction(isShow, callMethodName, authMaintenanceListener))
    }

    /**
     * Adds or replaces the country's entry with the given version and an empty vid list, using the
     * passed map or a new one, and writes Property at once. For example, null, 3 and "US" store
     * {"US":{"version":3,"vid":[]}}. Any exception returns false and leaves Property unchanged.
     */
    private fun createAgreementCountryVersionInfo(jsonInfo: JSONObject?, agreementVersion: Int, countryCode: String): Boolean {
        return try {
            val info = jsonInfo ?: JSONObject()
            info.put(countryCode, JSONObject().apply {
                put("version", agreementVersion)
                put("vid", JSONArray())
            })
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, info.toString())
            Property.INSTANCE.writeProperties()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Only ever raises the stored version for the country. Example: stored US version 2 with vids
     * [a], and a call with 3, becomes version 3 with vids []; a call with 2 or 1 changes nothing.
     * A missing country gets a new entry; stored text that does not parse is logged and left as it
     * is.
     */
    private fun setAgreementCountryAndVersionInfo(countryCode: String, agreementVersion: Int) {
        LoggerImpl.d(Auth.TAG, "setAgreementCountryAndVersionInfo")
        val currentAgreementCountryVersionWithVidString =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        val upperCaseCountry = countryCode.uppercase()

        // Only a null stored value builds a fresh map; stored text goes through JSON parsing,
        // whose failure is caught below.
        if (currentAgreementCountryVersionWithVidString != null) {
            try {
                val info = JSONObject(currentAgreementCountryVersionWithVidString)
                val infoWithCountry = info.optJSONObject(upperCaseCountry)
                if (infoWithCountry != null) {
                    val currentAgreementVersion = infoWithCountry.getInt("version")
                    if (agreementVersion > currentAgreementVersion) {
                        infoWithCountry.remove("version")
                        infoWithCountry.put("version", agreementVersion)
                        // a newer agreement version resets the list of vids that already sent the log
                        infoWithCountry.run {
                            if (has("vid")) {
                                remove("vid")
                            }
                            put("vid", JSONArray())
                        }

                        Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                            info.toString()
                        )
                        Property.INSTANCE.writeProperties()
                    }
                } else {
                    val resultCreateAgreementCountryVersionInfo =
                        createAgreementCountryVersionInfo(
                            info,
                            agreementVersion,
                            upperCaseCountry
                        )
                    LoggerImpl.d(
                        Auth.TAG,
                        "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if (!resultCreateAgreementCountryVersionInfo) "failed" else "success"}"
                    )
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "setAgreementCountryAndVersionInfo, exception : $e")
                e.printStackTrace()
            }
        } else {
            val resultCreateAgreementCountryVersionInfo = createAgreementCountryVersionInfo(
                jsonInfo = null,
                agreementVersion = agreementVersion,
                countryCode = upperCaseCountry
            )
            LoggerImpl.d(
                Auth.TAG,
                "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if (!resultCreateAgreementCountryVersionInfo) "failed" else "success"}"
            )
        }
    }

    /**
     * Appends the vid to the current upper-case country's list and writes Property. Nothing is
     * written without a country or stored map, and a missing country entry throws inside the try,
     * which is then logged. Duplicates are not filtered here, so callers check
     * isNeedToSendLogWithVid first.
     */
    internal fun setAgreementVidInfo(vid: String) {
        LoggerImpl.i(Auth.TAG, "setAgreementVidInfo")
        val upperCaseCurrentCountry = ConfigurationImpl.hiveCountry?.uppercase()
        val currentAgreementCountryVersionWithVidString =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (upperCaseCurrentCountry != null && !currentAgreementCountryVersionWithVidString.isNullOrBlank()) {
            try {
                val info = JSONObject(currentAgreementCountryVersionWithVidString)
                val vidWithCountry = info.getJSONObject(upperCaseCurrentCountry).getJSONArray("vid")
                vidWithCountry.put(vid)
                info.getJSONObject(upperCaseCurrentCountry).put("vid", vidWithCountry)
                Property.INSTANCE.setValue(
                    AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                    info.toString()
                )
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "setAgreementVidInfo, exception : $e")
                e.printStackTrace()
            }
        }
    }

    /**
     * Keys are matched exactly, and the writers above store them upper-cased. A missing map, a
     * missing country or a parse failure all give -1, which compares lower than any real version.
     */
    internal fun getAgreementVersionWithCountry(countryCode: String): Int {
        val currentAgreementCountryVersionWithVidString =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        if (currentAgreementCountryVersionWithVidString != null) {
            try {
                val info = JSONObject(currentAgreementCountryVersionWithVidString)
                return if (info.has(countryCode)) {
                    val infoWithCountry = info.getJSONObject(countryCode)
                    infoWithCountry.getInt("version")
                } else {
                    -1
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return -1
    }

    /**
     * Only the COMPLETED value counts; AGREE, which onAgreementUiResult writes, and HOLD both
     * return false, so determineAgreementShowing will ask to show again.
     */
    internal fun isCheckedAgreement(): Boolean {
        LoggerImpl.d(Auth.TAG, "isCheckedAgreement")
        val agreementSavedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        if (agreementSavedState != null && agreementSavedState == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.d(Auth.TAG, "user already saw agreement (agreementSavedState)")
            return true
        }
        return false
    }

    /**
     * Returns true only when the country is known, its entry has a vid array and the vid is not in
     * it. For example, [v1, v2] with v3 gives true and with v2 gives false. Every other case,
     * including parse failures and a missing entry, gives false, so no log is sent.
     */
    private fun isNeedToSendLogWithVid(vid: String): Boolean {
        LoggerImpl.i(Auth.TAG, "isNeedToSendLogWithVid")
        val currentCountry = ConfigurationImpl.hiveCountry
        val upperCaseCurrentCountry = currentCountry?.uppercase()
        val currentAgreementCountryVersionWithVidString =
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        var isNeedToSendLogWithVid = false

        if (upperCaseCurrentCountry != null && !currentAgreementCountryVersionWithVidString.isNullOrBlank()) {
            try {
                LoggerImpl.i(Auth.TAG, "isNeedToSendLogWithVid, need to process")
                val info = JSONObject(currentAgreementCountryVersionWithVidString)
                val infoWithCountry = info.getJSONObject(upperCaseCurrentCountry)
                val vidWithCountry = infoWithCountry.getJSONArray("vid")
                for (i in 0 until vidWithCountry.length()) {
                    if (vidWithCountry.getString(i) == vid) {
                        return false
                    }
                }
                isNeedToSendLogWithVid = true
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "isNeedToSendLogWithVid, exception : $e")
                e.printStackTrace()
            }
        } else {
            LoggerImpl.i(Auth.TAG, "isNeedToSendLogWithVid, not need to process")
        }

        return isNeedToSendLogWithVid
    }

    /**
     * Marks the privacy state COMPLETED unless it is HOLD, then reports success to the
     * after-agreement listener. A HOLD left by a failed fetch therefore survives, and the next
     * launch asks again.
     */
    private fun executeModules() {
        LoggerImpl.i(Auth.TAG, "executeModules")

        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE) != AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD) {
            LoggerImpl.i(Auth.TAG, "executeModules, set agreement privacy : completed")
            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_PRIVACY_STATE,
                AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED
            )
            Property.INSTANCE.writeProperties()
        }

        getInternalAfterAgreementListener()?.onAgreementUIFinish(ON_AGREEMENT_UI_FINISH, true)
    }

    /**
     * needToSave is the Triple's third element, true for every non-null response, so the country
     * version is stored before the modules run.
     */
    private fun ignoreAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse?, needToSave: Boolean) {
        LoggerImpl.i(Auth.TAG, "ignoreAgreementShowing")

        if (needToSave && responseGetAgreementData != null) {
            setAgreementCountryAndVersionInfo(
                ConfigurationImpl.hiveCountry,
                responseGetAgreementData.agreement_version
            )
        }

        // A HOLD log flag from an earlier failed fetch is cleared once the agreement is known and
        // not needed.
        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY) == AuthKeys.AGREEMENT_LOG_VALUE_HOLD) {
            LoggerImpl.i(Auth.TAG, "ignoreAgreementShowing, reset agreement log")
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
            Property.INSTANCE.writeProperties()
        }

        executeModules()
    }

    /**
     * Marks the agreement log as SENDING and persists it before the popup is posted. If the
     * response is null, no UI is posted and no after-agreement listener fires.
     */
    private fun needAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse?) {
        //  step to send log
        Property.INSTANCE.setValue(
            AuthKeys.AGREEMENT_LOG_PROPERTY,
            AuthKeys.AGREEMENT_LOG_VALUE_SENDING
        )
        Property.INSTANCE.writeProperties()

        //  step to show popup
        Handler(Looper.getMainLooper()).post {
            if (responseGetAgreementData != null) {
                // The v1-style dialog receives the version and both URLs as extras. NEW_TASK lets
                // the activity start from a context that is not an Activity, and
                // startActivityCatching is used instead of a plain start.
                if (ConfigurationImpl.authV1Agreement) {
                    LoggerImpl.d(Auth.TAG, "[needAgreementShowing] set auth v1 style agreement")
                    val intent = Intent(Configuration.context, UserAgreeDialog::class.java)
                    intent.putExtra("agreement_version", responseGetAgreementData.agreement_version)
                    intent.putExtra("url", responseGetAgreementData.agreement_url)
                    intent.putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Configuration.context.startActivityCatching(intent)
                } else {
                    LoggerImpl.d(Auth.TAG, "[needAgreementShowing] set auth v4 style agreement")
                    processAgreementShowing(responseGetAgreementData)
                }
            }
        }
    }

    /**
     * Acts only on a list of exactly one agreement. The type is "agreement" when that parameter is
     * non-empty, otherwise "agreement_ex" when that one is non-empty. Every path, including a null
     * list, two items or no matching parameter, ends in onAgreementFinish and so reports success.
     */
    internal fun onAgreementUiResult(agreementList: ArrayList<AuthV4Impl.Agreement>?) {

        if (agreementList != null && agreementList.size == 1) {

            val agreement = agreementList[0]

            if (agreement != null) {

                var typeName: String? = null
                val parameter = agreement.parameter

                if (parameter != null) {
                    typeName = if (TextUtils.isEmpty(parameter["agreement"])) {
                        if (TextUtils.isEmpty(parameter["agreement_ex"])) {
                            null
                        } else {
                            "agreement_ex"
                        }
                    } else {
                        "agreement"
                    }
                }

                // The main agreement records its version, scheme, the AGREE privacy state and the
                // agreed-ever flag, all written together before the push preferences are decoded.
                if (TextUtils.equals("agreement", typeName)) {

                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, agreement.version.toString())
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreement.scheme)

                    Property.INSTANCE.setValue(
                        AuthKeys.AGREEMENT_PRIVACY_STATE,
                        AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE
                    )
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, true.toString())
                    Property.INSTANCE.writeProperties()

                    parameter?.let {

                        val agreement = it[typeName]
                        // The parameter value is Base64-decoded; if decoding yields null, the push
                        // step is skipped but the saved agreement stays.
                        val decode = agreement?.toByteArray()?.toBase64Decode()

                        if (decode != null) {

                            try {

                                // Push preferences come from the payload's "item" object and are
                                // applied only when it has "push". For example,
                                // {"item":{"push":true}} gives day true and night false, since a
                                // missing night_push defaults to false. JSON errors are ignored.
                                JSONObject(String(decode)).optJSONObject("item")?.let { json ->

                                    if (json.has("push")) {
                                        val day = json.optBoolean("push", false)
                                        val night = json.optBoolean("night_push", false)

                                        PushImpl.onAgreement(true, Push.RemotePush(day, night))
                                    }
                                }

                            } catch (e: java.lang.Exception) {
                            }
                        }

                    }
                } else if (TextUtils.equals("agreement_ex", typeName) && parameter != null) {

                    // The extra agreement value is URL-decoded and then Base64-decoded into JSON;
                    // any failure leaves item null.
                    val encodedAgreement = parameter[typeName]
                    var item: JSONObject? = null

                    try {

                        val decodeAgreement = String(
                            Base64.decode(
                                URLDecoder.decode(encodedAgreement, "UTF-8"),
                                Base64.CRLF
                            )
                        )
                        item = JSONObject(decodeAgreement)

                    } catch (e: java.lang.Exception) {
                    }

                    if (item != null) {
                        // optInt returns 0 for a missing or non-numeric "sms", so such a payload
                        // is stored as "0". Only another number, such as 2, stores "null".
                        val sms = item.optInt("sms")

                        Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_EX_STATE,
                            if (sms == 1) {
                                "1"
                            } else if (sms == 0) {
                                "0"
                            } else {
                                "null"
                            }
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_EX_SCHEME_DATA,
                            agreement.url
                        )

                    } else {
                        // An undecodable payload stores "null" and leaves the extra scheme data
                        // unchanged, while the agreed-ever flag below is still set.
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                    }

                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, true.toString())
                    Property.INSTANCE.writeProperties()
                }
            }
        }

        onAgreementFinish()
    }

    /**
     * Sends the agreement-popup funnel log and then reports success. Unlike executeModules, it
     * does not change the privacy state.
     */
    private fun onAgreementFinish() {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        getInternalAfterAgreementListener()?.onAgreementUIFinish(ON_AGREEMENT_UI_FINISH, true)
    }

    /**
     * Handles a failed agreement fetch. Any privacy state other than COMPLETED becomes HOLD, and
     * any log flag other than COMPLETED becomes HOLD, before executeModules runs. A user who
     * completed earlier goes on normally, while one who had not keeps HOLD and is asked on the
     * next launch.
     */
    private fun processGetAgreementResponseError() {
        LoggerImpl.i(Auth.TAG, "processGetAgreementResponseError")

        val agreementPrivacyState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        val agreementLogProperty = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)

        if (agreementPrivacyState != AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.i(Auth.TAG, "processGetAgreementResponseError, set agreement privacy : hold")
            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_PRIVACY_STATE,
                AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD
            )
            Property.INSTANCE.writeProperties()
        }

        if (agreementLogProperty != AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED) {
            LoggerImpl.i(Auth.TAG, "processGetAgreementResponseError, set agreement log : hold")
            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_LOG_PROPERTY,
                AuthKeys.AGREEMENT_LOG_VALUE_HOLD
            )
            Property.INSTANCE.writeProperties()
        }

        executeModules()

    }

    /**
     * Builds a single agreement from the response through a JSON object: show is agreement_show ==
     * 1, view mode is "require", type is "terms" or "sms", and the version passes through as a
     * string. The UI launches only when that agreement has show with a non-blank URL, or a
     * non-blank scheme. For example, agreement_show 0 with a blank scheme skips the UI and
     * finishes at once.
     */
    private fun processAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        LoggerImpl.i(Auth.TAG, "[processAgreementShowing]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val showList = ArrayList<AuthV4Impl.Agreement>()

        val agreementItemJson = JSONObject()
        try {

            val show = responseGetAgreementData.agreement_show == 1

            agreementItemJson.put("show", show)
            agreementItemJson.put("view_mode", "require")
            agreementItemJson.put("type", if (responseGetAgreementData.typeTerms) "terms" else "sms")
            agreementItemJson.put("scheme", responseGetAgreementData.agreement_scheme)
            agreementItemJson.put("terms_id", "")
            agreementItemJson.put("version", responseGetAgreementData.agreement_version.toString())
            agreementItemJson.put("template", "")
            agreementItemJson.put("url", responseGetAgreementData.agreement_url)
            agreementItemJson.put("review_url", responseGetAgreementData.agreement_review_url)

        } catch (e: Exception) {
            LoggerImpl.w("[processAgreementShowing] agreementJson put exception: $e")
        }

        try {

            val json = agreementItemJson
            val show = json.optBoolean("show")

            // A view mode that getViewMode returns as null falls back to OPTION.
            val viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode(json.optString("view_mode"))
                ?: AuthV4Impl.Agreement.ViewMode.OPTION
            val type =
                if (json.optString("type").isNullOrBlank()) {
                    throw Exception("invalid agreement type: ${json.optString("type")}")
                } else {
                    json.optString("type")
                }
            val url = json.optString("url")
            val group_code = json.optString("group_code")
            // optInt also parses the version string put above, so "4" reads back as 4, and a
            // missing or unparsable value gives -1.
            val version: Int = json.optInt("version", -1)
            val review_url = json.optString("review_url")
            val scheme = json.optString("scheme")

            showList.add(AuthV4Impl.Agreement("", responseGetAgreementData.hive_country,
                                   show, viewMode, type, url, group_code, version, review_url, scheme, null))
        } catch (e: java.lang.Exception) {
            LoggerImpl.w("[processAgreementShowing] ResponseGetAgreementData agreement data exception: $e")
        }

        if (showList.isNotEmpty()) {
            val agreementList = ArrayList<AuthV4Impl.Agreement>()
            for (agreement in showList) {
                if ((agreement.show && agreement.url.isNullOrBlank().not()) ||
                    agreement.scheme.isNullOrBlank().not()
                ) {
                    agreementList.add(agreement)
                }
            }

            if (agreementList.isNotEmpty()) {
                // The UI runs inside HiveUiActivity on the most recent activity;
                // ProcessAgreementShowingCallback receives the filtered list.
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    onActivityLifecycle = ProcessAgreementShowingCallback(agreementList)
                )
            } else {
                onAgreementFinish()
            }
        } else {
            onAgreementFinish()
        }
    }

    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {

    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
    }

    fun onStart(activity: Activity) {
        // Forwards foreground and background changes to AuthVerifier.
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    @Suppress("UNUSED")
    fun reset() {
        LoggerImpl.e(Auth.TAG, "reset")
        logout(ResetCallback())
    }

    /**
     * Fire-and-forget on a new scope for each call; runCatching keeps a logging failure from
     * reaching the caller.
     */
    private fun printLogRefSDKVersion() {
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                LoggerImpl.sendLogFromHiveSdk("HiveSDKVersionInfo", Configuration.hiveSDKVersion)
                LoggerImpl.sendLogFromHiveSdk("HiveEngineSDKVersionInfo", Configuration.referenceSDKVersion)
            }
        }
    }

    @Suppress("UNUSED")
    fun setUserAgreeListener(callback: UserAgreeListener) {
        userAgreeListener = callback
    }

    /**
     * Clears only in-memory login state; persisted sessions in Property and isInitialize stay as
     * they are.
     */
    internal fun memoryReset() {
        loginType = null
        setCurrentAccount(null)
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }

    /**
     * On success with an account, it stamps vidType "v1" and the stored uid session, sends the
     * agreement log for the vid if needed, and signs in to HiveLifecycle before reporting. A
     * RefundUser code reports through the Repayment module's callback. Other results are posted to
     * the main thread, but the missing-module error is delivered on the calling thread.
     */
    internal fun onLoginFinish(
        api: ResultAPI,
        loginType: Auth.LoginType?,
        currentAccount: Auth.Account?,
        usedAccount: Auth.Account?,
        fApiName: String,
        listener: Auth.AuthLoginListener?
    ) {

        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFinish : $api")
        printLogRefSDKVersion()
        if (api.isSuccess() && currentAccount != null) {
            currentAccount.vidType = "v1"
            currentAccount.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")

            val vid = currentAccount.vid
            if (vid != null) {
                sendAgreementLogWithVid(vid)
            }
            HiveLifecycle.onSignIn(currentAccount)
            // A refund user is signed in, but sees the repayment UI before the login result
            // arrives; without the Repayment module the caller gets -13 CommonLibraryMissing and
            // null accounts.
            if (api.code == ResultAPI.Code.RefundUser) {
                val name = Repayment::class.java.name
                val hiveModule = HiveModuleManager.getHiveModule(name)
                if (hiveModule is Repayment) {
                    hiveModule.showRepayment(
                        HiveActivity.recentActivity,
                        null,
                        OnLoginFinishRepaymentCallback(loginType, listener)
                    )
                } else {
                    val missingModuleResult = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment")
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, missingModuleResult.toString())
                    listener?.onAuthLogin(missingModuleResult, loginType, null, null)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, api.toString())
                    listener?.onAuthLogin(api, loginType, currentAccount, usedAccount)
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, api.toString())
                listener?.onAuthLogin(api, loginType, currentAccount, usedAccount)
            }
        }
    }

    /**
     * Skips when the last agreement_show was 0 or no agreement scheme was saved. Otherwise it
     * sends once per vid per country version. For example, a vid already listed for the current
     * country is skipped, while a new vid is remembered in currentLoginVid and the request is
     * sent.
     */
    private fun sendAgreementLogWithVid(vid: String) {
        LoggerImpl.i(Auth.TAG, "sendAgreementLogWithVid")

        if (agreementShowValue == 0 || Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) == null) {
            LoggerImpl.i(Auth.TAG, "sendAgreementLogWithVid, not need to process")
            return
        }
        if (isNeedToSendLogWithVid(vid)) {
            currentLoginVid = vid
            AuthNetwork.ActiveUser.agreement().request(SendAgreementLogWithVidCallback())
        } else {
            LoggerImpl.i(Auth.TAG, "sendAgreementLogWithVid, not need to process with vid")
        }
    }

    /**
     * A null account puts an empty HiveAccount into HiveLifecycle, so the lifecycle side never
     * holds null.
     */
    internal fun setCurrentAccount(value: Auth.Account?) {
        currentAccount = value
        HiveLifecycle.account = value ?: HiveLifecycle.HiveAccount()
    }

    /**
     * Only a successful result signs out of HiveLifecycle; the listener is always called on the
     * main thread, whatever the result.
     */
    internal fun onLogoutFinish(
        api: ResultAPI,
        fApiName: String,
        listener: Auth.AuthLogoutListener?
    ) {
        if (api.isSuccess()) {
            HiveLifecycle.onSignOut()
        }
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, api.toString())
            listener?.onAuthLogout(api)
        }
    }

    /**
     * With a null listener it returns silently. Otherwise the checks run in order (initialized, no
     * login in progress, selection URL present, non-blank vid) and each failure reports through
     * onLoginFinish as an ACCOUNT login. Passing all of them still requires requestUpdate's SELECT
     * login type.
     */
    fun bindLogin(selectedVid: String, listener: Auth.AuthLoginListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$callMethodName] AuthLoginListener is null")
            return
        }
        if (!isInitialize) {
            val message = "[$callMethodName] need initialize first"
            LoggerImpl.w(Auth.TAG, message)
            onLoginFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, message),
                Auth.LoginType.ACCOUNT, null, null, callMethodName, listener
            )
            return
        }
        if (isLoginInProgress) {
            val message = "[$callMethodName] login is already in progress"
            LoggerImpl.w(Auth.TAG, message)
            onLoginFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, message),
                Auth.LoginType.ACCOUNT, null, null, callMethodName, listener
            )
            return
        }
        // The selection URL is checked before the vid, so a blank vid with no URL reports the URL
        // error.
        if (recentSelectAccountUrl.isNullOrBlank()) {
            val message = "[$callMethodName] select web url is empty. Please try login first"
            LoggerImpl.w(Auth.TAG, message)
            onLoginFinish(
                ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, message),
                Auth.LoginType.ACCOUNT, null, null, callMethodName, listener
            )
            return
        }
        if (selectedVid.isBlank()) {
            val message = "[$callMethodName] selected vid is empty or null."
            LoggerImpl.w(Auth.TAG, message)
            onLoginFinish(
                ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedVID, message),
                Auth.LoginType.ACCOUNT, null, null, callMethodName, listener
            )
            return
        }

        requestUpdate(selectedVid, listener, callMethodName)
    }

    /**
     * Runs the same first checks as bindLogin, then needs both vid maps and a full account session
     * in Property before it asks for the profile.
     */
    fun showLoginSelection(
        currentVidData: Map<String, Any>?,
        usedVidData: Map<String, Any>?,
        listener: Auth.AuthLoginListener?
    ) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[selectLogin] AuthLoginListener is null")
            return
        }
        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] need initialize first")
            onLoginFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[selectLogin] need initialize first"
                ), Auth.LoginType.ACCOUNT, null, null, callMethodName, listener
            )
            return
        }
        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] login is already in progress")
            onLoginFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthInProgressLoginLogout,
                    "[selectLogin] login is already in progress"
                ), Auth.LoginType.ACCOUNT, null, null, callMethodName, listener
            )
            return
        }
        if (recentSelectAccountUrl.isNullOrBlank()) {
            LoggerImpl.w(
                Auth.TAG,
                "[selectLogin] select web url is empty. Please try login first"
            )
            onLoginFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthInvalidSelectedAccountURL,
                    "[selectLogin] select web url is empty. Please try login first"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                callMethodName,
                listener
            )
            return
        }
        if (currentVidData == null || usedVidData == null) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] invalid vid data (null)")
            onLoginFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthInvalidParamVID,
                    "[selectLogin] invalid vid data (null)"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                callMethodName,
                listener
            )
            return
        }

        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestUidSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountUid = Property.INSTANCE.getValue(SocialKeys.UID)
        val accountUidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
        // All four values must be non-blank, the same test as selectionSessionCheck; a guest
        // without an account uid and session fails with -9.
        val hasAccountSession =
            !guestVid.isNullOrBlank() && !guestUidSession.isNullOrBlank() && !accountUid.isNullOrBlank() && !accountUidSession.isNullOrBlank()
        if (!hasAccountSession) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] invalid account session")
            onLoginFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthInvalidAccountSession,
                    "[selectLogin] invalid account session"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                callMethodName,
                listener
            )
            return
        }

        // Set only after every check passes, so each early return above leaves a login still
        // possible.
        isLoginInProgress = true

        SocialHiveImpl.getMyProfile(ShowLoginSelectionCallback(currentVidData, usedVidData, callMethodName, listener))
    }

    fun showTerms(listener: Auth.AuthShowTermsListener?) {
        // Uses the review URL saved in Property; a missing value is turned into an empty URL by
        // the overload.
        showTerms(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL), listener)
    }

    /**
     * The in-progress flag is set before the UI launches, and a second call is refused with -3
     * AuthCanceled until something clears it.
     */
    fun showTerms(url: String?, listener: Auth.AuthShowTermsListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null")
            return
        }
        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[showTerms] need initialize first")
            val api =
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[showTerms] need initialize first"
                )
            LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, api.toString())
            listener.onAuthShowTerms(api)
            return
        }
        if (AuthImpl.isInProgressTerms) {
            LoggerImpl.w(Auth.TAG, "[showTerms] is in progress.")
            listener.onAuthShowTerms(ResultAPI(-3, ResultAPI.Code.AuthCanceled, "[showTerms] is in progress."))
            return
        }
        AuthImpl.isInProgressTerms = true

        var reviewUrl: String? = url
        // A null or empty URL is passed on as an empty string, so the callback never receives
        // null.
        if (url.isNullOrEmpty()) {
            reviewUrl = ""
        }
        LoggerImpl.d(Auth.TAG, "[showTerms] reviewUrl: $reviewUrl")
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle = ShowTermsCallback(reviewUrl, listener, callMethodName))
    }

    /**
     * Needs a listener and completed initialization. The UI keeps the game's background visible
     * and resizes its window for the keyboard, and ShowAdultConfirmCallback reports the result.
     */
    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
            return
        }
        if (isInitialize.not()) {
            LoggerImpl.w(Auth.TAG, "[showAdultConfirm] need initialize first")
            val api =
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[showAdultConfirm] need initialize first"
                )
            LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, api.toString())
            listener.onAuthAdultConfirm(api)
            return
        }

        val intent = Intent()
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, ShowAdultConfirmCallback(callMethodName, listener))
    }

    internal fun pgsLoginProc() {
        LoggerImpl.i(Auth.TAG, "pgsLoginProc")
        // Always takes the non-PGS path with no player data, so the login type depends only on
        // stored sessions and IS_AUTHORIZED.
        processLoginType(
            isPGSLogin = false,
            playerId = null,
            playerName = null
        )
    }

    /**
     * A stored session (account first, then guest) makes AUTO. Without one, PGS makes AUTO,
     * IS_AUTHORIZED makes ACCOUNT, and otherwise the type is GUEST. Only GUEST goes to the server
     * through preLogin; every other type reports initialize success at once with the stored DID.
     */
    private fun processLoginType(isPGSLogin: Boolean, playerId: String?, playerName: String?) {
        LoggerImpl.i(Auth.TAG, "processLoginType")

        // Stored as text; toBoolean gives true only for "true" in any case, so a missing value
        // reads as false.
        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)

        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val vid: String? =
            if (accountVid.isNullOrBlank()) {
                if (guestVid.isNullOrBlank()) null else guestVid
            } else {
                accountVid
            }
        val guestUidSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountUidSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        val userSession: String? =
            if (accountUidSession.isNullOrBlank()) {
                if (guestUidSession.isNullOrBlank()) null else guestUidSession
            } else {
                accountUidSession
            }

        val loginType: Auth.LoginType =
            if (userSession.isNullOrBlank()) {
                when {
                    isPGSLogin -> Auth.LoginType.AUTO
                    isAuthorized -> Auth.LoginType.ACCOUNT
                    else -> Auth.LoginType.GUEST
                }
            } else {
                Auth.LoginType.AUTO
            }

        if (loginType == Auth.LoginType.GUEST) {
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
            AuthNetwork.LoginCenter.preLogin()
                .request(ProcessLoginTypeCallback(isAuthorized, did, isPGSLogin, playerName, playerId))
        } else {
            onInitializeSuccess(
                Auth.AuthInitResult(isAuthorized, loginType, did, isPGSLogin, playerName, playerId)
            )
        }
    }

    /**
     * Once set, the emergency flag is never cleared by this object. An existing current account is
     * signed in to HiveLifecycle; without one, nothing is signed in.
     */
    private fun onEmergencyMode(isC2SModule: Boolean = false) {
        LoggerImpl.i(Auth.TAG, "Did call onEmergencyMode")

        isEmergencyMode = true
        currentAccount?.let {
            HiveLifecycle.onSignIn(it)
        }
    }

    /**
     * The result is posted to the main thread; isInitialize is untouched, so a later initialize
     * can still succeed.
     */
    internal fun onInitializeFail(resultAPI: ResultAPI) {
        printLogRefSDKVersion()
        Handler(Looper.getMainLooper()).post {
            internalAuthInitializeListener?.onAuthInitialize(resultAPI, null)
        }
    }

    /**
     * The order matters. The fetched version is saved, loginType and isInitialize are set, and
     * HiveLifecycle learns the providers and DID before the listener runs, so a listener that
     * calls login already sees an initialized state. Unlike onInitializeFail, the listener runs on
     * the calling thread.
     */
    internal fun onInitializeSuccess(authInitResult: Auth.AuthInitResult, isSdkV1: Boolean = false) {
        printLogRefSDKVersion()
        val hiveCountry = ConfigurationImpl.hiveCountry
        // Raises the stored country version to the one just fetched. For example, stored 4 and
        // fetched 5 become 5, so the next launch's version test no longer shows the agreement
        // until the server version rises.
        setAgreementCountryAndVersionInfo(hiveCountry, checkedAgreementVersion)
        loginType = authInitResult.loginType
        isInitialize = true
        HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig(), authInitResult.did, isSdkV1)
        LoggerImpl.i("Hive", "TEST(jdoe), onInitializeSuccess")
        internalAuthInitializeListener?.onAuthInitialize(ResultAPI(), authInitResult)
    }

    /**
     * Copies only the top-level keys, in iteration order. Nested objects and arrays stay as
     * org.json values, and JSONObject.NULL is kept as a value.
     */
    fun convertJsonToMap(jsonData: JSONObject): Map<String, Any> {
        val map = linkedMapOf<String, Any>()
        val keysIter = jsonData.keys()
        while (keysIter.hasNext()) {
            val key = keysIter.next()
            val value = jsonData.opt(key)
            map[key] = value
        }
        return map.toMap()
    }

    /**
     * Sends the request only when the promotion module is loaded; without it, nothing happens and
     * nothing is logged as an error.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(
            Auth.TAG,
            "requestPromotionDownloadInfo: request promotion download info, CPI]"
        )
        val name = HivePromotion::class.java.name
        val hiveModule = HiveModuleManager.getHiveModule(name)
        if (hiveModule is HivePromotion) {
            hiveModule.requestDownloadInfo("v1")
        }
    }

    /**
     * With a null listener it returns silently. Otherwise failures report through onLoginFinish
     * with the requested type: GUEST is refused once a guest vid exists, ACCOUNT opens the login
     * UI, AUTO needs a guest or account session, and SELECT is refused. For example, AUTO with a
     * guest vid and an account session starts with the guest login.
     */
    override fun login(loginType: Auth.LoginType?, listener: Auth.AuthLoginListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[Login] AuthLoginListener is null")
            return
        }

        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[Login] need initialize first")
            onLoginFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[Login] need initialize first"
                ), loginType, null, null, callMethodName, listener
            )
            return
        }

        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[Login] login is already in progress")
            onLoginFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthInProgressLoginLogout,
                    "[Login] login is already in progress"
                ), loginType, null, null, callMethodName, listener
            )
            return
        }

        if (loginType == null) {
            LoggerImpl.w(Auth.TAG, "[Login] invalid loginType param (null)")
            onLoginFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthInvalidParamLoginType,
                    "[Login] invalid loginType param (null)"
                ), loginType, null, null, callMethodName, listener
            )
            return
        }

        // Set before branching, so every refusing branch below clears it again before reporting.
        isLoginInProgress = true

        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestUidSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountUidSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        when (loginType) {
            Auth.LoginType.GUEST -> {
                if (!guestVid.isNullOrBlank()) {
                    LoggerImpl.w(
                        Auth.TAG,
                        "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                    )

                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(
                            -1,
                            ResultAPI.Code.AuthInvalidParamVID,
                            "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                        ), loginType, null, null, callMethodName, listener
                    )

                } else {
                    internalGuestLogin(callMethodName, listener)
                }
            }
            Auth.LoginType.ACCOUNT -> {
                internalAccountLogin(callMethodName, listener)
            }
            Auth.LoginType.AUTO -> {
                if (guestUidSession.isNullOrBlank() && accountUidSession.isNullOrBlank()) {
                    LoggerImpl.w(
                        Auth.TAG,
                        "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                    )
                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(
                            -1,
                            ResultAPI.Code.AuthInvalidParamSessionKey,
                            "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                        ), loginType, null, null, callMethodName, listener
                    )
                    return
                }
                // When a guest vid exists, AUTO resumes the guest first; a stored account session
                // then goes on to the account's login (InternalGuestLoginCallback).
                if (!guestVid.isNullOrBlank()) {
                    internalGuestLogin(callMethodName, listener)
                } else {
                    internalAccountLogin(callMethodName, listener)
                }
            }
            Auth.LoginType.SELECT -> {
                LoggerImpl.w(
                    Auth.TAG,
                    "[Login] invalid loginType param $loginType"
                )
                isLoginInProgress = false
                onLoginFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthInvalidParamLoginType,
                        "[Login] invalid loginType param $loginType"
                    ), loginType, null, null, callMethodName, listener
                )
            }
            else -> {
                LoggerImpl.w(
                    Auth.TAG,
                    "[Login] invalid loginType param $loginType"
                )
                isLoginInProgress = false
                onLoginFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.AuthInvalidParamLoginType,
                        "[Login] invalid loginType param $loginType"
                    ), loginType, null, null, callMethodName, listener
                )
            }
        }
    }

    private fun internalGuestLogin(fApiName: String, listener: Auth.AuthLoginListener?) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalGuestLogin]")

        // InternalGuestLoginCallback receives the guest login result and completes the login
        // through fApiName and listener.
        AuthNetwork.LoginCenter.guestLogin().request(InternalGuestLoginCallback(fApiName, listener))
    }

    /**
     * Opens the account login UI resized for the keyboard. The background is kept visible only
     * when the auth dialog is not cleared and no account session is stored.
     */
    internal fun internalAccountLogin(fApiName: String, listener: Auth.AuthLoginListener?) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin]")
        val intent = Intent()
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        val accountUidSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        if (!SocialHiveImpl.getAuthDialogClear() && accountUidSession.isNullOrBlank()) {
            intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        }
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            InternalAccountLoginCallback(fApiName, listener, intent)
        )
    }

    /**
     * Always reports null current and used accounts, posted to the main thread, and leaves
     * isLoginInProgress unchanged.
     */
    internal fun onLoginFail(
        api: ResultAPI,
        loginType: Auth.LoginType,
        fApiName: String,
        listener: Auth.AuthLoginListener
    ) {
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFail : $api")
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, api.toString())
            listener.onAuthLogin(api, loginType, null, null)
        }
    }

    /**
     * Requires the in-memory loginType to be SELECT. Any other type, including null after
     * memoryReset, fails with -9 reported as an ACCOUNT login; otherwise the selected vid goes to
     * the update request.
     */
    fun requestUpdate(select: String, listener: Auth.AuthLoginListener?, fApiName: String) {
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$fApiName] AuthLoginListener is null")
            return
        }

        if (this.loginType != Auth.LoginType.SELECT) {
            LoggerImpl.w(
                Auth.TAG,
                "[$fApiName] LoginType is not SELECT. current is ${this.loginType}"
            )
            onLoginFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthInvalidParamLoginType,
                    "[$fApiName] LoginType is not SELECT. current is ${this.loginType}"
                ), Auth.LoginType.ACCOUNT, null, null, fApiName, listener
            )
            return
        }

        AuthNetwork.LoginCenter.update(select).request(RequestUpdateCallback(fApiName, listener))
    }

    /**
     * Refuses before initialization or while a login is in progress; otherwise LogoutCallback
     * handles the server result.
     */
    fun logout(listener: Auth.AuthLogoutListener?) {
        LoggerImpl.i(Auth.TAG, "[logout]")
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[logout] AuthLogoutListener is null")
            return
        }

        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[logout] need initialize first")
            onLogoutFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[logout] need initialize first"
                ), callMethodName, listener
            )
            return
        }
        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[logout] login is already in progress")
            onLogoutFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthInProgressLoginLogout,
                    "[logout] login is already in progress"
                ), callMethodName, listener
            )
            return
        }

        AuthNetwork.LoginCenter.logout().request(LogoutCallback(callMethodName, listener))
    }

    @Suppress("UNUSED")
    fun logoutForHiveUserExit(listener: Auth.AuthLogoutListener) {
        LoggerImpl.i(Auth.TAG, "[logoutForHiveUserExit]")
        val callMethodName = LoggerImpl.getCallMethodName(2)

        loginType = null
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")
        // IS_AUTHORIZED is removed rather than blanked, so processLoginType reads its default
        // "false" and picks GUEST next time.
        Property.INSTANCE.removeValue(AuthKeys.IS_AUTHORIZED)
        Property.INSTANCE.writeProperties()

        onLogoutFinish(
            ResultAPI(0, ResultAPI.Code.Success, "[logoutForHiveUserExit] success"),
            callMethodName,
            listener
        )
    }

    @Suppress("UNUSED")
    fun signOut(listener: Auth.AuthLogoutListener?) {
        LoggerImpl.i(Auth.TAG, "[signOut]")
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[signOut] AuthLogoutListener is null")
            return
        }
        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[signOut] need initialize first")
            onLogoutFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    "[signOut] need initialize first"
                ), callMethodName, listener
            )
            return
        }
        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[signOut] login is already in progress")
            onLogoutFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthInProgressLoginLogout,
                    "[signOut] login is already in progress"
                ), callMethodName, listener
            )
            return
        }
        if (isEmergencyMode) {
            LoggerImpl.w(Auth.TAG, "[signOut] Not supported in emergencyMode")
            onLogoutFinish(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthInvalidUser,
                    "[signOut] Not supported in emergencyMode"
                ), callMethodName, listener
            )
            return
        }

        AuthNetwork.LoginCenter.signOut().request(SignOutCallback(callMethodName, listener))
    }

    fun requestUserPermissions(
        request: List<String>,
        listener: PlatformHelper.RequestUserPermissionsListener
    ) {
        PlatformHelperImpl.requestUserPermissions(request, listener)
    }

    @Suppress("unused")
    val account: Auth.Account
        get() = getAccountV1() ?: Auth.Account()

    @Suppress("unused")
    fun getAccountV1(): Auth.Account? {
        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[getAccount] need initialize first")
            return null
        }
        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[getAccount] login is already in progress")
            return null
        }
        LoggerImpl.iL(Auth.TAG, "[getAccount] : $currentAccount")
        return currentAccount
    }

    fun getDID(): String? {
        return Property.INSTANCE.getValue(AuthKeys.DID)
    }

    @Suppress("unused")
    fun onC2SModuleLogin(uid: String?, did: String?, uidSession: String?): Boolean {
        return if (HiveLifecycle.isStandAlone) {
            val account = HiveLifecycle.HiveAccount()
            account.vid = null
            account.uid = uid
            account.did = Property.INSTANCE.getValue(AuthKeys.DID)
            account.accessToken = null
            account.uidSession = uidSession
            HiveLifecycle.onSignIn(account)
            true
        } else {
            false
        }
    }

    @Suppress("UNUSED", "unused")
    @Deprecated("4.16.2, GCPSDK4-906")
    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }

    @Suppress("UNUSED", "unused")
    @Deprecated("4.16.2, GCPSDK4-906")
    fun setEnableRequestStoragePermission() {
        LoggerImpl.i(Auth.TAG, "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    /**
     * @param listener 완료 콜백
     */
    @Suppress("UNUSED", "unused")
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        PermissionImpl.requestPermissionViewData(RequestPermissionViewDataCallback(callMethodName, listener))
    }

    @Suppress("UNUSED")
    fun setFacebookPermission(permission: List<String>?) {
        if (permission != null) {
            com.galvivo.core.Configuration.facebookPermissionList = permission
        }
    }

    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    fun getUserAgreeListener(): UserAgreeListener? {
        return userAgreeListener
    }

    /**
     * Needs a vid and a session, each taken from the account value when non-blank and otherwise
     * from the guest one, so they can mix. For example, a blank account vid, guest vid g and
     * account session s give vid g with session s. The account gets vidType "v1", no uid, and is
     * signed in through onEmergencyMode.
     */
    fun setEmergencyMode(): Boolean {
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestUidSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val accountUidSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        val vid: String? =
            if (accountVid.isNullOrBlank()) {
                if (guestVid.isNullOrBlank()) null else guestVid
            } else {
                accountVid
            }

        val uidSession: String? =
            if (accountUidSession.isNullOrBlank()) {
                if (guestUidSession.isNullOrBlank()) null else guestUidSession
            } else {
                accountUidSession
            }

        if (vid.isNullOrBlank() || uidSession.isNullOrBlank()) {
            return false
        }

        val account = Auth.Account(vid, null, did, uidSession)
        account.vidType = "v1"

        setCurrentAccount(account)
        onEmergencyMode()
        return true
    }

    /**
     * Needs a non-empty uid and a stored DID. The account has no vid or session and gets vidType
     * "v0" before emergency mode is entered.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        val vidType = "v0"

        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        if (uid.isNullOrEmpty() || did.isNullOrEmpty()) {
            LoggerImpl.i(Auth.TAG, "uid or did is null or empty")
            return false
        }

        val vid: String? = null
        val uidSession: String? = null

        val account = Auth.Account(vid, uid, did, uidSession)
        account.vidType = vidType

        setCurrentAccount(account)
        onEmergencyMode(true)
        return true
    }

    /**
     * Get session validation check. uid, uidSession
     */
    fun selectionSessionCheck(): Boolean {
        // All four values must be non-blank, the same test showLoginSelection applies before
        // asking for the profile.
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestUidSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountUid = Property.INSTANCE.getValue(SocialKeys.UID)
        val accountUidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

        return !guestVid.isNullOrBlank() && !guestUidSession.isNullOrBlank() && !accountUid.isNullOrBlank() && !accountUidSession.isNullOrBlank()
    }

    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }

    /**
     * resultCode is not used by the listeners in this object; only the success flag decides the
     * result.
     */
    interface AfterAgreementListener {
        fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean)
    }

    /**
     * processLoginTypeSDKV1 reports to this, either at once or through its preLogin callback.
     */
    interface PreLoginListener {
        fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject?)
    }

    /**
     * Decides which after-agreement listener setAfterShowAgreementListener installs.
     */
    enum class AuthInitHiveType {
        SDKV4, SDKV1
    }

    /**
     * Uses the same login type decision as processLoginType, but reports to the caller instead of
     * finishing initialization. GUEST goes through preLogin with the stored sessions; otherwise
     * the listener gets success and a JSON of vid, empty uid and platform, the type's value and
     * both sessions. org.json's put drops a key whose value is null, so a missing session leaves
     * its key out.
     */
    fun processLoginTypeSDKV1(
        isPGSLogin: Boolean,
        playerId: String?,
        playerName: String?,
        listener: PreLoginListener
    ) {
        LoggerImpl.i(Auth.TAG, "processLoginTypeSDKV1")

        val isAuthorized = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)

        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val vid: String? =
            if (accountVid.isNullOrBlank()) {
                if (guestVid.isNullOrBlank()) null else guestVid
            } else {
                accountVid
            }
        val guestUidSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountUidSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        val userSession: String? =
            if (accountUidSession.isNullOrBlank()) {
                if (guestUidSession.isNullOrBlank()) null else guestUidSession
            } else {
                accountUidSession
            }

        val loginType: Auth.LoginType =
            if (userSession.isNullOrBlank()) {
                when {
                    isPGSLogin -> Auth.LoginType.AUTO
                    isAuthorized -> Auth.LoginType.ACCOUNT
                    else -> Auth.LoginType.GUEST
                }
            } else {
                Auth.LoginType.AUTO
            }

        if (loginType == Auth.LoginType.GUEST) {
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
            AuthNetwork.LoginCenter.preLogin()
                .request(
                    ProcessLoginTypeSdkV1Callback(listener, isAuthorized, guestUidSession.orEmpty(), accountUidSession.orEmpty())
                )
        } else {
            val jsonData = JSONObject()

            try {
                jsonData.put("vid", vid)
                jsonData.put("uid", "")
                jsonData.put("platform", "")
                jsonData.put("loginType", loginType.value)
                jsonData.put("guestSession", guestUidSession)
                jsonData.put("authSession", accountUidSession)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            listener.onPreLoginFinish(ResultAPI(0, ResultAPI.Code.Success, ""), jsonData)
        }
    }

    const val USER_AGREE_SUCCESS = 0
    const val USER_AGREE_PRIVACY_SUCCESS = 1000
    /**
     * Passed by executeModules and onAgreementFinish as the result code to the after-agreement
     * listener.
     */
    private const val ON_AGREEMENT_UI_FINISH = 0
    private const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 1
}
