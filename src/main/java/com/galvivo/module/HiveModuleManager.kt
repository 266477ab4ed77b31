package com.galvivo.module

import java.util.concurrent.ConcurrentHashMap

object HiveModuleManager {
    private val modules = ConcurrentHashMap<String, HiveModule>()

    internal val hiveModules: Collection<HiveModule>
        get() = modules.values

    /**
     * Registers the module under the name of its module interface. A later module with the same
     * name replaces the earlier one.
     */
    fun discover(module: HiveModule) {
        modules[module.getHiveModuleName()] = module
    }

    fun getHiveModule(name: String): HiveModule? = modules[name]
}
