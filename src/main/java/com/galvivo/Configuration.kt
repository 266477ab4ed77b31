/*
 * Exposes the SDK's settings as one static facade whose properties read and write straight through
 * to ConfigurationImpl. Public enums such as ZoneType, HiveTheme and HiveLanguage are converted to
 * and from their core counterparts by matching on string values. The context property is separate:
 * it prefers the most recent activity and otherwise falls back to the context stored in
 * HiveCoreInitializer. updateGameLanguage and updateServerId store the new value first and only
 * then notify push and the promotion module, so both of those read the updated setting. The
 * API-style calls write a call log before delegating and a return log after.
 */
package com.galvivo

import android.content.Context
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.push.PushImpl
import org.json.JSONArray
import java.util.Locale

/**
 * 프로젝트 설정을 위한 기본 클래스
 */
object Configuration {

    /**
     * Resolves to the simple class name "Configuration" and serves as the log tag for getMetaData
     * and the update methods.
     */
    @JvmStatic
    val TAG: String = Configuration::class.java.simpleName

    /**
     * Reads the compile-time constant from Const on every access instead of caching a copy.
     */
    @JvmStatic
    val hiveSDKVersion: String
        get() {
            return Const.HIVE_SDK_VERSION
        }

    /**
     * Read-only here; it can be null, and only ConfigurationImpl changes it.
     */
    @JvmStatic
    val referenceSDKVersion: String?
        get() = ConfigurationImpl.referenceSDKVersion

    @JvmStatic
    var useHercules: Boolean
        get() = ConfigurationImpl.useHercules
        set(useHercules) {
            ConfigurationImpl.useHercules = useHercules
        }

    /**
     * Hive 에서 사용되는 HTTP 읽기 타임아웃
     */
    @JvmStatic
    var httpReadTimeout: Int
        get() = ConfigurationImpl.httpReadTimeout
        set(httpReadTimeout) {
            ConfigurationImpl.httpReadTimeout = httpReadTimeout
        }

    /**
     * Hive 에서 사용되는 HTTP 연결 타임아웃
     */
    @JvmStatic
    var httpConnectTimeout: Int
        get() = ConfigurationImpl.httpConnectTimeout
        set(httpConnectTimeout) {
            ConfigurationImpl.httpConnectTimeout = httpConnectTimeout
        }

    @JvmStatic
    var appId: String
        get() = ConfigurationImpl.appId
        set(appId) {
            ConfigurationImpl.appId = appId
        }

    @JvmStatic
    var serverId: String
        get() = ConfigurationImpl.serverId
        set(serverId) {
            ConfigurationImpl.serverId = serverId
        }

    /**
     * qqAppId, wechatAppId and wechatAppSecret have no setter in this facade, so callers can only
     * read what ConfigurationImpl holds.
     */
    @JvmStatic
    val qqAppId: String?
        get() = ConfigurationImpl.qqAppId

    @JvmStatic
    val wechatAppId: String?
        get() = ConfigurationImpl.wechatAppId

    @JvmStatic
    val wechatAppSecret: String?
        get() = ConfigurationImpl.wechatAppSecret

    /**
     * VK Application ID
     */
    @JvmStatic
    var vkAppId: String
        get() = ConfigurationImpl.vkAppId
        set(vkAppId) {
            ConfigurationImpl.vkAppId = vkAppId
        }

    @JvmStatic
    var facebookPermissions: List<String>?
        get() = ConfigurationImpl.facebookPermissions
        set(facebookPermissions) {
            ConfigurationImpl.facebookPermissions = facebookPermissions
        }

    /**
     * Converts in both directions through the string value. An unmatched value on the way out
     * becomes REAL because of ZoneType.getEnum's fallback.
     */
    @JvmStatic
    var zone: ZoneType
        get() = ZoneType.getEnum(ConfigurationImpl.zone.value)
        set(zone) {
            ConfigurationImpl.zone = HiveZoneType.getEnum(zone.getValue())
        }

    /**
     * The getter reads hiveLanguage, but the setter goes through setHiveLanguage with false as its
     * second argument rather than assigning a property.
     */
    @JvmStatic
    var gameLanguage: String
        get() = ConfigurationImpl.hiveLanguage
        set(language) {
            ConfigurationImpl.setHiveLanguage(language, false)
        }

    @JvmStatic
    val hiveCountry: String?
        get() {
            return ConfigurationImpl.hiveCountry
        }

