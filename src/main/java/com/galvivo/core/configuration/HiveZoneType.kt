package com.galvivo.core.configuration

enum class HiveZoneType(val value: String) {
    REAL("real"),
    SANDBOX("sandbox"),
    TEST("test"),
    DEV("dev");

    companion object {
        /** Exact match on the value; anything else is REAL. */
        fun getEnum(value: String): HiveZoneType = entries.firstOrNull { it.value == value } ?: REAL
    }
}
