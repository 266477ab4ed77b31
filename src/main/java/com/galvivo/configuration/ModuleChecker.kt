package com.galvivo.configuration

import com.galvivo.module.HiveModuleManager
import org.json.JSONObject

object ModuleChecker {
    /**
     * The version entries of every registered module, as JSON text.
     */
    val logHiveModuleVersionInfo: String
        get() = JSONObject().also { includeJsonDataHiveModuleVersionInfo(it) }.toString()

    /**
     * Adds the version entries of every registered module to json. A module whose version lookup
     * fails adds nothing.
     */
    fun includeJsonDataHiveModuleVersionInfo(json: JSONObject) {
        HiveModuleManager.hiveModules.forEach { module ->
            runCatching { module.getVersionInfo() }.getOrNull()?.forEach { (key, value) -> json.put(key, value) }
        }
    }
}
