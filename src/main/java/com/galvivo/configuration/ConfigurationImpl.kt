/*
 * Holds the SDK's process-wide configuration as a singleton. Some values live in backing fields
 * here; many others pass straight through to the core configuration, the logger, the UI utility or
 * the analytics object. On first use, init fills mapChangedByAPI with false for every key and then
 * reads the hive_config raw resource, whose properties supply defaults. Public setters write a
 * value and mark its key true, and parseXmlConfigurationFile copies a file value only for keys
 * still false, so values set through the API or by parseArgConfigurationData survive any later
 * file parse. The parsed properties also feed getProviderFromHiveConfig through a lazily built
 * providers object, which setProvidersWithTracker can overwrite with stored tracker settings.
 */
package com.galvivo.configuration

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Logger
import com.galvivo.core.StringUtil
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.plugin.C2s
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import com.galvivo.core.Configuration as CoreConfiguration

/**
 * As a Kotlin object, its init block runs once, on first access to any member. The first read of
 * any configuration value therefore triggers the file parse.
 */
internal object ConfigurationImpl {
    /**
     * [findValueInAgreementScheme] 동의 데이터의 scheme 에 담긴 agreement 에서 key 값 조회
     */
    private fun findValueInAgreementScheme(key: String): Boolean {
        // Stored agreement data is expected to be a JSON array of objects, each with a scheme URI.
        // If the value is absent or is not a JSON array, the constructor throws, the catch logs it
        // and the method answers false.
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        try {
            JSONArray(agreed).also {
                for (i in 0 until it.length()) {
                    // Entries that are not JSON objects are skipped.
                    val jsonObject = it.optJSONObject(i) ?: continue
                    val scheme = jsonObject.optString("scheme") ?: continue

                    // The scheme is parsed as a URI only to read its agreement query parameter. An
                    // entry without that parameter reaches the continue below and is skipped.
                    val uri = Uri.parse(scheme)
                    val queryParam = uri.getQueryParameter("agreement")
                    // The parameter is base64-decoded and the bytes are parsed as a JSON object. A
                    // decoding or parse failure throws out of the whole loop, so later entries are
                    // never examined and the method returns false.
                    val paramJsonObject = queryParam
                        ?.toByteArray()
                        ?.let { with(StringUtil) { it.toBase64Decode() } }
                        ?.let { JSONObject(String(it)) }
                        ?: continue

                    // The first entry whose agreement object contains the key decides the result.
                    // optBoolean yields false when the stored value is not a boolean or a
                    // boolean-like string.
                    if (paramJsonObject.has(key)) {
                        return paramJsonObject.optBoolean(key)
                    }
                }
            }
        } catch (e: Exception) {
            LoggerImpl.d("[findValueInAgreementScheme] exception : $e")
        }

        // When no entry holds the key, the answer is false, the same as for a parse failure.
        return false
    }

    /**
     * Holds one flag per ConfigKeys value, set to true once a public setter has changed that
     * value. parseXmlConfigurationFile skips every key whose flag is true.
     */
    private var mapChangedByAPI: MutableMap<String, Boolean> = LinkedHashMap()
    /**
     * The properties object from the last successful parse of hive_config; it stays empty until
     * then. setProvidersWithTracker edits its providers object in place.
     */
    private var hiveConfigProperties: JSONObject = JSONObject()
    /**
     * Built on first access and cached by lazy, so it reflects the properties parsed by that time.
     * A later parse that replaces hiveConfigProperties does not rebuild it. When the properties
     * already hold a providers object, this is that same instance, so tracker overrides written
     * into it stay visible.
     */
    private val hiveConfigProviders: JSONObject by lazy {
        getProvidersFromHiveConfig()
    }

    private fun resetTableForChangedValueByAPI() {
        // Clearing and then refilling every key with false matters because the parse checks use ==
        // false. A key missing from this map reads as null, and null == false is false, so that
        // key would never take its file value.
        mapChangedByAPI.clear()
        for (key in ConfigKeys.values()) {
            mapChangedByAPI[key.value] = false
        }
    }

    /**
     * 에이지 케이팅에서 만 16세 미만 GDPR 국가 동의 여부 확인
     */
    val ageGateU16Agree: Boolean
        get() {
            // False when no stored agreement entry contains the key or when the data cannot be
            // read.
            return findValueInAgreementScheme("age_gate_u16_gdpr")
        }

    /**
     * 에이지 케이팅에서 법적 보호자 동의 또는 (만 16세 미만 GDPR 국가인 경우) 법적 보호자 동의 여부 확인
     */
    val legalGuardianConsentAgree: Boolean
        get() {
            return findValueInAgreementScheme("age_gate_threshold_consent")
        }

    /**
     * [isAgreementDetermineBaseAccount] ageGateU13 이 아니고 agreementDetermineBase 가 account 인지 여부
     */
    fun isAgreementDetermineBaseAccount(): Boolean {
        // Example: ageGateU13 false and agreementDetermineBase "Account" give true, because only
        // the stored value is lowercased before the comparison with the lowercase literal.
        return !ageGateU13 && agreementDetermineBase.lowercase() == "account"
    }

    val moduleVersion: String
        get() {
            return CoreConfiguration.interfaceVersion
        }

