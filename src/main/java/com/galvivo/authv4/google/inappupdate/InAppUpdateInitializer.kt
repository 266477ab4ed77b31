/*
 * Registers the in-app update module with HiveModuleManager at app startup, after the core and
 * base initializers it lists as dependencies have run.
 */
package com.galvivo.authv4.google.inappupdate

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

internal class InAppUpdateInitializer : Initializer<InAppUpdateInitializer> {
    override fun create(context: Context): InAppUpdateInitializer {
        // Discovery happens once, when androidx.startup calls create for this component.
        HiveModuleManager.discover(HiveModuleInAppUpdate())

        return this
    }

    /**
     * androidx.startup runs these initializers first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }
}
