/*
 * Registers a newly built Google base module with the module manager during androidx.startup, only
 * after the core and base initializers listed as dependencies have run.
 */
package com.galvivo.service

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlebase.HiveModuleGoogleBase

class GoogleBaseInitializer : Initializer<GoogleBaseInitializer> {

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
        )

    override fun create(context: Context): GoogleBaseInitializer {
        HiveModuleManager.discover(
            HiveModuleGoogleBase().apply {
                // The provider is installed on the module before it is handed to discovery.
                installProvider(context)
            }
        )
        // The initializer returns itself as its startup result.
        return this
    }
}