    /**
     * Answers through the listener in both branches: synchronously from the cache, or later from
     * the network callback.
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: Configuration.GetMetaDataListener) {
        val metaData = CoreConfiguration.metaData
        // The cached metadata is used unless forceReload is true or nothing is cached yet.
        if (!forceReload && metaData != null) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            // opt returns null for a missing key, and a JSON null value prints as "null"; both
            // become an empty string. Example: {"k":5} with key k gives "5", while {"k":null}
            // gives "".
            val value = metaData.opt(key)?.let { if (it.toString() == "null") null else it.toString() } ?: ""
            listener.onGetMetaData(ResultAPI(), value)
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            // forceReload is passed on to the network call. The listener is invoked from that
            // call's callback, not from this method.
            AuthV4Network.Provision.getMetadataInitInteraction(forceReload) { resultAPI, response ->
                if (resultAPI.isSuccess()) {
                    LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Success")
                    // A success that carries no response data yields an empty string, the same as
                    // a missing key.
                    val newMetaData = response?.response?.dataJSONObject
                    listener.onGetMetaData(resultAPI, newMetaData?.opt(key)?.let { if (it.toString() == "null") null else it.toString() } ?: "")
                } else {
                    LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Failed")
                    // Every failure reports this same fixed ResultAPI instead of the network
                    // result, together with an empty value.
                    listener.onGetMetaData(ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData), "")
                }
            }
        }
    }

    /**
     * A plain value: it is not tracked in mapChangedByAPI and is not read from hive_config here.
     */
    var peppermintInitAppId: String = ""

    val peppermintNativeVersion: String
        get() {
            // Formed from the literal prefix followed by the core sdkVersion.
            return "Hive v." + CoreConfiguration.sdkVersion
        }

    /**
     * Null means no facebookPermissions entry was found in the file and none was set. An empty
     * list means the entry existed but held no values.
     */
    private var _facebookPermissions: List<String>? = null
    var facebookPermissions: List<String>?
        get() {
            return _facebookPermissions
        }
        set(value) {
            // As with every setter below that writes to mapChangedByAPI, marking the key stops a
            // later parseXmlConfigurationFile from overwriting this value.
            _facebookPermissions = value
            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }

    /**
     * qqAppId has no setter, so its flag stays false and each file parse re-reads it.
     */
    private var _qqAppId: String = ""
    /**
     * Java callers see the getter as getQQAppId rather than the default accessor name.
     */
    @get:JvmName("getQQAppId")
    val qqAppId: String
        get() {
            return _qqAppId
        }

    private var _vkAppId: String = ""
    @get:JvmName("getVKAppId")
    @set:JvmName("setVKAppId")
    var vkAppId: String
        get() {
            return _vkAppId
        }
        set(value) {
            _vkAppId = value
            mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
        }

    private var _wechatAppId: String = ""
    var wechatAppId: String
        get() {
            return _wechatAppId
        }
        set(value) {
            _wechatAppId = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
        }

    private var _wechatAppSecret: String = ""
    var wechatAppSecret: String
        get() {
            return _wechatAppSecret
        }
        set(value) {
            _wechatAppSecret = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
        }

    private var _wechatPaymentKey: String = ""
    var wechatPaymentKey: String
        get() {
            return _wechatPaymentKey
        }
        set(value) {
            _wechatPaymentKey = value
            mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
        }

    private var _googleServerClientId: String = ""
    var googleServerClientId: String
        get() {
            return _googleServerClientId
        }
        set(value) {
            _googleServerClientId = value
            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }

    private var _signInAppleServiceId: String = ""
    var signInAppleServiceId: String
        get() {
            return _signInAppleServiceId
        }
        set(value) {
            _signInAppleServiceId = value
            mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = true
        }

    /**
     * Values are typed Any. The file parse stores a Boolean for SDWRITE, while
     * parseArgConfigurationData stores the string "true" or "false".
     */
    private var _permissions: Map<Configuration.HIVEPermissionType, Any> = mutableMapOf()
    val permissions: Map<Configuration.HIVEPermissionType, Any>
        get() {
            return _permissions
        }

    /**
     * The whole map is replaced, not merged. Calling with the default argument empties it but
     * still marks the key.
     */
    fun setPermissions(value: Map<Configuration.HIVEPermissionType, Any> = mutableMapOf()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    /**
     * Defaults to 50 until the file or a setter supplies a value.
     */
    private var _maxGameLogSize: Int = 50
    var maxGameLogSize: Int
        get() {
            return _maxGameLogSize
        }
        set(value) {
            _maxGameLogSize = value
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }

    // hive_config 에 등록된 트래킹SDK 를 JSONArray 로 저장하기
    private var trackersJsonArray = JSONArray()
    /**
     * [trackers] hive_config 에 등록된 트래킹SDK 목록 가져오기 or 수정하기
     */
    var trackers: JSONArray
        get() {
            return trackersJsonArray
        }
        set(value) {
            trackersJsonArray = value
            mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
        }


    /**
     * Defaults to true. The file key authV1Agreement also falls back to true when it is missing.
     */
    private var _authV1Agreement: Boolean = true
    var authV1Agreement: Boolean
        get() {
            return _authV1Agreement
        }
        set(value) {
            _authV1Agreement = value
            mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] = true
        }

    /**
     * Backing flag for hivePermissionViewOn. The file parse writes it directly, bypassing the
     * setter's check.
     */
    private var _hivePermissionViewOn: Boolean = true

    @Deprecated("4.16.2, GCPSDK4-906")
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? {
        return PermissionImpl.getPermissionViewData(language)
    }

