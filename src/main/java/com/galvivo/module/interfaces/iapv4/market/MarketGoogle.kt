/*
 * IapV4 market module contract under IapV4_Market_Google; it returns a billing version string read
 * through the given context.
 */
package com.galvivo.module.interfaces.iapv4.market

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface MarketGoogle : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Google

    fun getGoogleBillingVersion(context: Context): String
}
