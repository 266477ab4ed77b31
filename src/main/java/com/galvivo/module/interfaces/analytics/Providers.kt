package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderAdjust : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Adjust
}

interface ProviderAirbridge : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Airbridge
}

interface ProviderAppsFlyer : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_AppsFlyer
}

interface ProviderFirebase : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Firebase
}

interface ProviderSingular : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Singular
}