    var hivePermissionViewOn: Boolean
        get() {
            return _hivePermissionViewOn
        }
        @Deprecated("4.16.2, GCPSDK4-906")
        set(value) {
            _hivePermissionViewOn = value
            // Once PERMISSION_VIEW_PAGE_SHOWN holds any non-empty value, the flag is forced back
            // to true. Example: setting false after that value was stored still leaves the getter
            // returning true.
            if(!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN)))
            {
                _hivePermissionViewOn = true
            }
            mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
        }

    var systemUI: Int
        get() {
            // Negative stored values read as 0 here. toMap reports Util.systemUI without this
            // clamp, so a stored -1 appears there as "-1".
            return if (Util.systemUI < 0) 0 else Util.systemUI
        }
        set(value) {
            Util.systemUI = value
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }

    /****************** Replace Core Configuration *****************/

    val hiveLanguage: String
        get() {
            return CoreConfiguration.gameLanguage
        }

    /**
     * With isSetup true, the language changes without marking its key. A null language is stored
     * as an empty string.
     */
    fun setHiveLanguage(gameLanguage: String?, isSetup: Boolean) {
        if (!isSetup) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        CoreConfiguration.gameLanguage = gameLanguage ?: ""
    }

    val hiveCountry: String
        get() {
            return CoreConfiguration.hiveCountry
        }

    @get:JvmName("getIsGDPRCountry")
    val isGDPRCountry: Boolean
        get() {
            return CoreConfiguration.isGDPRCountry
        }

    @get:JvmName("getIsEEACountry")
    val isEEACountry: Boolean
        get() {
            return CoreConfiguration.isEEACountry
        }

    /**
     * hiveTimeZone, hiveCertificationKey, useHercules and agreementDetermineBase pass straight
     * through to their targets without marking any flag.
     */
    var hiveTimeZone: JSONObject
        get() {
            return CoreConfiguration.timezone
        }
        set(value) {
            CoreConfiguration.timezone = value
        }

    var serverId: String
        get() {
            return CoreConfiguration.serverId
        }
        set(value) {
            CoreConfiguration.serverId = value
            mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true
            // The funnel log is sent only after SDK setup. The server-select log is sent only for
            // an account with a non-empty vid. The file parser writes the core value
            // directly, so neither log fires from it.
            if (HiveLifecycle.isSdkSetup()) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
            }
            if (HiveLifecycle.account.vid?.isNotEmpty() == true) {
                AnalyticsImpl.sendLoginServerSelectLog()
            }
        }

    val gameId: String
        get() {
            return CoreConfiguration.gameId
        }

    var zone: HiveZoneType
        get() {
            return CoreConfiguration.zone
        }
        set(value) {
            CoreConfiguration.zone = value
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }

    var ageGateU13: Boolean
        get() {
            return CoreConfiguration.ageGateU13
        }
        set(value) {
            CoreConfiguration.ageGateU13 = value
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }

    var hiveCertificationKey: String
        get() {
            return CoreConfiguration.hiveCertificationKey
        }
        set(value) {
            CoreConfiguration.hiveCertificationKey = value
        }

    var useLog: Boolean
        get() {
            return Logger.logEnable
        }
        set(value) {
            // Core and SDK log flags are always set together, matching the file parser.
            Logger.coreLogEnable = value
            Logger.logEnable = value
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    var company: String
        get() {
            return CoreConfiguration.company
        }
        set(value) {
            CoreConfiguration.company = value
            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }

    var companyIndex: Int
        get() {
            return CoreConfiguration.companyIndex
        }
        set(value) {
            CoreConfiguration.companyIndex = value
            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }

    var channel: String
        get() {
            return CoreConfiguration.channel
        }
        set(value) {
            CoreConfiguration.channel = value
            mapChangedByAPI[ConfigKeys.CHANNEL.value] = true
        }

    var appId: String
        get() {
            return CoreConfiguration.appId
        }
        set(value) {
            CoreConfiguration.appId = value
            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }

    var market: String
        get() {
            return CoreConfiguration.market
        }
        set(value) {
            CoreConfiguration.market = value
            mapChangedByAPI[ConfigKeys.MARKET.value] = true
        }


    val exitEventEnabled: Boolean
        get() {
            return CoreConfiguration.isExitEventEnabled
        }

    var hiveCommunityUrl: String
        get() {
            return CoreConfiguration.hiveCommunityUrl
        }
        set(value) {
            CoreConfiguration.hiveCommunityUrl = value
            mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] = true
        }

    var hiveOrientation: HiveOrientation
        get() {
            return CoreConfiguration.hiveOrientation
        }
        set(value) {
            CoreConfiguration.hiveOrientation = value
            mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
        }

    var httpConnectTimeout: Int
        get() {
            return CoreConfiguration.connectTimeoutSeconds
        }
        set(value) {
            CoreConfiguration.connectTimeoutSeconds = value
            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }

    var httpReadTimeout: Int
        get() {
            return CoreConfiguration.readTimeoutSeconds
        }
        set(value) {
            CoreConfiguration.readTimeoutSeconds = value
            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }

    var hiveTheme: HiveTheme
        get() {
            return CoreConfiguration.hiveTheme
        }
        set(value) {
            CoreConfiguration.hiveTheme = value
            // The style is reapplied to the most recent activity only after one has been
            // initialized. Before that, only the core value changes. This setter marks no flag.
            if (HiveActivity.isActivityInitialized) {
                val activity = HiveActivity.recentActivity
                // applyStyle with force true lets the new style's attributes replace those the
                // activity theme already has.
                activity.theme.applyStyle(Resource.getHiveStyleId(activity), true)
            }
        }

    var useHercules: Boolean
        get() {
            return CoreConfiguration.useHercules
        }
        set(value) {
            CoreConfiguration.useHercules = value
        }

    var crossPromotionBannerShowing: Boolean
        get() {
            return CoreConfiguration.crossPromotionBannerShowing
        }
        set(value) {
            CoreConfiguration.crossPromotionBannerShowing = value
            mapChangedByAPI[ConfigKeys.CROSS_PROMOTION_BANNER_SHOWING.value] = true
        }

    var agreementDetermineBase: String
        get() {
            return CoreConfiguration.agreementDetermineBase
        }
        set(value) {
            // This setter marks no flag, and parseXmlConfigurationFile assigns through it. The
            // AGREEMENT_DETERMINE_BASE flag therefore stays false, and each parse re-reads the
            // file value.
            CoreConfiguration.agreementDetermineBase = value
        }

    /****************** Replace Analytics's Configuration *******************/
    val referenceSDKVersion: String
        get() {
            return ModuleChecker.logHiveModuleVersionInfo
        }

    /**
     * The three analytics settings are pass-throughs without flags and are not read from
     * hive_config here.
     */
    var analyticsQueueLimit: Int
        get() {
            return AnalyticsImpl.analyticsQueueLimit
        }
        set(value) {
            AnalyticsImpl.analyticsQueueLimit = value
        }

    var analyticsSendLimit: Int
        get() {
            return AnalyticsImpl.analyticsSendLimit
        }
        set(value) {
            AnalyticsImpl.analyticsSendLimit = value
        }

    var analyticsSendCycleSeconds: Float
        get() {
            return AnalyticsImpl.analyticsSendCycleSeconds
        }
        set(value) {
            AnalyticsImpl.analyticsSendCycleSeconds = value
        }

    /**
     * Each value is both the property name read from hive_config and the key used by toMap.
     * SERVER_ID maps to "_serverId", so the file and toMap both use that spelling.
     */
    private enum class ConfigKeys(val value: String) {
        AGE_GATE_U13("ageGateU13"),
        APP_ID("appId"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        CHANNEL("channel"),
        CROSS_PROMOTION_BANNER_SHOWING("crossPromotionBannerShowing"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        GAME_LANGUAGE("gameLanguage"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        HIVE_COMMUNITY_URL("hiveCommunityUrl"),
        HIVE_ORIENTATION("hiveOrientation"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MARKET("market"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        PERMISSIONS("permissions"),
        QQAPP_ID("qqAppId"),
        SERVER_ID("_serverId"),
        SYSTEM_UI("systemUI"),
        /**
         * TRACKER names the element nested inside the trackers object, not a top-level setting.
         */
        TRACKER("tracker"),
        TRACKERS("trackers"),
        /**
         * No setter marks UNSUPPORTED_UA_SHARE_TYPE, so its file value is re-read on every parse.
         */
        UNSUPPORTED_UA_SHARE_TYPE("unsupportedUAShareType"),
        USE_LOG("useLog"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        ZONE("zone"),
        SIGN_IN_APPLE_SERVICE_ID("signInAppleServiceId"),
        AUTH_V1_AGREEMENT("authV1Agreement"),
        AGREEMENT_DETERMINE_BASE("agreementDetermineBase")
    }

    internal fun migrateSdkv1PropData(): Boolean {
        Log.i("Hive", "ConfigurationImpl migrateSdkv1PropData")
        // An empty completion marker means migration has not run. The work is then delegated to
        // the C2s module if one is registered, and a missing module yields false.
        if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {
            return (HiveModuleManager.getHiveModule(C2s::class.java.name) as? C2s)?.migrateSdkv1PropData() ?: false
        } else {
            Log.i("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
            // A present marker returns true at once, without touching the module.
            return true
        }
    }

    /**
     * Applies values the caller passes as JSON. Every key is optional, and absent keys or empty
     * strings leave the current value. Assignments go through the public setters, so they mark
     * their flags and take precedence over a later file parse.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData")
        // The context is checked only as a precondition; nothing below uses it.
        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            val hiveConfigProperties = argJsonData
            Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, parse data start")

            // showLog can only turn SDK logging on; false leaves it as it is. The core log flag
            // and the USE_LOG flag are not touched, so a later file parse may still change
            // logging.
            if (hiveConfigProperties.has("showLog")) {
                if (hiveConfigProperties.optBoolean("showLog")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    Logger.logEnable = true
                }
            }

            // When useSandbox is present it picks SANDBOX or REAL through the zone setter. When it
            // is absent, the file's zone remains.
            if (hiveConfigProperties.has("useSandbox")) {
                if (hiveConfigProperties.optBoolean("useSandbox")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    zone = HiveZoneType.SANDBOX
                } else {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zone = HiveZoneType.REAL
                }
            }

            if (hiveConfigProperties.has("appId")) {
                if (!hiveConfigProperties.optString("appId").isNullOrEmpty()) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = hiveConfigProperties.optString("appId")
                }
            }

            if (hiveConfigProperties.has("permissionWriteExternalStorage")) {
                // Only SDWRITE is set, and the whole permissions map is replaced by this one
                // entry.
                val permissions: HashMap<Configuration.HIVEPermissionType, String> = hashMapOf()
                if (hiveConfigProperties.optBoolean("permissionWriteExternalStorage")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                    permissions[Configuration.HIVEPermissionType.SDWRITE] = "true"
                } else {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                    permissions[Configuration.HIVEPermissionType.SDWRITE] = "false"
                }
                setPermissions(permissions)
            }

            if (hiveConfigProperties.has("serverId")) {
                if (!hiveConfigProperties.optString("serverId").isNullOrEmpty()) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, serverId : ${hiveConfigProperties.optString("serverId")}")
                    // Assigning through the serverId setter means the funnel and server-select
                    // logs can fire here.
                    serverId = hiveConfigProperties.optString("serverId")
                }
            }

            if (hiveConfigProperties.has("gameLanguage")) {
                if (!hiveConfigProperties.optString("gameLanguage").isNullOrEmpty()) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, gameLanguage : ${hiveConfigProperties.optString("gameLanguage")}")
                    // Passing isSetup false marks the language key.
                    setHiveLanguage(hiveConfigProperties.optString("gameLanguage"), false)
                }
            }

            if (hiveConfigProperties.has("showNotice")) {
                // The notice popup choice is handed to AuthImpl and is not kept in this object.
                if (!hiveConfigProperties.optBoolean("showNotice")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }

            if (hiveConfigProperties.has("channel")) {
                if (!hiveConfigProperties.optString("channel").isNullOrEmpty()) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, channel : ${hiveConfigProperties.optString("channel")}")
                    channel = hiveConfigProperties.optString("channel", "C2S")
                }
            }

            // Only positive values apply, and only to the connect timeout; the read timeout keeps
            // its value. Example: 15 sets httpConnectTimeout to 15, while 0 or -1 change nothing.
            if (hiveConfigProperties.has("timeoutSeconds")) {
                if (hiveConfigProperties.optInt("timeoutSeconds") > 0) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : ${hiveConfigProperties.optInt("timeoutSeconds")}")
                    httpConnectTimeout = hiveConfigProperties.optInt("timeoutSeconds")
                }
            }

            if (hiveConfigProperties.has("showHivePermissionView")) {
                // Assigning through the deprecated setter applies its rule: once the permission
                // page has been recorded as shown, false still yields true.
                if (!hiveConfigProperties.optBoolean("showHivePermissionView")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    hivePermissionViewOn = false
                } else {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    hivePermissionViewOn = true
                }
            }

            // Returns true once every present key has been applied. An exception partway through
            // leaves the earlier keys applied, prints its trace and returns false.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // SDK 초기화 에러
        return false
    }

    fun parseXmlConfigurationFile(): Boolean {
        // Reads the raw resource named hive_config, using the context held by Configuration.
        return parseXmlConfigurationFile(Configuration.context, "hive_config")
    }

    /**
     * Returns false when the context, the resource or the properties element is missing, when the
     * XML cannot be converted, or when any value throws. Keys applied before a throw stay applied.
     */
    private fun parseXmlConfigurationFile(context: Context?, filename: String): Boolean {

        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        Resource.openRawResource(context, filename).let {
            if (it == null) {
                Log.e("Hive", "$filename file not found!")
                return false
            }

            // A null result means the resource could not be converted to JSON.
            val json = Resource.readXmlToJSON(it)
            if (json == null) {
                Log.e("Hive", "hive_config.xml file is invalid format!")
                return false
            }

            try {
                // getJSONObject throws when properties is missing, and the catch below turns that
                // into false.
                json.getJSONObject("properties").also { properties ->
                    LoggerImpl.dL("Hive", "[hiveConfigProperties] : \n" + properties.toString(4))
                    // Must be stored before the tracker overrides, because setProvidersWithTracker
                    // edits this object's providers entry.
                    hiveConfigProperties = properties
                    // Tracker settings kept in stored properties replace the file's provider
                    // entries of the same name.
                    setProvidersWithTracker("Singular", Property.INSTANCE.getValue("trackerSDKV1Singular"))
                    setProvidersWithTracker("Adjust", Property.INSTANCE.getValue("trackerSDKV1Adjust"))
                    setProvidersWithTracker("AppsFlyer", Property.INSTANCE.getValue("trackerSDKV1AppsFlyer"))
                    // Each block below copies a file value only while its flag is false. Most fall
                    // back to a fixed default when the key is missing. The appId, ageGateU13 and
                    // jsonOptString blocks fall back to the current value instead.
                    if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                        CoreConfiguration.appId = properties.optString(ConfigKeys.APP_ID.value, CoreConfiguration.appId)
                    }
                    if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                        // The file string is uppercased and matched to an enum constant name. A
                        // value that matches no constant throws, which ends the parse with false
                        // and skips every key after this one.
                        CoreConfiguration.zone = HiveZoneType.valueOf(properties.optString(ConfigKeys.ZONE.value, HiveZoneType.REAL.value).uppercase(Locale.US))
                    }
                    if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                        // A missing useLog key turns both logs off.
                        val useLog = properties.optBoolean(ConfigKeys.USE_LOG.value, false)
                        Logger.coreLogEnable = useLog
                        Logger.logEnable = useLog
                    }
                    if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                        // A missing key keeps the current value.
                        CoreConfiguration.ageGateU13 =
                            properties.optBoolean(ConfigKeys.AGE_GATE_U13.value, CoreConfiguration.ageGateU13)
                    }
                    if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                        // The file key is "_serverId", and a missing key clears the server id to
                        // empty. Writing the core value directly skips the setter's logs.
                        CoreConfiguration.serverId = properties.optString(ConfigKeys.SERVER_ID.value, "")
                    }
                    if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                        // SDWRITE starts false. It becomes true only when the permissions object
                        // holds the exact string "true" under its key. Any other value, or no
                        // permissions object at all, keeps false.
                        _permissions = hashMapOf<Configuration.HIVEPermissionType, Any>().apply {
                            put(Configuration.HIVEPermissionType.SDWRITE, false)
                            properties.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let {
                                put(Configuration.HIVEPermissionType.SDWRITE, ("true" == it.optString(Configuration.HIVEPermissionType.SDWRITE.getValue(), "false")))
                            }
                        }
                    }
                    if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                        CoreConfiguration.company = properties.optString(ConfigKeys.COMPANY.value, "C2S")
                    }
                    if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                        CoreConfiguration.companyIndex = properties.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
                    }
                    if (mapChangedByAPI[ConfigKeys.CHANNEL.value] == false) {
                        CoreConfiguration.channel = properties.optString(ConfigKeys.CHANNEL.value, "C2S")
                    }
                    if (mapChangedByAPI[ConfigKeys.MARKET.value] == false) {
                        CoreConfiguration.market = properties.optString(ConfigKeys.MARKET.value, "")
                    }
                    if (mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] == false) {
                        // A missing orientation is passed to getEnum as an empty string.
                        CoreConfiguration.hiveOrientation = HiveOrientation.getEnum(properties.optString(ConfigKeys.HIVE_ORIENTATION.value))
                    }
                    if (mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] == false) {
                        _authV1Agreement = properties.optBoolean(ConfigKeys.AUTH_V1_AGREEMENT.value, true)
                    }
                    if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                        CoreConfiguration.connectTimeoutSeconds = properties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 8)
                    }
                    if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                        CoreConfiguration.readTimeoutSeconds = properties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 8)
                    }
                    if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                        _maxGameLogSize = properties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
                    }
                    if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                        // No facebookPermissions key gives null, and a key that is not an object
                        // gives an empty list. An object gives its value entries. Example:
                        // {"value":"a"} gives ["a"], {"value":["a","b"]} gives ["a","b"], and {}
                        // gives [].
                        properties.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value).let { json ->
                            ArrayList<String>().run {
                                if (!properties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                                    null
                                } else {
                                    json?.also {
                                        (it.optJSONArray("value") ?: JSONArray().apply {
                                            if (it.has("value")) {
                                                put(it.optString("value"))
                                            }
                                        }).also { jsonArray ->
                                            for (i in 0 until jsonArray.length()) {
                                                add(jsonArray.optString(i))
                                            }
                                        }
                                    }
                                    this
                                }
                            }
                        }.let {
                            _facebookPermissions = it
                        }
                    }
                    if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                        // An array under tracker replaces trackersJsonArray, and a single tracker
                        // object is wrapped into a one-element array. A trackers object without
                        // tracker leaves the current array.
                        properties.optJSONObject(ConfigKeys.TRACKERS.value)?.let { json ->
                            json.optJSONArray(ConfigKeys.TRACKER.value)?.let {
                                trackersJsonArray = it
                            } ?: run {
                                if (json.has(ConfigKeys.TRACKER.value)) {
                                    trackersJsonArray = JSONArray().apply {
                                        put(json.optJSONObject(ConfigKeys.TRACKER.value))
                                    }
                                }
                            }
                        }
                    }

                    if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                        // jsonOptString falls back to the current value, so a missing key leaves
                        // the value unchanged. For qqAppId this block runs on every parse, since
                        // nothing marks its flag.
                        _qqAppId = Android.jsonOptString(properties, ConfigKeys.QQAPP_ID.value, qqAppId)
                    }
                    if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                        _vkAppId = Android.jsonOptString(properties, ConfigKeys.VKAPP_ID.value, vkAppId)
                    }
                    if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                        _wechatAppId = Android.jsonOptString(properties, ConfigKeys.WECHATAPP_ID.value, wechatAppId)
                    }
                    if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                        _wechatAppSecret = Android.jsonOptString(properties, ConfigKeys.WECHATAPP_SECRET.value, wechatAppSecret)
                    }
                    if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                        _wechatPaymentKey = Android.jsonOptString(properties, ConfigKeys.WECHATPAYMENT_KEY.value, wechatPaymentKey)
                    }
                    if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                        _googleServerClientId = Android.jsonOptString(properties, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, googleServerClientId)
                    }
                    if (mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] == false) {
                        _signInAppleServiceId = Android.jsonOptString(properties, ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value, signInAppleServiceId)
                    }

                    if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                        // Written to Util directly, with 0 when the key is missing. The getter's
                        // clamp of negative values applies only when reading.
                        Util.systemUI = properties.optInt(ConfigKeys.SYSTEM_UI.value, 0)
                    }
                    if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                        // Written to the backing field, so the setter's PERMISSION_VIEW_PAGE_SHOWN
                        // override does not apply here.
                        _hivePermissionViewOn = properties.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
                    }
                    if (mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] == false) {
                        CoreConfiguration.hiveCommunityUrl = Android.jsonOptString(properties, ConfigKeys.HIVE_COMMUNITY_URL.value, hiveCommunityUrl)
                    }

                    if (mapChangedByAPI[ConfigKeys.AGREEMENT_DETERMINE_BASE.value] == false) {
                        agreementDetermineBase = Android.jsonOptString(properties, ConfigKeys.AGREEMENT_DETERMINE_BASE.value, agreementDetermineBase)
                    }

                    // 지원하지 않는 UA 공유 타입 목록을 대문자로 저장
                    if (mapChangedByAPI[ConfigKeys.UNSUPPORTED_UA_SHARE_TYPE.value] == false) {
                        // Accepts an array or a single string under value. A blank single string
                        // yields an empty list, and a missing object leaves the core list
                        // untouched. Example: {"value":["a","b"]} stores ["A","B"].
                        properties.optJSONObject(ConfigKeys.UNSUPPORTED_UA_SHARE_TYPE.value)?.let { json->
                            if (json != null) {
                                (json.optJSONArray("value") ?: JSONArray().apply {
                                    val str = json.optString("value")
                                    if (str.isBlank().not())
                                        put(str)
                                }).also { jsonArray ->
                                    CoreConfiguration.unsupportedUAShareType = mutableListOf<String>().apply {
                                        for (i in 0 until jsonArray.length()) {
                                            add(jsonArray.optString(i).uppercase())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Also reached when properties is missing. The caller sees false, but values
                // applied before the failure remain.
                return false
            }
        }

        // Reached after the properties were parsed and every key was applied.
        return true
    }

    /**
     * Stores provider keys and secrets directly into the core configuration. None of these marks a
     * flag or is read by toMap, and types without a branch are ignored.
     * CoreConfiguration.googleServerClientId is separate from this object's googleServerClientId.
     */
    fun setConfigurations(configType:Configuration.HiveConfigType, value :String)
    {
        when (configType) {
            Configuration.HiveConfigType.googleServerClientId -> {
                CoreConfiguration.googleServerClientId = value
            }
            Configuration.HiveConfigType.googlePlayGamesServerClientId -> {
                CoreConfiguration.googlePlayGamesServerClientId = value
            }
            Configuration.HiveConfigType.wechatSecret -> {
                CoreConfiguration.wechatSecret = value
            }
            Configuration.HiveConfigType.wechatPaymentKey -> {
                CoreConfiguration.wechatPaymentKey = value
            }
            Configuration.HiveConfigType.adjustKey -> {
                CoreConfiguration.adjustKey = value
            }
            Configuration.HiveConfigType.adjustSecretId -> {
                CoreConfiguration.adjustSecretId = value
            }
            Configuration.HiveConfigType.adjustInfo1 -> {
                CoreConfiguration.adjustInfo1 = value
            }
            Configuration.HiveConfigType.adjustInfo2 -> {
                CoreConfiguration.adjustInfo2 = value
            }
            Configuration.HiveConfigType.adjustInfo3 -> {
                CoreConfiguration.adjustInfo3 = value
            }
            Configuration.HiveConfigType.adjustInfo4 -> {
                CoreConfiguration.adjustInfo4 = value
            }
            Configuration.HiveConfigType.singularKey -> {
                CoreConfiguration.singularKey = value
            }
            Configuration.HiveConfigType.appsflyerKey -> {
                CoreConfiguration.appsflyerKey = value
            }
            Configuration.HiveConfigType.airbridgeKey -> {
                CoreConfiguration.airbridgeKey = value
            }
            Configuration.HiveConfigType.airbridgeAppName -> {
                CoreConfiguration.airbridgeAppName = value
            }
            Configuration.HiveConfigType.airbridgeSecretId -> {
                CoreConfiguration.airbridgeSecretId = value
            }
            Configuration.HiveConfigType.airbridgeSecret -> {
                CoreConfiguration.airbridgeSecret = value
            }
            else -> {
            }
        }

    }
    /**
     * [getAgeGateU13]
     *
     * @param ageGateMaster agegate master (or external server identifications)
     *
     * @return If there is no data for ageGateMaster, the configured ageGateU13; otherwise whether the ageGateMaster data is absent
     */
    fun getAgeGateU13(ageGateMaster: String?): Boolean {
        // Example: hwIds["m"] = true gives false, and hwIds["m"] = false gives true. A blank or
        // unknown master falls back to ageGateU13.
        val data = Android.hwIds
        return if (ageGateMaster.isNullOrBlank() || !data.containsKey(ageGateMaster)) {
            ageGateU13
        } else {
            // there are data of master agegate
            val hasData = data[ageGateMaster] ?: false
            !hasData
        }
    }

    /**
     * [getProvidersFromHiveConfig] return HiveConfig 의 providers data
     *
     * @return providers data
     */
    @Suppress("UNCHECKED_CAST")
    fun getProvidersFromHiveConfig(): JSONObject {

        // A providers object in the file is returned as it is: the same instance stored in
        // hiveConfigProperties. The rebuild below runs only for files without one.
        hiveConfigProperties.optJSONObject("providers")?.also {
            return it
        }

        // Rebuilds providers from the individual properties. Each provider has its own try, so one
        // failing block does not drop the others.
        return JSONObject().apply {
            // providers migration of facebook
            try {
                val facebook = JSONObject()
                // Without facebookPermissions, the facebook entry is still added, but empty.
                facebookPermissions?.also {
                    val permissions = JSONArray().also {
                        for (p in facebookPermissions as List<String>) {
                            JSONObject().also { permission ->
                                permission.put("@name", p)
                                it.put(permission)
                            }
                        }
                    }
                    facebook.put("permissions", JSONObject().apply { put("permission", permissions) })
                }
                put("facebook", facebook)
            } catch (e: Exception) {
            }

            // providers migration of google
            try {
                val google = JSONObject()
                // Current values are read at build time. Because the result is cached by lazy,
                // setters called after the first build do not reach it.
                google.put("@serverClientId", googleServerClientId)
                put("google", google)
            } catch (e: Exception) {
            }

            // providers migration of wechat
            try {
                val wechat = JSONObject()
                wechat.put("@id", wechatAppId)
                wechat.put("@secret", wechatAppSecret)
                wechat.put("@paymentKey", wechatPaymentKey)
                put("wechat", wechat)
            } catch (e: Exception) {
            }

            // providers migration of qq
            try {
                val qq = JSONObject()
                qq.put("@id", qqAppId)
                put("qq", qq)
            } catch (e: Exception) {
            }

            // providers migration of vk
            try {
                val vk = JSONObject()
                vk.put("@id", vkAppId)
                put("vk", vk)
            } catch (e: Exception) {
            }

            // providers migration of applesignin
            try {
                val apple = JSONObject()
                apple.put("@serviceid", signInAppleServiceId)
                put("signinwithapple", apple)
            } catch (e: Exception) {
            }

            // providers migration of trackers
            hiveConfigProperties.optJSONObject("trackers")?.also {
                it.optJSONArray("tracker")?.also {
                    for (i in 0 until it.length()) {
                        try {
                            // Each tracker is keyed by its @name. A tracker without one gets a
                            // null name, which put rejects, and the catch skips that tracker.
                            it.optJSONObject(i).also { tracker ->
                                put(tracker?.run {
                                    try {
                                        getString("@name")
                                    } catch (e: Exception) {
                                        null
                                    }
                                }, tracker)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }.also {
            LoggerImpl.iL("getProvidersFromHiveConfig migration : \n" + it.toString(4))
        }
    }

    /**
     * [getProviderFromHiveConfig] return From HiveConfig 의 Provider data
     *
     * @param name provider name (ignore case)
     *
     * @return If the name is not exist, The Return is empty JSONObject
     */
    fun getProviderFromHiveConfig(name: String): JSONObject {
        // Reading the lazy providers here may be what builds it for the first time.
        val providers = hiveConfigProviders
        try {
            for (key in providers.keys()) {
                // The first key equal to name ignoring case wins. Example: "GOOGLE" matches a key
                // named google.
                if (key.equals(name, true)) {
                    // A matching key whose value is not an object throws, and the catch leads to
                    // the empty-object result.
                    providers.getJSONObject(key).also {
                        LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n${it.toString(4)}")
                        return it
                    }
                }
            }
        } catch (e: Exception) {
        }
        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$name'")
        return JSONObject()
    }

    /**
     * set the Tracker info which Rewrite
     *
     * @param name tracker name
     * @param trackerData tracker info
     */
    fun setProvidersWithTracker(name: String, trackerData: String?) {

        // Null, empty or whitespace-only data leaves providers unchanged.
        if (trackerData.isNullOrBlank()) {
            LoggerImpl.d("setProvidersWithTracker, data is empty")
            return
        }

        // Data that is not a JSON object becomes an empty object, which still replaces the
        // provider entry of that name.
        val tracker: JSONObject = try {
            JSONObject(trackerData)
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, json parse exception : $e")
            JSONObject()
        }

        try {
            // Needs a providers object in the parsed properties; without one, the non-null
            // assertion throws and the catch only logs it. put replaces any existing entry under
            // exactly the given name.
            hiveConfigProperties.optJSONObject("providers")!!.also {
                it.put(name, tracker)
                LoggerImpl.dL("setProvidersWithTracker, rewrite tracker settings($name) : $tracker")
                LoggerImpl.dR("setProvidersWithTracker, rewrite tracker settings($name)")
            }
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, set rewrite tracker exception : $e")
        }
    }

    fun toMap(): Map<String, Any?> {
        // LinkedHashMap keeps the fixed order in which keys are added below. Value types differ by
        // key: ageGateU13, the timeouts, maxGameLogSize, systemUI and useLog are strings, while
        // companyIndex and the Boolean settings stay typed.
        val map: MutableMap<String, Any?> = LinkedHashMap()
        map[ConfigKeys.AGE_GATE_U13.value] = ageGateU13.toString()
        map[ConfigKeys.APP_ID.value] = appId
        map[ConfigKeys.COMPANY.value] = company
        map[ConfigKeys.COMPANY_INDEX.value] = companyIndex
        map[ConfigKeys.CHANNEL.value] = channel
        map[ConfigKeys.CROSS_PROMOTION_BANNER_SHOWING.value] = crossPromotionBannerShowing
        map[ConfigKeys.FACEBOOK_PERMISSIONS.value] = _facebookPermissions
        map[ConfigKeys.GAME_LANGUAGE.value] = hiveLanguage
        map[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = _googleServerClientId
        // The orientation is stored as the enum object, while zone below is stored as its name.
        map[ConfigKeys.HIVE_ORIENTATION.value] = hiveOrientation
        map[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = _hivePermissionViewOn
        map[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = httpConnectTimeout.toString()
        map[ConfigKeys.HTTP_READ_TIMEOUT.value] = httpReadTimeout.toString()
        map[ConfigKeys.MARKET.value] = market
        map[ConfigKeys.MAX_GAMELOG_SIZE.value] = _maxGameLogSize.toString()
        map[ConfigKeys.PERMISSIONS.value] = permissions
        map[ConfigKeys.QQAPP_ID.value] = _qqAppId
        // Stored under "_serverId", not serverId.
        map[ConfigKeys.SERVER_ID.value] = serverId
        map[ConfigKeys.SYSTEM_UI.value] = Util.systemUI.toString()
        map[ConfigKeys.TRACKERS.value] = trackersJsonArray
        map[ConfigKeys.USE_LOG.value] = useLog.toString()
        map[ConfigKeys.VKAPP_ID.value] = _vkAppId
        map[ConfigKeys.WECHATAPP_ID.value] = _wechatAppId
        map[ConfigKeys.WECHATAPP_SECRET.value] = _wechatAppSecret
        map[ConfigKeys.WECHATPAYMENT_KEY.value] = _wechatPaymentKey
        map[ConfigKeys.ZONE.value] = zone.name
        map[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = _signInAppleServiceId
        map[ConfigKeys.AUTH_V1_AGREEMENT.value] = _authV1Agreement
        map[ConfigKeys.HIVE_COMMUNITY_URL.value] = hiveCommunityUrl
        map[ConfigKeys.AGREEMENT_DETERMINE_BASE.value] = agreementDetermineBase
        return map
    }

    // 모든 필드 초기화 이후 hive_config 를 읽어 기본값을 설정
    init {
        // The reset must run first, so that every flag is false and the file values apply.
        resetTableForChangedValueByAPI()
        // Uses whatever Configuration.context holds at this moment. A null context leaves the
        // defaults in place, and the parse can be repeated later through the public overload.
        parseXmlConfigurationFile()
    }
}