    /**
     * 현재 Hive SDK 의 TimeZone 을 String 타입으로 반환합니다.
     * @return Hive SDK 의 TimeZone
     */
    @JvmStatic
    val hiveTimeZone: String
        get() = ConfigurationImpl.hiveTimeZone.toString()

    @JvmStatic
    var hiveCertificationKey: String
        get() = ConfigurationImpl.hiveCertificationKey
        set(hiveCertificationKey) {
            ConfigurationImpl.hiveCertificationKey = hiveCertificationKey
        }

    /**
     * Returns whether the logging is enabled or not
     */
    @JvmStatic
    var useLog: Boolean
        get() = ConfigurationImpl.useLog
        set(useLog) {
            ConfigurationImpl.useLog = useLog
        }

    @JvmStatic
    var market: String
        get() = ConfigurationImpl.market
        set(market) {
            ConfigurationImpl.market = market
        }

    /**
     * 현재 퍼미션 설정 값을 받아옵니다.
     */
    @JvmStatic
    var permissions: Map<HIVEPermissionType, Any>
        get() = ConfigurationImpl.permissions
        set(map) {
            ConfigurationImpl.setPermissions(map)
        }

    /**
     * 크로스 프로모션 배너가 보여지고 있는지 여부
     * @return true 보여지는 중일 때, false 보여지고 있지 않을 때.
     */
    @JvmStatic
    var crossPromotionBannerShowing: Boolean
        get() = ConfigurationImpl.crossPromotionBannerShowing
        set(crossPromotionBannerShowing) {
            ConfigurationImpl.crossPromotionBannerShowing = crossPromotionBannerShowing
        }

    /**
     * systemUI 설정 값
     */
    @JvmStatic
    var systemUI: Int
        get() = ConfigurationImpl.systemUI
        set(systemUI) {
            ConfigurationImpl.systemUI = systemUI
        }

    /**
     * 게임 로그 최대 크기
     */
    @JvmStatic
    var maxGameLogSize: Int
        get() = ConfigurationImpl.maxGameLogSize
        set(maxGameLogSize) {
            ConfigurationImpl.maxGameLogSize = maxGameLogSize
        }

    @JvmStatic
    var analyticsQueueLimit: Int
        get() = ConfigurationImpl.analyticsQueueLimit
        set(analyticsQueueLimit) {
            ConfigurationImpl.analyticsQueueLimit = analyticsQueueLimit
        }

    /**
     * 전송 주기(초)
     */
    @JvmStatic
    var analyticsSendCycleSeconds: Float
        get() = ConfigurationImpl.analyticsSendCycleSeconds
        set(analyticsSendCycleSeconds) {
            ConfigurationImpl.analyticsSendCycleSeconds = analyticsSendCycleSeconds
        }

    @JvmStatic
    var trackers: JSONArray
        get() = ConfigurationImpl.trackers
        set(trackers) {
            ConfigurationImpl.trackers = trackers
        }


    @JvmStatic
    var context: Context
        /**
         * 액티비티가 초기화되어 있으면 최근 액티비티를, 아니면 초기화 컨텍스트를 반환합니다.
         */
        get() = if (HiveActivity.isActivityInitialized) {
            HiveActivity.recentActivity
        } else HiveCoreInitializer.initContext

        set(context) {
            // Stores the application context when there is one, so the stored reference does not
            // hold on to a short-lived Activity. It falls back to the given context when
            // getApplicationContext returns null.
            HiveCoreInitializer.initContext = context.getApplicationContext() ?: context
        }

    /**
     * 외부에서의 설정은 무시됩니다.
     */
    @JvmStatic
    var legalGuardianConsentAgree: Boolean
        get() = ConfigurationImpl.legalGuardianConsentAgree
        /**
         * The setter is private and has an empty body, so even assignments from inside this object
         * are dropped. The value can only change through ConfigurationImpl.
         */
        private set(legalGuardianConsentAgree) {}

    @JvmStatic
    var ageGateU13: Boolean
        get() = ConfigurationImpl.ageGateU13
        set(ageGateU13) {
            ConfigurationImpl.ageGateU13 = ageGateU13
        }

    /**
     * 외부에서의 설정은 무시됩니다.
     */
    @JvmStatic
    var ageGateU16Agree: Boolean
        get() = ConfigurationImpl.ageGateU16Agree
        /**
         * Same pattern as legalGuardianConsentAgree: the private no-op setter leaves
         * ConfigurationImpl as the only writer.
         */
        private set(ageGateU16Agree) {}

