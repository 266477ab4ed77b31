/*
 * Registers the Google Play market module at app startup through androidx.startup. create hands
 * this instance to HiveModuleManager.discover, and getMarketModuleInstance then exposes the
 * PlayStore object as the market API. Version reports combine a fixed module string with the
 * "version" property read from a billing.properties resource on the classpath. dependencies makes
 * the startup library run the core, base and IAP initializers before this one.
 */
package com.galvivo.iapv4.market.google

import android.content.Context
import com.galvivo.HiveActivity
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import androidx.startup.Initializer
import java.util.Properties

class PlayStoreInitializer : Initializer<PlayStoreInitializer>, MarketGoogle, IapV4Module {
    override fun create(context: Context): PlayStoreInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun getMarketModuleInstance(): BaseMarketAPI = PlayStore

    /**
     * On any failure, including a missing resource that makes the load fail, the method returns
     * "imported" instead of throwing.
     */
    override fun getGoogleBillingVersion(context: Context): String {
        return try {
            val prop = Properties()
            context.classLoader.getResourceAsStream("billing.properties").use { prop.load(it) }
            prop.getProperty("version")
        } catch (e: Throwable) {
            "imported"
        }
    }

    /**
     * If billing.properties cannot be read, the map still holds the module version and simply
     * lacks the billing client entry.
     */
    override fun getVersionInfo(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.hive_Iapv4_Google, "24.4.0")
            try {
                val prop = Properties()
                // Uses the class loader of the most recent activity rather than a passed-in
                // context.
                HiveActivity.recentActivity.classLoader.getResourceAsStream("billing.properties").use {
                    prop.load(it)
                }
                put(ModuleCheckName.billing_Client, prop.getProperty("version"))
            } catch (e: Throwable) {
                // ignore
            }
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java,
        IapV4Initializer::class.java
    )
}
