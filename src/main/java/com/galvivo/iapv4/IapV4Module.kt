package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

/** A market module: it hands out the market's implementation of the market API. */
interface IapV4Module : HiveModule {
    fun getMarketModuleInstance(): BaseMarketAPI?

    companion object {
        /** The market API of a registered market module, or NotSupportMarket when there is none. */
        internal fun getMarketAPI(type: IAPV4Type): BaseMarketAPI {
            val name = when (type) {
                IAPV4Type.GOOGLE -> HiveModuleName.IapV4_Market_Google
                IAPV4Type.LEBI -> HiveModuleName.IapV4_Market_Lebi
                IAPV4Type.ONESTORE -> HiveModuleName.IapV4_Market_OneStore
                IAPV4Type.NOT_SELECTED -> null
            }
            val module = name?.let { HiveModuleManager.getHiveModule(it) } as? IapV4Module
            return module?.getMarketModuleInstance() ?: NotSupportMarket
        }
    }
}