    @JvmStatic
    var hiveTheme: HiveTheme
        get() = HiveTheme.getEnum(ConfigurationImpl.hiveTheme.value)
        set(value) {
            ConfigurationImpl.hiveTheme = com.galvivo.core.configuration.HiveTheme.getEnum(value.getValue())
        }

    @JvmStatic
    var hiveCommunityUrl: String
        get() = ConfigurationImpl.hiveCommunityUrl
        set(url) {
            ConfigurationImpl.hiveCommunityUrl = url
        }

    @JvmStatic
    var channel: String
        get() = ConfigurationImpl.channel
        set(channel) {
            ConfigurationImpl.channel = channel
        }

    @JvmStatic
    val wechatPaymentKey: String?
        get() = ConfigurationImpl.wechatPaymentKey

    @JvmStatic
    var analyticsSendLimit: Int
        get() = ConfigurationImpl.analyticsSendLimit
        set(limit) {
            ConfigurationImpl.analyticsSendLimit = limit
        }

    @JvmStatic
    var company: String
        get() = ConfigurationImpl.company
        set(company) {
            ConfigurationImpl.company = company
        }

    @JvmStatic
    var companyIndex: Int
        get() = ConfigurationImpl.companyIndex
        set(value) {
            ConfigurationImpl.companyIndex = value
        }

    @JvmStatic
    var hiveOrientation: String
        get() = ConfigurationImpl.hiveOrientation.value
        set(value) {
            ConfigurationImpl.hiveOrientation = HiveOrientation.getEnum(value)
        }

    /**
     * @hide XML 설정 파일 파싱 결과를 리턴한다. 파싱에 실패하면 null 을 리턴한다.
     */
    @JvmStatic
    val configuration: Map<String, Any?>?
        get() = if (ConfigurationImpl.parseXmlConfigurationFile()) ConfigurationImpl.toMap() else null

