/*
 * Maps each analytics provider type to its module name and looks that module up in
 * HiveModuleManager, handing it back only when it implements AnalyticsProvider.
 */
package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.interfaces.analytics.AnalyticsProvider

/** Finds the registered provider module of each analytics provider type. */
object AnalyticsModule {
    /**
     * The when has no else branch, so adding an AnalyticsProviderType value fails to compile until
     * that value gets a module name. Any lookup result that is not an AnalyticsProvider, null
     * included, becomes null through as?.
     */
    fun getProvider(providerType: AnalyticsProviderType): AnalyticsProvider? = HiveModuleManager.getHiveModule(
        when (providerType) {
            AnalyticsProviderType.ADJUST -> HiveModuleName.Analytics_Provider_Adjust
            AnalyticsProviderType.APPSFLYER -> HiveModuleName.Analytics_Provider_AppsFlyer
            AnalyticsProviderType.SINGULAR -> HiveModuleName.Analytics_Provider_Singular
            AnalyticsProviderType.FIREBASE -> HiveModuleName.Analytics_Provider_Firebase
            AnalyticsProviderType.AIRBRIDGE -> HiveModuleName.Analytics_Provider_Airbridge
        }
    ) as? AnalyticsProvider
}
