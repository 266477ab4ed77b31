package com.galvivo.core.configuration

enum class HiveOrientation(val value: String) {
    ALL("all"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    UNDEFINED("undefined");

    companion object {
        /** Exact match on the value; anything else, blank included, is UNDEFINED. */
        fun getEnum(value: String?): HiveOrientation = entries.firstOrNull { it.value == value } ?: UNDEFINED
    }
}