    /**
     * 서버에서 설정된 메타데이터를 조회합니다.
     * @param key 요청 메타데이터 키
     * @param forceReload 저장된 값이 있어도 다시 요청할지 여부
     * @param listener 조회 결과를 전달 받습니다.
     */
    @JvmStatic
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        // Only the listener's string form is logged, not the key or forceReload.
        val message = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, message)

        ConfigurationImpl.getMetaData(key, forceReload, listener)

        // Written as soon as ConfigurationImpl.getMetaData returns. The metadata itself reaches
        // the caller only through listener.onGetMetaData.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    @JvmStatic
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? {
        // Converts the public language to the core enum by its string value before delegating.
        return ConfigurationImpl.getPermissionViewData(com.galvivo.core.configuration.HiveLanguage.getEnum(language.getValue()))
    }

    /**
     * SDK v1 games hand the zone to initialize; the other settings come from hive_config.xml.
     */
    internal fun checkAndInitConfigurationSDKV1(zone: HiveZoneType): Boolean {
        // The zone is assigned before parsing, so it stays set even when parseXmlConfigurationFile
        // fails and this returns false.
        ConfigurationImpl.zone = zone
        return ConfigurationImpl.parseXmlConfigurationFile()
    }

    @JvmStatic
    fun setConfigurations(configType: HiveConfigType, value: String) {
        // Only the type name is logged; the value, which for these types can be a key or secret,
        // is kept out of the log.
        val message = "configType: " + configType.getValue()
        // Logs under AuthV4.TAG rather than this object's TAG, so these entries appear with
        // authentication logs.
        LoggerImpl.apiCalledLog(AuthV4.TAG, message)

        ConfigurationImpl.setConfigurations(configType, value)

        LoggerImpl.apiReturnLog(AuthV4.TAG, "")
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    enum class HIVEPermissionType private constructor(private val value: String) {

        SDWRITE("sdwrite"),
        ;

        fun getValue(): String {
            return value
        }
    }

    enum class ZoneType constructor(private val value: String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev"),
        ;

        fun getValue(): String {
            return value
        }

        companion object {

            /**
             * Linear, case-sensitive exact match on the string value. "Sandbox", "" or any other
             * unknown value returns REAL.
             */
            fun getEnum(value: String): ZoneType {
                val types = values()

                for (zone in types) {
                    if (value == zone.getValue()) {
                        return zone
                    }
                }

                return REAL
            }
        }
    }

    enum class HiveLanguage constructor(private val value: String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant"),
        ;

        fun getValue(): String {
            return value
        }

        companion object {

            /**
             * Matches the exact code, so "zh-hans" gives LanguageZHS while "zh" or "EN" falls
             * through to LanguageEN.
             */
            fun getEnum(value: String): HiveLanguage {
                val languages = values()

                for (hiveLanguage in languages) {
                    if (hiveLanguage.getValue() == value) {
                        return hiveLanguage
                    }
                }

                return LanguageEN
            }
        }
    }

    /**
     * GetMetaData 실행 결과 델리게이트.
     */
    interface GetMetaDataListener {
        /**
         * @param result ResultAPI 결과 정보.
         * @param data String 결과 값.
         */
        fun onGetMetaData(result: ResultAPI?, data: String?)
    }

    enum class HiveTheme constructor(private val value: String) {
        HiveLight("hiveLight"),
        HiveDark("hiveDark"),
        ;

        fun getValue(): String {
            return value
        }

        /**
         * Lowercases with Locale.US so the result does not change with the device locale; for
         * example, "hiveDark" becomes "hivedark" even under a Turkish locale.
         */
        fun getLowerCaseValue(): String {
            return getValue().lowercase(Locale.US)
        }

        companion object {

            /**
             * Same scan-and-default pattern as ZoneType: "hivedark", for example, does not match
             * "hiveDark" and returns HiveLight.
             */
            fun getEnum(value: String): HiveTheme {
                val types = values()

                for (theme in types) {
                    if (theme.getValue() == value) {
                        return theme
                    }
                }

                return HiveLight
            }
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    @JvmStatic
    fun setHivePermissionViewOn(isOn: Boolean) {
        // Writes the flag directly, without the call and return logging the other setters' API
        // methods use.
        ConfigurationImpl.hivePermissionViewOn = isOn
    }

    /**
     * @hide 언어 업데이트 API
     * @param language 언어정보
     */
    @JvmStatic
    fun updateGameLanguage(language: String) {
        LoggerImpl.apiCalledLog(TAG, language)

        // Goes through the gameLanguage setter, so ConfigurationImpl.setHiveLanguage runs before
        // push and promotion refresh. Swapping this line with the next two would let them read the
        // old language.
        gameLanguage = language
        PushImpl.onUpdateGameLanguage()
        // The safe call skips the refresh when no HivePromotion module was found on first use of
        // hivePromotion.
        hivePromotion?.updatePromotionData()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @hide 서버아이디 업데이트 API
     * @param serverId 서버아이디
     */
    @JvmStatic
    fun updateServerId(serverId: String) {
        LoggerImpl.apiCalledLog(TAG, serverId)

        // this. selects the property, because the parameter shadows it; the property's setter
        // writes to ConfigurationImpl.
        this.serverId = serverId
        // Runs after the new server ID is stored, for the same ordering reason as in
        // updateGameLanguage.
        PushImpl.onUpdateServerId()
        hivePromotion?.updatePromotionData()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Each value is a camelCase string, for example SYNC_ACCOUNT gives "syncAccount".
     */
    enum class HIVECustomUIType constructor(private val value: String) {
        SIGN_IN("signIn"), CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount");


        fun getValue(): String {
            return value
        }
    }

    /**
     * Each string value equals the constant's name. setConfigurations logs it and passes the type,
     * together with the value, to ConfigurationImpl.
     */
    enum class HiveConfigType constructor(private val value: String) {
        googleServerClientId("googleServerClientId"),
        googlePlayGamesServerClientId("googlePlayGamesServerClientId"),
        wechatSecret("wechatSecret"),
        wechatPaymentKey("wechatPaymentKey"),
        adjustKey("adjustKey"),
        adjustSecretId("adjustSecretId"),
        adjustInfo1("adjustInfo1"),
        adjustInfo2("adjustInfo2"),
        adjustInfo3("adjustInfo3"),
        adjustInfo4("adjustInfo4"),
        singularKey("singularKey"),
        appsflyerKey("appsflyerKey"),
        airbridgeKey("airbridgeKey"),
        airbridgeAppName("airbridgeAppName"),
        airbridgeSecretId("airbridgeSecretId"),
        airbridgeSecret("airbridgeSecret"),
        ;

        fun getValue(): String {
            return value
        }
    }

    /**
     * @return 등록된 HivePromotion 모듈, 없으면 null
     */
    private val hivePromotion: HivePromotion? by lazy {
        // Resolved once, on first use; if no HivePromotion module is registered at that moment,
        // this stays null for the life of the process.
        // A module registered under this name that is not a HivePromotion also yields null.
        HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
    }
}
