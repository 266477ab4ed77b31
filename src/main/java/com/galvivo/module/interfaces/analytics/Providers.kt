/*
 * Analytics provider modules that share one accessor for their adapter. Each interface returns its
 * own registry name, so several providers can be registered side by side in HiveModuleManager.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/** An analytics provider module: it hands out the adapter that the provider fan-out reaches. */
interface AnalyticsProvider : HiveModule {
    /**
     * This can be null, so every caller has to handle a provider module that has no adapter to
     * offer.
     */
    val providerModuleInstance: AnalyticsProviderAdapter?
}

interface ProviderAdjust : AnalyticsProvider {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Adjust
}

interface ProviderAirbridge : AnalyticsProvider {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Airbridge
}

interface ProviderAppsFlyer : AnalyticsProvider {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_AppsFlyer
}

interface ProviderFirebase : AnalyticsProvider {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Firebase
}

interface ProviderSingular : AnalyticsProvider {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Singular
}
