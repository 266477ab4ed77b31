/*
 * Registers this module with HiveModuleManager when AndroidX App Startup runs it, after
 * HiveCoreInitializer and HiveInitializer. It also reports this module's version entries as a map
 * and hands SDK v1 property migration to the ModuleC2SAdapter singleton.
 */
package com.daldavel.module

import android.content.Context
import androidx.startup.Initializer
import com.daldavel.module.adapter.ModuleC2SAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.plugin.C2s

class C2SInitializer : Initializer<C2SInitializer?>, C2s  {
    /**
     * App Startup runs these initializers before create below.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }

    /**
     * Builds a new map on each call, keyed by ModuleCheckName constants.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map: MutableMap<String, String> = hashMapOf()
        map[ModuleCheckName.hive_Plugin_C2s] = "24.4.0"

        // The Gson entry is optional; a failure here is ignored
        try {
            map[ModuleCheckName.google_Gson] = "2.10.1"
        }catch (t : Throwable) {
        }

        return map
    }

    override fun migrateSdkv1PropData() = ModuleC2SAdapter.getInstance().migrateSdkv1PropData()

    /**
     * The instance returned is the one App Startup stores as this initializer's result.
     */
    override fun create(context: Context): C2SInitializer {
        HiveModuleManager.discover(this)
        return this
    }
}
