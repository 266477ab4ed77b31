package com.galvivo.base

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.datastore.HiveModuleDataStore
import com.galvivo.module.HiveModuleManager
import com.galvivo.standalone.HiveLifecycle

/**
 * The base setup every module initializer depends on: the SDK's stored values are loaded and
 * HiveLifecycle starts following the network from app start.
 */
class HiveInitializer : Initializer<HiveInitializer> {

    override fun create(context: Context): HiveInitializer {
        // Loads the stored values from their file.
        Property.INSTANCE
        HiveModuleManager.discover(HiveModuleDataStore())
        HiveModuleManager.discover(com.galvivo.analytics.consentmode.ConsentMode)
        HiveModuleManager.discover(com.galvivo.promotion.PromotionImpl)
        Logger.coreLog("HiveInitializer created. network available: ${HiveLifecycle.networkAvailable}")
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
