/*
 * Gathers device and app information, JSON, map and reflection converters, main-thread and
 * thread-pool helpers, and environment checks into one process-wide singleton. Each
 * device-identifier getter first asks getAgeGateU13, which looks in hwIds and otherwise uses
 * Configuration.ageGateU13, so an entry in hwIds overrides the global under-13 setting for that
 * one identifier. The advertising values live in private fields that only the synchronized
 * updateAdvertisingId writes, and the gated getters read them back. executeAsync joins the shared
 * fixed thread pool with a main-looper handler that cancels work still running near the timeout.
 * isEmulator keeps its first answer in cachedEmulatorResult and returns it on later calls.
 */
package com.galvivo.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration as ResConfiguration
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.core.app.ActivityCompat

import com.galvivo.HiveActivity
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.core.Product
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.standalone.HiveLifecycle

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.Array as ReflectArray
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object, every field below is shared by all callers in the process, and the pool and
 * handler are created once on first access.
 */
object Android {
    /**
     * Each key is the name a gated getter passes to getAgeGateU13: advertisingId,
     * isLimitAdTracking, androidId, mobileDeviceNumber and deviceModel each look up their own key.
     */
    const val HW_IDS_MDN = "mdn"
    const val HW_IDS_IMEI = "imei"
    const val HW_IDS_MCC = "mcc"
    const val HW_IDS_MNC = "mnc"
    const val HW_IDS_VENDOR_ID = "vendorId"
    const val HW_IDS_ADVERTISING_ID = "advertisingId"
    const val HW_IDS_IS_LIMIT_AD_TRACKING = "isLimitAdTracking"
    const val HW_IDS_DEVICE_TOKEN = "deviceToken"
    const val HW_IDS_ANDROID_ID = "androidId"
    const val HW_IDS_DEVICE_MODEL = "deviceModel"

    private var isUpdating = false
    /**
     * Holds the last non-null id given to updateAdvertisingId. Null arguments are ignored, so once
     * this is set, no call in this object clears it.
     */
    private var storedAdvertisingId: String? = null
    /**
     * Stays false until a non-null flag is given.
     */
    private var storedIsLimitAdTracking = false
    /**
     * Memo for isEmulator. Null means not yet computed. An empty string means no emulator was
     * found or detection threw, and that outcome is cached too. Setting it back to null makes the
     * next isEmulator call detect again.
     */
    internal var cachedEmulatorResult: String? = null

    /**
     * Per-identifier overrides. True lets the identifier be returned even under the age gate, and
     * false withholds it. A key not in the map leaves the decision to Configuration.ageGateU13. It
     * is a plain HashMap with no locking of its own.
     */
    val hwIds: HashMap<String, Boolean> = hashMapOf()

