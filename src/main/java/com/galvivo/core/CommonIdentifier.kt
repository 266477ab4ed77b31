/*
 * Helpers for filling org.json objects with the SDK's common identifier fields under HiveKeys
 * names. Every write goes through putCheck, which turns a Kotlin null into JSONObject.NULL and
 * stores NULL if put throws. putCI fills each common field from Platform, Configuration and
 * Product, but only where the object has no usable value yet. The two-argument put decides per key
 * whether a null value is written as NULL or left out.
 */
package com.galvivo.core

import org.json.JSONObject

/**
 * A Kotlin null becomes JSONObject.NULL, so the key is kept with a JSON null. A plain put(name,
 * null) would remove the key instead.
 */
internal fun Any?.checkJsonNull() = if(this == null) JSONObject.NULL else this

/**
 * Reserves the key with an explicit JSON null, so it is written out even when no value is known.
 */
internal fun JSONObject.put(key: HiveKeys) = run {
    putCheck(key.value, JSONObject.NULL)
}

/**
 * isNull is true both when the key is absent and when it holds JSONObject.NULL. Values the caller
 * set earlier are kept, and only missing or null fields are filled. Returns the same object so
 * calls can be chained.
 */
internal fun JSONObject.putCI() = run {

    if(isNull(HiveKeys.KEY_language.value)) {
        putCheck(HiveKeys.KEY_language.value, Platform.language)
    }
    if(isNull(HiveKeys.KEY_game_language.value)) {
        putCheck(HiveKeys.KEY_game_language.value, Configuration.gameLanguage)
    }
    if(isNull(HiveKeys.KEY_device_country.value)) {
        putCheck(HiveKeys.KEY_device_country.value, Platform.country)
    }
    if(isNull(HiveKeys.KEY_hive_country.value)) {
        putCheck(HiveKeys.KEY_hive_country.value, Configuration.hiveCountry)
    }
    if(isNull(HiveKeys.KEY_server_id.value)) {
        putCheck(HiveKeys.KEY_server_id.value, Configuration.serverId)
    }
    if(isNull(HiveKeys.KEY_sdk_version.value)) {
        putCheck(HiveKeys.KEY_sdk_version.value, Configuration.sdkVersion)
    }
    if(isNull(HiveKeys.KEY_track.value)) {
        putCheck(HiveKeys.KEY_track.value, Configuration.trackVersion)
    }
    if(isNull(HiveKeys.KEY_interface_version.value)) {
        putCheck(HiveKeys.KEY_interface_version.value, Configuration.interfaceVersion)
    }
    if(isNull(HiveKeys.KEY_build_time.value)) {
        putCheck(HiveKeys.KEY_build_time.value, Configuration.sdkBuildTime)
    }
    if(isNull(HiveKeys.KEY_timezone.value)) {
        putCheck(HiveKeys.KEY_timezone.value, Configuration.timezone)
    }
    if(isNull(HiveKeys.KEY_analytics_id.value)) {
        putCheck(HiveKeys.KEY_analytics_id.value, Configuration.analyticsId)
    }
    if(isNull(HiveKeys.KEY_app_version.value)) {
        putCheck(HiveKeys.KEY_app_version.value, Product.buildVersion)
    }
    if(isNull(HiveKeys.KEY_app_version_display.value)) {
        putCheck(HiveKeys.KEY_app_version_display.value, Product.buildVersion)
    }
    // Unlike the other fields, this one is added only when the flag is true. When the flag is
    // false the key stays absent rather than being stored as false.
    if(isNull(HiveKeys.KEY_age_gate_u13.value) && Configuration.ageGateU13) {
        putCheck(HiveKeys.KEY_age_gate_u13.value, true)
    }
    if(isNull(HiveKeys.KEY_is_url_encode.value)) {
        putCheck(HiveKeys.KEY_is_url_encode.value, Configuration.isUrlEncode)
    }
    this
}

/**
 * JSONObject.put throws, for example for a NaN or infinite Double. The failure is logged and the
 * key gets JSON null, so one bad field does not stop the caller from building the rest.
 */
internal fun JSONObject.putCheck(name: String, value: Any?) = try {
    put(name, value.checkJsonNull())
} catch (e : Exception) {
    Logger.coreLog("key: $name Exception - $e", Logger.LogType.Warning)
    put(name, JSONObject.NULL)
}

/**
 * For the listed identifier keys, a null value leaves the object untouched, so a value already
 * there survives. For example, put(KEY_mcc, null) keeps an earlier mcc. Any other key receives
 * JSONObject.NULL for a null value.
 */
internal fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject {
    return when(key) {
        HiveKeys.KEY_language, HiveKeys.KEY_game_language, HiveKeys.KEY_device_country, HiveKeys.KEY_hive_country,
        HiveKeys.KEY_server_id, HiveKeys.KEY_sdk_version, HiveKeys.KEY_timezone, HiveKeys.KEY_analytics_id, HiveKeys.KEY_app_version,
        HiveKeys.KEY_app_version_display, HiveKeys.KEY_is_url_encode, HiveKeys.KEY_mac, HiveKeys.KEY_mcc, HiveKeys.KEY_mnc,
        HiveKeys.KEY_mq_mac,HiveKeys.KEY_mq_mcc,HiveKeys.KEY_mq_mnc, HiveKeys.KEY_mq_imei, HiveKeys.KEY_oq_mac, HiveKeys.KEY_oq_mcc,
        HiveKeys.KEY_oq_mnc -> {
            val targetValue = value.checkJsonNull()
            if (JSONObject.NULL != targetValue) {
                putCheck(key.value, targetValue)
            } else {
                this
            }
        }
        else -> {
            putCheck(key.value, value)
        }
    }
}
