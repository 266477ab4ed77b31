/*
 * Holds the SDK's process-wide settings in one singleton, some kept only in memory and some
 * mirrored to the property store opened by PropertyManager.getInstance(CORE_CONFIG). Most
 * persisted properties follow one pattern: the setter updates the backing field, then sets or
 * removes a key and calls write(), while the getter falls back to the stored value when the field
 * is blank or not positive. A few properties accept only their first meaningful assignment.
 * gameLanguage sends every assigned value through processLanguage, which normalizes it, stores it
 * and passes it to HiveContext.
 */
package com.galvivo.core

import android.util.Base64
import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object Configuration {

    /**
     * Store name used for every read and write in this object; the coreconfig.* constants below
     * are the keys inside that store.
     */
    private const val CORE_CONFIG = "hivecoreconfig.dat"

    private const val COMPANY = "coreconfig.company"
    private const val COMPANY_NAME = "coreconfig.company_name"
    private const val COMPANY_INDEX = "coreconfig.company_index"
    private const val APP_INDEX = "coreconfig.app_index"
    private const val GAME_ID = "coreconfig.game_id"
    private const val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"
    private const val MIRROR_URL = "coreconfig.mirror_url"
    private const val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"
    private const val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"
    private const val HIVE_LANGUAGE = "coreconfig.hive_language"
    private const val IS_OFFLINE_MODE = "coreconfig.is_offline_mode"
    private const val IS_CCU_DEACTIVATE = "coreconfig.is_ccu_deactivate"

    // default value
    const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"
    private val HIVE_LANGUAGE_DEFAULT = HiveLanguage.LanguageEN

    /** 회사명 */
    var company: String = ""
        get() {
            // A non-blank in-memory value wins; otherwise the stored value, or "" when the key is
            // absent, is returned, so a value written in an earlier launch is visible before any
            // assignment in this process.
            var value = field

            if (value.isBlank()) {
                value = PropertyManager.getInstance(CORE_CONFIG).get(COMPANY) ?: ""
            }
            return value
        }
        set(value) {
            // The comparison is against the backing field, not the getter, so assigning a blank
            // value before any non-blank assignment in this process changes nothing, and the
            // getter keeps returning the stored value.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value.isBlank()) it.remove(COMPANY) else it.set(COMPANY, value)
                    it.write()
                }
            }
        }
    /** 회사 이름 */
    var companyName: String = ""
        get() {
            var value = field

            if (value.isBlank()) {
                value = PropertyManager.getInstance(CORE_CONFIG).get(COMPANY_NAME) ?: ""
            }
            return value
        }
        set(value) {
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value.isBlank()) it.remove(COMPANY_NAME) else it.set(COMPANY_NAME, value)
                    it.write()
                }
            }
        }
    /** 회사 구분자 */
    var companyIndex: Int = -1
        get() {
            // Only positive values count as set; for example, assigning 0 stores 0 in the field
            // and removes the key, after which this getter returns -1.
            return field.takeIf { it > 0 } ?: PropertyManager.getInstance(CORE_CONFIG).get(COMPANY_INDEX)?.toInt() ?: -1
        }
        set(value) {
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value <= 0) it.remove(COMPANY_INDEX) else it.set(COMPANY_INDEX, value.toString())
                    it.write()
                }
            }
        }
    /** 회사내 게임 구분자 */
    var appindex: Int = -1
        get() {
            // Uses the same positive-or-stored-or-minus-one rule as companyIndex, with its own
            // key.
            return field.takeIf { it > 0 } ?: PropertyManager.getInstance(CORE_CONFIG).get(APP_INDEX)?.toInt() ?: -1
        }
        set(value) {
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value <= 0) it.remove(APP_INDEX) else it.set(APP_INDEX, value.toString())
                    it.write()
                }
            }
        }
    /** Game ID */
    var gameId: String = ""
        get() {
            var value = field

            if (value.isBlank()) {
                value = PropertyManager.getInstance(CORE_CONFIG).get(GAME_ID) ?: ""
            }
            return value
        }
        set(value) {
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value.isBlank()) it.remove(GAME_ID) else it.set(GAME_ID, value)
                    it.write()
                }
            }
        }
    /** APP ID */
    var appId: String = Product.appIdentifier ?: ""
    /** Channel Code */
    var channel: String = "C2S"

    /** 하이브 인증키 */
    var hiveCertificationKey: String = ""

    /** SDK Version */
    var sdkVersion: String = BuildConfig.SDK_VERSION_NAME
    /** Track Version */
    var trackVersion: String = BuildConfig.SDK_VERSION_TRACK

    /** Interface Version makeing using [hiveInterfaceType]*/
    val interfaceVersion: String
        get() = when (hiveInterfaceType) {
            // Because the hiveInterfaceType getter substitutes V4 when nothing was assigned, an
            // unset type yields BuildConfig.SDK_VERSION_NAME.
            HiveInterfaceType.C2S -> BuildConfig.SDK_C2S_VERSION_NAME
            HiveInterfaceType.V1 -> BuildConfig.SDK_V1_VERSION_NAME
            HiveInterfaceType.V4, null -> BuildConfig.SDK_VERSION_NAME
        }

    /** 인터페이스 연동 타입 */
    var hiveInterfaceType: HiveInterfaceType?
        get() = hiveInterfaceTypeState ?: HiveInterfaceType.V4
        set(value) {
            // The first non-null assignment wins and later ones are ignored; assigning null before
            // that leaves the getter on its V4 default.
            if (hiveInterfaceTypeState == null) {
                hiveInterfaceTypeState = value
            }
        }
    private var hiveInterfaceTypeState: HiveInterfaceType? = null

    /** 종료 이벤트 사용 여부 */
    val isExitEventEnabled: Boolean
        get() = hiveInterfaceType == HiveInterfaceType.V4

    /** 게임 언어 */
    var gameLanguage: String = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_LANGUAGE).let {
        // A non-blank stored language is used as is, without processLanguage, so
        // HiveContext.updateLocale runs at initialization only when nothing is stored.
        if (it.isNullOrBlank()) processLanguage(null) else it
    }
        set(value) {
            // Every assignment is normalized, persisted and pushed to HiveContext; reading the
            // property afterwards returns the normalized code, not the raw input.
            field = processLanguage(value)
        }

    /** 게임 테마 */
    var hiveTheme: HiveTheme = HiveTheme.HiveLight

    /** 게임 화면 방향 */
    var hiveOrientation: HiveOrientation = HiveOrientation.UNDEFINED

    /** Hive country */
    var hiveCountry: String = HIVE_COUNTRY_DEFAULT
        set(value) {
            // Accepts a value only while the field still holds HIVE_COUNTRY_DEFAULT; once a
            // different country is set, further assignments are ignored, but assigning
            // HIVE_COUNTRY_DEFAULT keeps it open.
            if (field == HIVE_COUNTRY_DEFAULT) {
                field = value
            }
        }

    /** Hive time zone info */
    var timezone: JSONObject = JSONObject()
        set(value) {
            // Only replaces an empty object, so the first non-empty JSONObject assigned stays for
            // the rest of the process.
            if (field.length() <= 0) {
                field = value
            }
        }

    /** 마켓 정보*/
    var market: String = ""

    /** SDK 빌드 시간 */
    var sdkBuildTime: String = BuildConfig.SDK_BUILD_TIME

    /** 서버 ID */
    var serverId: String = ""

    /** 사용자 분석 고유 유저 Key */
    val analyticsId: String by lazy {
        // Computed once on first read; the UUID string persisted under HIVE_ANALYTICS_ID keeps the
        // id stable across launches.
        val analyticsId: String? =
            PropertyManager.getInstance(CORE_CONFIG).get(HIVE_ANALYTICS_ID)
        var uuid: UUID?

        try {
            // A malformed stored string makes UUID.fromString throw, which is logged and treated
            // like a missing id.
            uuid = analyticsId?.let { UUID.fromString(it) }
        } catch (e: Exception) {
            uuid = null
            Logger.coreLog("load AnalyticsId exception : $e", Logger.LogType.Warning)
        }

        // A new random UUID is persisted before encoding, so the next launch parses it instead of
        // generating another.
        if (uuid == null) {
            uuid = UUID.randomUUID()

            PropertyManager.getInstance(CORE_CONFIG).let {
                it.set(HIVE_ANALYTICS_ID, uuid.toString())
                it.write()
            }
        }

        // Sixteen bytes hold the least significant half first, then the most significant half,
        // each written little-endian, which is the reverse of the UUID's usual textual byte order.
        val byteBuffer = ByteBuffer.allocate(16)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.putLong(uuid.leastSignificantBits)
        byteBuffer.putLong(uuid.mostSignificantBits)
        // Sixteen bytes encode to 24 Base64 characters ending in "==", with no line break because
        // of NO_WRAP.
        Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP)
    }

    /** 유져 만 13세 이하 여부 판별 */

    var ageGateU13: Boolean = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13, "false").toBoolean()
        set(value) {
            // Unlike the string properties, false is written as "false" instead of removing the
            // key; the initial value comes from the store, where only a stored "true" in any
            // letter case reads as true.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    it.set(HIVE_AGE_GATE_U13, value.toString())
                    it.write()
                }
            }
        }

    /** URL Encoding 사용 여부 (Y/N) */
    var isUrlEncode: String = "Y"

    /** Mirror URL */
    var mirrorUrl: String? = PropertyManager.getInstance(CORE_CONFIG).get(MIRROR_URL)
        set(value) {
            // Initialized from the store at object creation; null removes the key, while an empty
            // string is stored as is.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value == null) it.remove(MIRROR_URL) else it.set(MIRROR_URL, value)
                    it.write()
                }
            }
        }

    /** Mirror URL 직접 사용 여부 */
    var isMirrorUrlDirect: Boolean = false

    /** 허용되는 도메인 */
    var whiteListDomains: String? = PropertyManager.getInstance(CORE_CONFIG).get(WHITELIST_DOMAIN)
        set(value) {
            // Follows the same null-removes rule as mirrorUrl under its own key.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    if (value == null) it.remove(WHITELIST_DOMAIN) else it.set(WHITELIST_DOMAIN, value)
                    it.write()
                }
            }
        }

    /** Facebook 권한 목록 */
    var facebookPermissionList: List<String>? = null

    /** EEA 국가 여부 판별을 위한 내부 체크 */
    var isEEACountry: Boolean = false

    /** GDPR 대상 국가 여부 */
    var isGDPRCountry: Boolean
        get() = gdprCountryState || isEEACountry || hiveCountry == "GB"
        set(value) {
            // Only the explicit flag is stored; the getter still returns true whenever
            // isEEACountry is true or hiveCountry is "GB", so assigning false cannot override
            // those.
            gdprCountryState = value
        }
    private var gdprCountryState: Boolean = false

    /** 약관 동의 판별 기준 */
    var agreementDetermineBase: String = "device"

    /** CCU 호출 비활성화 여부 */
    var isCcuDeactivate: Boolean
        set(value) {
            // Compares against the stored flag read by the getter, so a write happens only when
            // the stored value would actually change.
            if (isCcuDeactivate != value) {
                ccuDeactivateState = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    it.set(IS_CCU_DEACTIVATE, value.toString())
                    it.write()
                }
            }

        }
        get() {
            // Every read goes to the store, defaulting to false when the key is absent.
            return PropertyManager.getInstance(CORE_CONFIG).get(IS_CCU_DEACTIVATE, "false").toBoolean()
        }

    private var ccuDeactivateState: Boolean = false

    /** 오프라인 모드 여부 */
    var isOfflineMode: Boolean = false
        get() {
            // The getter always returns the stored flag, and the setter compares against it, so a
            // flag stored in an earlier launch can be turned off.
            return PropertyManager.getInstance(CORE_CONFIG).get(IS_OFFLINE_MODE, "false").toBoolean()
        }
        set(value) {
            if (isOfflineMode != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).let {
                    it.set(IS_OFFLINE_MODE, value.toString())
                    it.write()
                }
            }
        }

    /** Google Server Client ID */
    var googleServerClientId: String = ""

    /** Google Play Games Server Client ID */
    var googlePlayGamesServerClientId: String = ""

    /** WeChat Payment Key */
    var wechatPaymentKey: String = ""

    /** WeChat Payment Secret  */
    var wechatSecret: String = ""

    /** Adjust 프로젝트 App Key  */
    var adjustKey: String = ""

    /** Adjust 프로젝트 Key 관련 값 */
    var adjustSecretId: String = ""

    /** Adjust 프로젝트 Key 관련 값 */
    var adjustInfo1: String = ""

    /** Adjust 프로젝트 Key 관련 값 */
    var adjustInfo2: String = ""

    /** Adjust 프로젝트 Key 관련 값 */
    var adjustInfo3: String = ""

    /** Adjust 프로젝트 Key 관련 값 */
    var adjustInfo4: String = ""

    /** Singular 프로젝트의 API Key*/
    var singularKey: String = ""

    /** AppsFlyer 프로젝트의 App Key*/
    var appsflyerKey: String = ""

    /** AirBridge 프로젝트의 App Key*/
    var airbridgeKey: String = ""

    /** AirBridge 프로젝트의 App Name*/
    var airbridgeAppName: String = ""

    /** AirBridge 프로젝트의 App Id(Secret id)*/
    var airbridgeSecretId: String = ""

    /** AirBridge 프로젝트의 App Secret*/
    var airbridgeSecret: String = ""

    /** Hive 커뮤니티 URL */
    var hiveCommunityUrl: String = ""

    /** Hercules 사용 여부 */
    var useHercules: Boolean = true

    /** 크로스 프로모션 배너 노출 여부 */
    var crossPromotionBannerShowing: Boolean = true

    /** VIVO 발행 Open ID */
    var chinaMarketVivoOpenId: String = ""

    /** VIVO 발행 App ID */
    var chinaMarketVivoAppId: String = ""

    /**
     * Evaluated on the first read of sessionId, dividing the HiveTime value by 1000 with integer
     * division (5,999 becomes 5), and then fixed for the life of the process.
     */
    private val sessionIdHelper = lazy {
        (HiveTime.hiveTime.getTime() / 1000)
    }
    /** 세션 ID */
    val sessionId by sessionIdHelper

    var googleLegacySupport: Boolean = false
    var retryNetwork: Boolean = true
    var connectTimeoutSeconds = 8
    var readTimeoutSeconds = 8
    /**
     * True only if the named class can be loaded; any Throwable during the lookup yields false,
     * and the result is cached after the first read.
     */
    val isRunningInFacebookCloud: Boolean by lazy {
        return@lazy try {
            val className = "com.galvivo.FacebookCloud"
            Class.forName(className)
            true
        } catch (exception: Throwable) {
            false
        }
    }

    var metaData: JSONObject? = null

    var zone: HiveZoneType = HiveZoneType.REAL

    var minGooglePlayServices: Int = 0

    var unsupportedUAShareType: List<String>? = null

    /**
     * Resolves a language code by trying the script key, then the language-plus-country key, then
     * the language alone, and falls back to HIVE_LANGUAGE_DEFAULT.value; each call also persists
     * the result and updates HiveContext.
     */
    private fun processLanguage(inputLanguage: String?): String {

        // A null or blank input falls back to Platform.language, then to the default language's
        // value.
        var language = if (inputLanguage.isNullOrBlank()) {
            Platform.language ?: HIVE_LANGUAGE_DEFAULT.value
        } else {
            inputLanguage
        }

        // The table maps accepted keys to standard codes; "zh" alone maps to the marker
        // "exception", which is resolved by the second table below.
        val jsonDataStandardLanguageTable = kotlin.runCatching {
            JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"ar\":\"ar\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
        }.getOrElse {
            Logger.coreLog("[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${it.message}", Logger.LogType.Warning)
            JSONObject()
        }

        val jsonDataExceptionLanguageTable = kotlin.runCatching {
            JSONObject("{\"zh\":\"zh-hant\"}")
        }.getOrElse {
            Logger.coreLog("[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${it.message}", Logger.LogType.Warning)
            JSONObject()
        }

        var currentLanguage = language.lowercase(Locale.US)
        // The country always comes from the device's default locale, even when the language was
        // passed in explicitly.
        var currentCountryCode = Locale.getDefault().country.uppercase(Locale.US)

        // Locale.getScript returns "" when no script is set, so this is usually non-null and
        // produces keys such as "ko-", which match nothing in the table.
        val currentScript: String? = runCatching {
            Locale.getDefault().script.lowercase(Locale.US)
        }.getOrElse {
            null
        }

        var standardLanguageKey: String? = null

        // Example: language "zh" with the script "hans" builds "zh-hans", which the table maps to
        // "zh-hans".
        if (currentScript != null) {
            val scriptCode = String.format(
                "%s-%s",
                currentLanguage,
                currentScript
            ).lowercase(Locale.US)
            kotlin.runCatching {
                standardLanguageKey = jsonDataStandardLanguageTable.opt(scriptCode) as? String
            }.onFailure {
                Logger.coreLog("[Configuration] processLanguage() scriptCode e: ${it.message}", Logger.LogType.Warning)
            }

        }

        // Example: "zh" on a device whose country is "TW" builds "zh_TW", which maps to "zh-hant";
        // any country not listed in the table misses.
        if (standardLanguageKey == null) {
            try {
                val countryCode = String.format(
                    "%s_%s", language.lowercase(Locale.US), currentCountryCode
                )
                standardLanguageKey = jsonDataStandardLanguageTable.opt(countryCode) as? String

            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() countryCode e: ${e.message}", Logger.LogType.Warning)
            }

        }

        // Example: "zh" with the country "US" misses both earlier lookups, and the table returns
        // "exception", which the second table turns into "zh-hant"; an unlisted code such as
        // "pt-br" stays null.
        if (standardLanguageKey == null) {
            try {
                val tempStandardLanguageKey = jsonDataStandardLanguageTable.opt(currentLanguage) as? String
                // hans/hant 가 붙는 예외 언어 특수 케이스 처리
                if (tempStandardLanguageKey == "exception") {
                    standardLanguageKey = jsonDataExceptionLanguageTable.opt(currentLanguage) as? String
                } else {
                    standardLanguageKey = tempStandardLanguageKey
                }
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() currentLanguage e: ${e.message}", Logger.LogType.Warning)
            }

        }

        // Any code the tables do not resolve becomes the default language value.
        val resolveLanguage = standardLanguageKey ?: HIVE_LANGUAGE_DEFAULT.value

        // Persisted on every call, so a later launch reads the normalized code in the gameLanguage
        // initializer.
        PropertyManager.getInstance(CORE_CONFIG).let {
            it.set(HIVE_LANGUAGE, resolveLanguage);
            it.write()
        }

        // Runs even when the resolved code is unchanged, so every assignment to gameLanguage
        // reaches HiveContext.
        HiveContext.updateLocale(resolveLanguage)

        return resolveLanguage
    }
}