    // hwIds에 등록된 키는 허용 값의 반대를, 그 외에는 Configuration의 U13 설정을 반환한다
    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        // Example: with hwIds[advertisingId] = true this returns false, so the advertising id is
        // returned even when Configuration.ageGateU13 is true. A null or blank key always uses the
        // global setting.
        return if (!hwIdsKey.isNullOrBlank() && hwIds.containsKey(hwIdsKey)) {
            !(hwIds[hwIdsKey] ?: false)
        } else {
            Configuration.ageGateU13
        }
    }

    /**
     * Synchronized on the Android object. Each argument is applied only when non-null, so a caller
     * can update one value and leave the other as it was.
     */
    @Synchronized
    fun updateAdvertisingId(advertisingId: String?, isLimitAdTracking: Boolean?) {
        if (advertisingId != null) {
            storedAdvertisingId = advertisingId
        }
        if (isLimitAdTracking != null) {
            storedIsLimitAdTracking = isLimitAdTracking
        }
    }

    /**
     * Returns null under the age gate, otherwise whatever updateAdvertisingId last stored, which
     * is null before the first update.
     */
    val advertisingId: String?
        get() {
            if (getAgeGateU13(HW_IDS_ADVERTISING_ID)) {
                return null
            }
            return storedAdvertisingId
        }
    /**
     * Under the age gate this reports false, not the stored flag.
     */
    val isLimitAdTracking: Boolean
        get() {
            if (getAgeGateU13(HW_IDS_IS_LIMIT_AD_TRACKING)) {
                return false
            }
            return storedIsLimitAdTracking
        }
    /**
     * These pass-through properties read Product on every access and are not age-gated.
     */
    val applicationName: String?
        get() = Product.applicationName
    val packageName: String?
        get() = Product.appIdentifier
    val appVersion: String?
        get() = Product.buildVersion
    val appVersionCode: Long
        get() = Product.appVersionCode

    /**
     * Platform version values are returned as they are, without the age gate.
     */
    fun getOSVersion(): String? {
        return Platform.getOsVersion()
    }

    fun getOSVersionCode(): Int {
        return Platform.getOsAPILevel()
    }

    /**
     * Read once when the object initializes, and the pool below is sized from it at that moment.
     * Assigning this var later does not resize the pool.
     */
    var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    /**
     * Fixed pool with one thread per core at start-up. Nothing in this object shuts it down, and
     * executeAsync submits its work here.
     */
    private var mExecutorService: ExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)

    /**
     * Read-only view, so callers can submit work but cannot replace the pool.
     */
    val executorService: ExecutorService
        get() = mExecutorService

    /**
     * 폰의 언어 코드를 가져온다.
     *
     *
     * 자세한 구현은 [Platform.language]를 확인하라.
     *
     * @return 폰에서 설정된 기본 언어 코드. ko, en, ja, zh, zh_HK, zh_TW, zh_MO, zh_CN, zh_SG 등의 형식
     */
    val language: String?
        get() = Platform.language

    /**
     * script 코드를 붙인 언어 코드를 가져온다.
     *
     *
     * 자세한 구현은 [getLanguageAddScriptCode]를 확인하라.
     *
     * @return script 코드가 붙은 언어 코드. zh-hant, zh-hans, en 등의 형식
     */
    val languageCode: String?
        get() = getLanguageAddScriptCode(language)

    /**
     * 현재 locale에 대한 국가코드를 가져온다.
     *
     *
     * 자세한 구현은 [Platform.country]를 확인하라.
     *
     * @return 국가 코드
     */
    val country: String?
        get() = Platform.country

    /**
     * Gated by HW_IDS_ANDROID_ID. internalGetAndroidId reads the same value without the gate.
     */
    val androidId: String?
        get() {
            if (getAgeGateU13(HW_IDS_ANDROID_ID)) {
                return null
            }
            return internalGetAndroidId()
        }

    /**
     * Skips the age gate. Internal visibility keeps it out of the public API.
     */
    internal fun internalGetAndroidId(): String? {
        return Platform.getAndroidId()
    }

    /**
     * @return mdn
     */
    val mobileDeviceNumber: String?
        get() {
            // Gated by HW_IDS_MDN. Unlike the Android id variant, internalGetMobileDeviceNumber
            // below is public and ungated.
            if (getAgeGateU13(HW_IDS_MDN)) {
                return null
            }
            return internalGetMobileDeviceNumber()
        }

    fun internalGetMobileDeviceNumber(): String? {
        return Platform.getMdn()
    }

    /**
     * The model is withheld under the same gate, keyed by HW_IDS_DEVICE_MODEL.
     */
    val deviceModel: String?
        get() {
            if (getAgeGateU13(HW_IDS_DEVICE_MODEL)) {
                return null
            }
            return Platform.getDeviceModel()
        }

    fun getCPUType(): String? {
        return Platform.getCpuType()
    }

    /**
     * Each of these deprecated members returns null whatever the device state or argument, and
     * none of them consults Platform.
     */
    @get:Deprecated("4.15.0")
    val mobileNetworkCode: String?
        get() = null

    @get:Deprecated("4.15.0")
    val mobileCountryCode: String?
        get() = null

    @get:Deprecated("4.15.0")
    val deviceID: String?
        get() = null

    @Deprecated("4.15.0")
    fun getNetworkCountryIso(context: Context): String? {
        return null
    }

    /**
     * 텍스트를 클립보드에 복사한다.
     *
     * @param context 콘텍스트 처리를 위한 변수
     * @param label 복사할 문장의 제목
     * @param text 클립보드에 복사할 문장으로 개행문자(\n)를 포함할 수 있다.
     */
    @SuppressLint("NewApi")
    fun copyToClipboard(context: Context, label: String, text: String) {
        // newPlainText stores label as the clip description and text as its single item.
        // setPrimaryClip replaces whatever clip was primary before.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * 언어코드에 script 코드를 붙여서 다시 반환한다.
     *
     * @param argLanguage 기존 언어 코드, getLanguage()로 정상적으로 받았다면 문제가 없다.
     * @return script코드가 붙은 언어코드 Ex) zh-hant, zh-hans, pt 등
     */
    fun getLanguageAddScriptCode(argLanguage: String?): String? {
        // Maps a language key to the code to return. Keys are lowercase language codes,
        // language-script pairs such as zh-hant, or language_country pairs such as zh_TW with an
        // uppercase country. The value exception marks a key that needs the exception table below.
        // If parsing fails, the input is returned unchanged.
        var jsonLanguageTable: JSONObject
        try {
            val data = "" +
                    "{\"ko\":\"ko\"" +
                    ",\"en\":\"en\"" +
                    ",\"ja\":\"ja\"" +
                    ",\"zh-hans\":\"zh-hans\"" +
                    ",\"zh-hant\":\"zh-hant\"" +
                    ",\"ru\":\"ru\"" +
                    ",\"de\":\"de\"" +
                    ",\"fr\":\"fr\"" +
                    ",\"es\":\"es\"" +
                    ",\"id\":\"id\"" +
                    ",\"th\":\"th\"" +
                    ",\"tr\":\"tr\"" +
                    ",\"vi\":\"vi\"" +
                    ",\"it\":\"it\"" +
                    ",\"pt\":\"pt\"" +
                    ",\"zh\":\"exception\"" +
                    ",\"zh_HK\":\"zh-hant\"" +
                    ",\"zh_TW\":\"zh-hant\"" +
                    ",\"zh_MO\":\"zh-hant\"" +
                    ",\"zh_CN\":\"zh-hans\"" +
                    ",\"zh_SG\":\"zh-hans\"" +
                    "}" +
                    ""
            jsonLanguageTable = JSONObject(data)
        } catch (ex: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() \ne: " + ex.message)
            return argLanguage
        }
        // Fallback table for keys marked exception. Only zh is listed, and it maps to zh-hant. If
        // parsing fails, the table is null and exception keys fall back to argLanguage.
        var jsonDataExceptionLanguageTable: JSONObject?
        try {
            val data = "" +
                    "{\"zh\":\"zh-hant\"" +
                    "}" +
                    ""
            jsonDataExceptionLanguageTable = JSONObject(data)
        } catch (ex: JSONException) {
            jsonDataExceptionLanguageTable = null
            Logger.w("[Android] getLanguageAddScriptCode() jsonDataExceptionLanguageTable\ne: " + ex.message)
        }

        // 소문자로 변환한다
        val lowerCaseLanguage = argLanguage?.lowercase(Locale.US)
        // The script comes from the default locale, not from argLanguage. A locale with no script
        // gives an empty string, not null, so this stays null only if getScript threw.
        var currentScript: String?
        try {
            currentScript = Locale.getDefault().script
        } catch (e: Exception) {
            e.stackTrace
            currentScript = null
        }
        // The country is uppercased to match table keys like zh_HK. A value that is not an ISO
        // two-letter country, such as an empty country, is dropped below so that no
        // language_country key is built from it.
        var currentCountry: String? = Locale.getDefault().country.uppercase(Locale.US)
        var currentLanguage: String?
        if (!(listOf(*Locale.getISOCountries())).contains(currentCountry)) {
            // This runs only when getScript threw. The dropped country's lowercase text then
            // stands in as the script.
            if (currentScript == null) {
                currentScript = currentCountry?.lowercase(Locale.US)
            }
            currentCountry = null
        }
        // Example: argLanguage zh with a default script of Hant builds zh-Hant, lowercases it to
        // zh-hant, finds it and returns zh-hant. An empty script builds a key like zh-, misses,
        // and the country step runs next.
        if (null != currentScript) {

            // 먼저 script로 체크한다
            // zh-Hant 또는 zh-Hans 형태로 값을 만든다
            var scriptCode: String? = String.format("%s-%s", lowerCaseLanguage, currentScript)
            // getScript returns title case such as Hant, while the table keys are all lowercase.
            scriptCode = scriptCode?.lowercase(Locale.US)
            try {
                // With a null fallback, optString gives null for a missing key, so a miss falls
                // through to the country check. An exception value also falls through.
                val scriptValue = jsonLanguageTable.optString(scriptCode, null)
                if (scriptValue != null) {
                    if (scriptValue != "exception") {
                        return scriptValue
                    }
                }
            } catch (ex: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() scriptCode\ne: " + ex.message)
            }
        }
        // Example: argLanguage zh with default country TW builds zh_TW, which maps to zh-hant. The
        // language part is lowercased and the country stays uppercase, matching the table keys.
        if (null != currentCountry) {

            // country를 체크한다
            // zh_HK, zh_CN 등의 형태로 값을 만든다
            val countryCode = String.format("%s_%s", lowerCaseLanguage, currentCountry)
            try {
                val countryValue = jsonLanguageTable.optString(countryCode, null)
                if (countryValue != null) {
                    if (countryValue != "exception") {
                        return countryValue
                    }
                }
            } catch (ex: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() countryCode\ne: " + ex.message)
            }
        }

        // currentLanguage를 체크하고 exceptionTable도 체크한다
        currentLanguage = argLanguage?.lowercase(Locale.US)
        // Last step: the lowercased input itself is looked up. For example, ja maps to ja, a code
        // not in the table such as ar comes back as passed, and zh, marked exception, resolves
        // through the exception table to zh-hant.
        var currentLanguageValue: String?
        try {
            currentLanguageValue = jsonLanguageTable.optString(currentLanguage, null)
        } catch (ex: Exception) {
            Logger.w("[Android] getLanguageAddScriptCode() currentLanguage\ne: " + ex.message)
            currentLanguageValue = null
        }
        if (currentLanguageValue == null) {
            return argLanguage // 특정 언어를 체크하지 않고 전달 받은 언어코드를 그대로 반환한다
        } else if (currentLanguageValue == "exception") { // 예외 테이블을 확인
            // A missing entry or a null exception table gives null here, and the code then returns
            // argLanguage.
            currentLanguageValue = try {
                jsonDataExceptionLanguageTable?.optString(currentLanguage, null)
            } catch (ex: Exception) {
                null
            }
            return currentLanguageValue ?: argLanguage
        }
        return currentLanguageValue
    }

    /**
     * 구글 플레이 서비스 사용이 가능한지 확인한다.
     *
     * @param context 컨텍스트
     * @return 가능 여부
     */
    fun isGooglePlayServicesAvailable(
        context: Context,
        show: Boolean = false,
        minApkVersion: Int = 0
    ): Boolean {
        // Looks up the optional GoogleBase module by class name and delegates to it, passing show
        // and minApkVersion through. When the module is absent or of another type, the check logs
        // an error and reports false instead of throwing.
        val googleBase = HiveModuleManager.getHiveModule(GoogleBase::class.java.name) as? GoogleBase
        if (null != googleBase) {
            return googleBase.isGooglePlayServicesAvailable(context, show, minApkVersion)
        }
        Logger.e("[isGooglePlayServicesAvailable] Google-Base Missing Library.")
        return false
    }

    /**
     * JSON Object를 Map 형태의 데이터로 가공한다.
     *
     * @param inputObj 변환할 JSON Object
     * @return 변환된 Map 객체
     */
    fun jsonToMap(inputObj: JSONObject?): Map<String, Any?> {
        // LinkedHashMap keeps the JSON key iteration order. A null input gives an empty map, not
        // null.
        val retMap: MutableMap<String, Any?> = LinkedHashMap()
        if (null == inputObj) {
            return retMap
        }
        val keys = inputObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A JSON null arrives as the JSONObject.NULL sentinel, not Kotlin null, so it passes
            // this check and is stored as that sentinel.
            val objVal = inputObj.opt(key)
            if (null == objVal) {
                continue
            }
            var value: Any? = null
            // Nested arrays and objects recurse, so the result holds maps, lists and leaf values
            // instead of JSONObject or JSONArray containers.
            if (objVal is JSONArray) {
                value = jsonToList(objVal)
            } else if (objVal is JSONObject) {
                value = jsonToMap(objVal)
            } else {
                value = objVal
            }
            retMap[key] = value
        }
        return retMap
    }

    /**
     * JSON Array를 List 형태의 데이터로 가공한다.
     *
     * @param array 변환할 JSON Array
     * @return 변환된 List 객체
     */
    fun jsonToList(array: JSONArray?): List<Any?> {
        // Same recursion as jsonToMap, with order kept by index. A null input gives an empty list.
        val list: MutableList<Any?> = ArrayList()
        if (null == array) {
            return list
        }
        val size = array.length()
        for (i in 0 until size) {
            val objVal = array.opt(i)
            // A skipped null moves every later item down one place, so output indexes can differ
            // from the input's.
            if (null == objVal) {
                continue
            }
            var value: Any?
            if (objVal is JSONArray) {
                value = jsonToList(objVal)
            } else if (objVal is JSONObject) {
                value = jsonToMap(objVal)
            } else {
                value = objVal
            }
            list.add(value)
        }
        return list
    }

    /**
     * Map은 JSON Object로, Iterable은 JSON Array로 가공한다.
     *
     * @param mapObject 변환할 객체
     * @return 변환된 객체. Map과 Iterable이 아니면 그대로 반환한다.
     */
    fun mapToJSON(mapObject: Any?): Any? {
        // Recurses through nested maps and iterables. Map keys are converted with toString, so a
        // key 1 becomes "1". Any exception at any depth, such as JSONObject.put rejecting a
        // non-finite number, makes the whole call return an empty JSONObject, even for list input.
        try {
            if (mapObject is Map<*, *>) {
                val json = JSONObject()
                for ((key, value) in mapObject.entries) {
                    json.put(key.toString(), mapToJSON(value))
                }
                return json
            } else if (mapObject is Iterable<*>) {
                val array = JSONArray()
                for (item in mapObject) {
                    array.put(mapToJSON(item))
                }
                return array
            } else {
                // Leaf values, null included, pass through. A Kotlin Array is not Iterable, so it
                // also lands here and is returned unconverted.
                return mapObject
            }
        } catch (ex: Exception) {
            Logger.e("[Android] mapToJSON()\ne: " + ex.message)
            return JSONObject()
        }
    }

    /**
     * 객체의 public 프로퍼티를 json 객체로 변환한다.
     *
     * @param obj 변환할 객체
     * @return json 객체
     */
    fun fieldToJSON(obj: Any): JSONObject {
        // Reads public Kotlin properties through kotlin-reflect's memberProperties, so non-public
        // properties never appear in the output.
        val json = JSONObject()

        // public 프로퍼티만 대상으로 한다
        val fields = obj::class.memberProperties
            .filter { it.visibility == KVisibility.PUBLIC }

        // Array, List and other Iterable values all become a JSONArray. Null items are dropped,
        // each DataModel item is replaced by its own toJSON output, and other items go in as they
        // are.
        for (field in fields) {
            try {
                val fieldName = field.name
                @Suppress("UNCHECKED_CAST")
                val objVal = (field as KProperty1<Any, *>).get(obj)

                if (objVal is Array<*>) {
                    val array = JSONArray()
                    for (item in objVal) {
                        if (item == null) {
                            continue
                        }
                        if (item is DataModel) {
                            array.put(item.toJSON())
                        } else {
                            array.put(item)
                        }
                    }
                    try {
                        json.put(fieldName, array)
                    } catch (e: JSONException) {
                    }
                } else if (objVal is List<*>) {
                    val array = JSONArray()
                    for (item in objVal) {
                        if (item == null) {
                            continue
                        }
                        if (item is DataModel) {
                            array.put(item.toJSON())
                        } else {
                            array.put(item)
                        }
                    }
                    try {
                        json.put(fieldName, array)
                    } catch (e: JSONException) {
                    }
                } else if (objVal is Iterable<*>) {
                    val array = JSONArray()
                    for (item in objVal) {
                        if (item == null) {
                            continue
                        }
                        if (item is DataModel) {
                            array.put(item.toJSON())
                        } else {
                            array.put(item)
                        }
                    }
                    try {
                        json.put(fieldName, array)
                    } catch (e: JSONException) {
                    }
                } else {
                    // Enums are written as their constant name, which fromJSON and fromMap match
                    // back by name. Putting a null value removes the key in org.json, so null
                    // properties are missing from the output.
                    try {
                        if (objVal is Enum<*>) {
                            json.put(fieldName, objVal.name)
                        } else {
                            json.put(fieldName, objVal)
                        }
                    } catch (e: JSONException) {
                    }
                }
            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fieldToJSON()\ne: " + e.message)
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fieldToJSON()\ne: " + e.message)
            }
        }

        return json
    }


    /**
     * JSON 객체를 정의된 객체로 변환한다.
     *
     * @param json 변환할 json 객체
     * @param returnType 전환된 객체를 얻고자 하는 클래스 정보
     * @return 전환된 객체
     */
    fun <T> fromJSON(json: JSONObject, returnType: Class<T>): T? {
        // Uses Java reflection over returnType's declaredFields only, so inherited fields are not
        // filled. The class needs a no-argument constructor.
        val fields = returnType.declaredFields
        var returnObj: T? = null
        try {
            // On either of these two exceptions the method returns null. A missing constructor
            // throws NoSuchMethodException, which is not caught here.
            returnObj = returnType.getDeclaredConstructor().newInstance()
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromJSON()\ne: " + e.message)
            return returnObj
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromJSON()\ne: " + e.message)
            return returnObj
        }
        for (field in fields) {
            try {
                // Makes private backing fields writable.
                field.isAccessible = true
                val fieldName = field.name
                val fieldObject = json.opt(fieldName)
                val fieldType: Class<*> = field.type
                // An absent key leaves the value the constructor set.
                if (json.has(fieldName) == false) {
                    continue
                }
                // An empty array, or a value that is not a JSON array, leaves the field at its
                // default. Otherwise each element is stored into a new array of the component
                // type. An element that does not fit is skipped, and its slot keeps the component
                // default, such as 0 or null.
                if (fieldType.isArray) {
                    val jsonFieldArray = json.optJSONArray(fieldName)
                    if (null == jsonFieldArray) {
                        continue
                    }
                    if (jsonFieldArray.length() <= 0) {
                        continue
                    }
                    val arrayField = ReflectArray.newInstance(field.type.componentType, jsonFieldArray.length())
                    for (index in 0 until jsonFieldArray.length()) {
                        var indexValue: Any?
                        try {
                            indexValue = jsonFieldArray[index]
                            ReflectArray.set(arrayField, index, indexValue)
                        } catch (e: Exception) {
                        }
                    }
                    field[returnObj] = arrayField
                } else if (fieldType.isAssignableFrom(MutableList::class.java) ||
                    fieldType.isAssignableFrom(ArrayList::class.java)
                ) {
                    // This branch is reached for fields declared as List, Collection or ArrayList.
                    // Elements are copied raw, so a nested object stays a JSONObject.
                    val jsonFieldArray = json.optJSONArray(fieldName)
                    if (null == jsonFieldArray) {
                        continue
                    }
                    if (jsonFieldArray.length() <= 0) {
                        continue
                    }
                    val listField = ArrayList<Any?>()
                    for (index in 0 until jsonFieldArray.length()) {
                        var indexValue: Any?
                        try {
                            indexValue = jsonFieldArray[index]
                            listField.add(indexValue)
                        } catch (e: JSONException) {
                        }
                    }
                    field[returnObj] = listField
                } else if (fieldType.isEnum) {
                    // Accepts an instance of the enum or its constant name. An unknown name throws
                    // IllegalArgumentException, which the catch below logs, and the field stays
                    // unset.
                    if (fieldType.isInstance(fieldObject)) {
                        field[returnObj] = fieldObject
                    } else if (fieldObject is String) {
                        field[returnObj] = fieldType.enumConstants
                            .firstOrNull { (it as Enum<*>).name == fieldObject }
                            ?: throw IllegalArgumentException("No enum constant $fieldObject")
                    }
                } else if (fieldType == Boolean::class.java) {
                    // Boolean::class.java is the primitive boolean type, so only non-null Boolean
                    // fields come here. optBoolean also accepts the strings true and false and
                    // gives false for anything else.
                    field[returnObj] = json.optBoolean(fieldName)
                } else {
                    // Other fields take the raw JSON value. A mismatch, such as a JSON string for
                    // an Int field, makes Field.set throw IllegalArgumentException, which is
                    // logged, and that field is skipped.
                    field[returnObj] = fieldObject
                }
            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fromJSON()\ne: " + e.message)
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fromJSON()\ne: " + e.message)
            } catch (e: ClassCastException) {
                Logger.e("[Android] fromJSON()\ne: " + e.message)
            }
        }
        return returnObj
    }


    /**
     * 객체의 public 프로퍼티를 map 객체로 변환한다.
     *
     * @param obj 변환할 객체
     * @return map 객체
     */
    fun fieldToMap(obj: Any): Map<String, Any> {
        // Unlike fieldToJSON, containers are stored as the original objects with no element
        // conversion. Enums become their names and null properties are left out. The HashMap keeps
        // no order.
        val map: MutableMap<String, Any> = HashMap()

        // public 프로퍼티만 대상으로 한다
        val fieldList = obj::class.memberProperties
            .filter { it.visibility == KVisibility.PUBLIC }

        for (field in fieldList) {
            try {
                val fieldName = field.name
                @Suppress("UNCHECKED_CAST")
                val fieldValue = (field as KProperty1<Any, *>).get(obj)
                if (fieldValue is Array<*>) {
                    map[fieldName] = fieldValue
                } else if (fieldValue is MutableList<*>) {
                    map[fieldName] = fieldValue
                } else if (fieldValue is Iterable<*>) {
                    map[fieldName] = fieldValue
                } else if (fieldValue is Enum<*>) {
                    map[fieldName] = fieldValue.name
                } else if (fieldValue != null) {
                    map[fieldName] = fieldValue
                }
            } catch (e: IllegalAccessException) {
                Logger.e("[Android] fieldToMap()\ne: " + e.message)
            } catch (e: IllegalArgumentException) {
                Logger.e("[Android] fieldToMap()\ne: " + e.message)
            }
        }

        return map
    }

    /**
     * map 데이터를 지정된 형태에 맞게 변환한다.
     *
     * @param mapData 매핑시킬 데이터
     * @param returnType 맵핑을 시키고자 하는 객체 클래스
     * @return returnType 형태의 객체
     */
    @Throws(NoSuchMethodException::class, InvocationTargetException::class)
    fun <T> fromMap(mapData: Map<String, Any?>, returnType: Class<T>): T? {
        // Works like fromJSON but reads a map, and it also converts strings: comma-separated text
        // for a String array field, and true or false text for a Boolean field.
        val fields = returnType.declaredFields
        var returnObj: T? = null
        try {
            returnObj = returnType.getDeclaredConstructor().newInstance()
            for (field in fields) {
                try {
                    field.isAccessible = true
                    val fieldName = field.name
                    if (mapData.containsKey(fieldName)) {
                        val fieldObject = mapData[fieldName]
                        val fieldType = field.type
                        // Example: "a,b,c" becomes [a, b, c] through TextUtils.split. Array fields
                        // of other component types use the final branch and need a value of the
                        // exact array type.
                        if (fieldType.isArray && Array<String>::class.java == fieldType) {
                            if (fieldObject is Array<*>) {
                                field[returnObj] = fieldObject
                            } else if (fieldObject is String) {
                                val arrayField = TextUtils.split(fieldObject, ",")
                                field[returnObj] = arrayField
                            }
                        } else if (fieldType.isEnum) {
                            if (fieldType.isInstance(fieldObject)) {
                                field[returnObj] = fieldObject
                            } else if (fieldObject is String) {
                                field[returnObj] = fieldType.enumConstants
                                    .firstOrNull { (it as Enum<*>).name == fieldObject }
                                    ?: throw IllegalArgumentException("No enum constant $fieldObject")
                            }
                        } else if (fieldType == Boolean::class.java) {
                            if (fieldObject is Boolean) {
                                field[returnObj] = fieldObject
                            } else if (fieldObject is String) {
                                // String.toBoolean is true only for true in any letter case, so
                                // any other text sets false.
                                field[returnObj] = fieldObject.toBoolean()
                            }
                        } else {
                            // A present key with a null value sets a reference field to null. For
                            // a primitive field, Field.set rejects it with
                            // IllegalArgumentException, which is logged.
                            field[returnObj] = fieldObject
                        }
                    }
                } catch (e: IllegalAccessException) {
                    Logger.e("[Android] fromMap()\ne: " + e.message)
                } catch (e: IllegalArgumentException) {
                    Logger.e("[Android] fromMap()\ne: " + e.message)
                } catch (e: ClassCastException) {
                    Logger.e("[Android] fromMap()\ne: " + e.message)
                }
            }
        } catch (e: IllegalAccessException) {
            Logger.e("[Android] fromMap()\ne: " + e.message)
        } catch (e: InstantiationException) {
            Logger.e("[Android] fromMap()\ne: " + e.message)
        }
        return returnObj
    }

    /**
     * 모바일 기기에서 정의된 권한이 승인된 것인지 판별한다.
     *
     * @param permission 파악하고자 하는 권한 스트링
     * @return 승인 여부
     */
    fun isGrantedPermission(permission: String): Boolean {
        return Platform.isGrantedPermission(permission)
    }

    /**
     * HIVE의 Activity를 종료한다
     */
    fun finish() {
        // The order matters. Lifecycle state is reset first, then every activity sharing the
        // affinity of the most recent activity is finished, and then the process exits with status
        // 0, so nothing after this call runs.
        HiveLifecycle.onReset()
        ActivityCompat.finishAffinity(HiveActivity.recentActivity)
        exitProcess(0)
    }

    // objList는 하나의 인자로 그대로 전달된다
    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any>?): Any? {
        // cls.methods lists public methods, inherited ones included, and the first one with a
        // matching name is used whatever its parameters. The null receiver means the method must
        // be static. Void methods give null, others give their result, and no match or any
        // exception gives an empty string.
        try {
            val cls = Class.forName(className)
            val methods = cls.methods
            for (i in methods.indices) {
                if (methods[i].name == methodName) {
                    if (methods[i].returnType.name == "void") {
                        methods[i].invoke(null, objList)
                        return null
                    } else {
                        return methods[i].invoke(null, objList)
                    }
                }
            }
            Logger.e("[Android] invokeStaticMethod()\nno method $methodName")
        } catch (e: Exception) {
            Logger.e("[Android] invokeStaticMethod()\ne: " + e.message)
        }
        return ""
    }

    @get:Deprecated("")
    val macAddress: String?
        get() = Platform.getMacAddress()

    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs inline and finishes before this returns. From any
        // other thread it is queued and this returns at once.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * Main-looper handler that executeAsync uses for its timeout checks.
     */
    private val mUiThreadHandler = Handler(Looper.getMainLooper())

    fun getStatusBarHeight(context: Context): Int {
        // Extra-large screens report 0. Otherwise the platform dimen status_bar_height is looked
        // up by name, and 0 is returned when no such resource is found.
        val size = context.resources.configuration.screenLayout and ResConfiguration.SCREENLAYOUT_SIZE_MASK
        if (size != ResConfiguration.SCREENLAYOUT_SIZE_XLARGE) {
            val resourceId =
                context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                return context.resources.getDimensionPixelSize(resourceId)
            }
        }
        return 0
    }

    @SuppressLint("NewApi")
    fun getDisplaySize(activity: Activity): Point {
        val size = Point()
        // getSize gives the area available to the app, while getRealDisplaySize below uses
        // getRealSize, which includes system decoration areas. Both return a new Point.
        activity.windowManager.defaultDisplay.getSize(size)
        return Point(size.x, size.y)
    }

    fun getRealDisplaySize(activity: Activity): Point {
        val size = Point()
        activity.windowManager.defaultDisplay.getRealSize(size)
        return Point(size.x, size.y)
    }

    /**
     * Walks every permission the app requests, finds its permission group, and returns true if any
     * group is in the listed runtime groups. A failed lookup for one permission is logged and the
     * loop goes on. A failure getting the package info, including a null requestedPermissions when
     * nothing is requested, is logged and gives false.
     */
    fun hasDangerousPermissions(context: Context): Boolean {
        var hasDangerous = false
        try {
            val permissions = context.applicationContext.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            for (permission in permissions) {
                try {
                    val permissionInfo = context.packageManager.getPermissionInfo(permission, 0)
                    if (permissionInfo != null) {
                        // A permission with no group is never counted.
                        val permissionGroup = permissionInfo.group
                        if (permissionGroup != null) {
                            val permissionGroupInfo = context.packageManager
                                .getPermissionGroupInfo(permissionGroup, 0)
                            if (permissionGroupInfo != null) {
                                if (listOf(
                                        "android.permission-group.PHONE", // 전화
                                        "android.permission-group.STORAGE", // 저장공간
                                        "android.permission-group.CONTACTS", // 연락처
                                        "android.permission-group.MICROPHONE", // 마이크
                                        "android.permission-group.LOCATION", // 위치
                                        "android.permission-group.CAMERA", // 카메라
                                        "android.permission-group.CALENDAR", // 일정
                                        "android.permission-group.SMS", // 문자메시지
                                        "android.permission-group.SENSORS"
                                    ) // 센서
                                        .contains(permissionGroupInfo.name)
                                ) {
                                    hasDangerous = true
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.w("[Android] hasDangerousPermissions()\ne: " + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.w("[Android] hasDangerousPermissions()\ne: " + e.message)
        }
        return hasDangerous
    }

    fun isRooting(): Boolean {
        val su = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/system/app/Superuser.apk",
            "/data/data/com.noshufou.android.su",
            "/sbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
        )
        // The or keeps the flag true once any listed path exists. If none exists, this tries to
        // start su directly, counts a successful start as rooted, and destroys that process at
        // once. A failure to start it counts as not rooted.
        var isRooting = false
        for (i in su.indices) {
            isRooting = isRooting or File(su[i]).exists()
        }
        if (!isRooting) {
            try {
                Runtime.getRuntime().exec("su").destroy()
                isRooting = true
            } catch (e: Exception) {
            }
        }
        return isRooting
    }

    fun isGPGEmulator(): Boolean {
        // Before HiveActivity is initialized, this reports false without touching recentActivity.
        // Otherwise it answers from the package manager feature flag of the most recent activity.
        if (HiveActivity.isActivityInitialized) {
            val packageManager = HiveActivity.recentActivity.packageManager
            return packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        }
        return false
    }

    fun isEmulator(): String {
        // Returns the detector's emulator name, or an empty string when nothing is detected or
        // detection throws. Either outcome is cached, so later calls skip detection.
        if (cachedEmulatorResult != null) {
            return cachedEmulatorResult as String
        }

        try {

            val emulatorDetector =
                EmulatorDetector(HiveActivity.recentActivity)
            val emulatorInfo = emulatorDetector.checkEmulator() ?: run {
                cachedEmulatorResult = ""
                return ""
            }
            cachedEmulatorResult = emulatorInfo.emulatorName
            return emulatorInfo.emulatorName
        } catch (e: Exception) {
            cachedEmulatorResult = ""
            Logger.w(e.toString())
            return ""
        }
    }

    /**
     * Reverses serialize. It parses the hexadecimal text as a BigInteger, turns it back into bytes
     * and reads one Java-serialized object. Malformed hex or stream data is logged and gives null.
     */
    fun deserialize(hexString: String): Any? {
        try {
            val bi = BigInteger(hexString, 16)
            val inputBuffer = ByteArrayInputStream(bi.toByteArray())
            return ObjectInputStream(inputBuffer).readObject()
        } catch (e: Exception) {
            Logger.w("[Android] deserialize()\ne: " + e.message)
            return null
        }
    }


    /**
     * Writes obj with Java serialization, reads the bytes as one signed BigInteger and renders it
     * in base 16, and deserialize parses that text back. Any failure, such as a non-serializable
     * object, is logged and gives null.
     */
    fun serialize(obj: Any): String? {
        try {
            val bo = ByteArrayOutputStream()
            val out = ObjectOutputStream(bo)
            out.writeObject(obj)
            val bi = BigInteger(bo.toByteArray())
            return bi.toString(16)
        } catch (e: Exception) {
            Logger.w("[Android] serialize()\ne: " + e.message)
            return null
        }
    }

    /**
     * Returns defaultValue for a null object, a missing key, or a value whose text is {}, meaning
     * an empty JSON object. Any other value comes back as its string form.
     */
    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {
        if (jsonObject == null) {
            return defaultValue
        }
        val value = jsonObject.optString(key, defaultValue) ?: ""
        return if ("{}" == value) {
            defaultValue
        } else {
            value
        }
    }

    // maxTimeout의 95% 시점까지 끝나지 않은 작업은 취소하고 onTimeout을 실행한다
    fun <T> executeAsync(callable: Callable<T>, maxTimeout: Long, onTimeout: Runnable?): Future<T>? {
        val futureObj: Future<T>
        // Example: a maxTimeout of 1000 gives a waitTime of 950 ms. If submit fails, for example
        // when the task is rejected, this returns null and schedules no check.
        val waitTime = (maxTimeout * 0.95).toLong()
        futureObj = try {
            executorService.submit(callable)
        } catch (ex: Exception) {
            return null
        }
        // The check runs on the main thread. If the task is still running, cancel(true) interrupts
        // its worker and onTimeout then runs on the main thread. A task that finished in time
        // makes the check do nothing. The Future is returned at once, so callers can also wait on
        // it or cancel it themselves.
        mUiThreadHandler.postDelayed(Runnable {
            if (futureObj.isDone || futureObj.isCancelled) {
            } else {
                futureObj.cancel(true)
                if (onTimeout != null) {
                    onTimeout.run()
                }
            }
        }, waitTime)
        return futureObj
    }

}
