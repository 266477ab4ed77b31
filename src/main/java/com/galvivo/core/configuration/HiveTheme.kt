package com.galvivo.core.configuration

import java.util.Locale

enum class HiveTheme(val value: String) {
    HiveLight("hiveLight"),
    HiveDark("hiveDark");

    /** The value in lower case, independent of the device locale. */
    val lowerCaseValue: String
        get() = value.lowercase(Locale.US)

    companion object {
        /** Exact match on the value; anything else is HiveLight. */
        fun getEnum(value: String): HiveTheme = entries.firstOrNull { it.value == value } ?: HiveLight
    }
}
