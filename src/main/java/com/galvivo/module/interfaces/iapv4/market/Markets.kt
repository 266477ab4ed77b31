/*
 * Eleven marker interfaces, one per IapV4 store, each differing only in the registry name it
 * returns. Code that needs a store looks its name up in HiveModuleManager.
 */
package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface MarketAmazon : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Amazon
}

interface MarketFacebookCloudGame : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Facebook_CloudGame
}

interface MarketHiveStore : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_HiveStore
}

interface MarketHuawei : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Huawei
}

interface MarketLebi : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Lebi
}

interface MarketOneStore : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_OneStore
}

/**
 * This has a name separate from MarketOneStore, so both can be registered at the same time without
 * one replacing the other.
 */
interface MarketOneStoreV4 : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_OneStoreV4
}

interface MarketOppo : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Oppo
}

interface MarketSamsung : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Samsung
}

interface MarketVivo : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Vivo
}

interface MarketXiaomi : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Xiaomi
}
