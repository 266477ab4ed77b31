package com.galvivo.module

/**
 * A module the SDK finds at run time. Each module interface names itself after its own JVM name,
 * as HiveModuleName lists it, and HiveModuleManager keeps the module under that name.
 */
interface HiveModule {
    fun getHiveModuleName(): String

    fun getVersionInfo(): Map<String, String> = emptyMap()
}
