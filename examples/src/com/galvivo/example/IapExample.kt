package com.galvivo.example

import android.app.Activity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

/** The game's calls of this area's public entry points, each printed with its result. */
object IapExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        // the Google Play market module the SDK registered hands out its market API
        val market = (HiveModuleManager.getHiveModule(HiveModuleName.IapV4_Market_Google) as IapV4Module).getMarketModuleInstance()!!
        market.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                show("marketConnect", "$result, $iapV4TypeList")
                market.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
                    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
                        show("getProductInfo", "$result, ${iapV4ProductList?.map { "${it.marketPid} ${it.displayPrice}" }}")
                        // the billing stand-in answers as the Play Store does for a player who does not pay
                        market.purchase("gem_100", "example-payload", 1, object : IAPV4.IAPV4PurchaseListener {
                            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = show("purchase(gem_100)", "$result, $iapV4Receipt")
                        })
                    }
                })
            }
        })
    }
}
