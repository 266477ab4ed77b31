package com.galvivo.iapv4

import com.galvivo.IAPV4

/**
 * The operations of one market. A market module hands its implementation out through
 * IapV4Module.getMarketModuleInstance; NotSupportMarket answers for a market that is missing.
 */
abstract class BaseMarketAPI {
    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    abstract fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener)

    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)

    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    abstract fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener)

    abstract fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener)

    abstract fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener)

    abstract fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener)
}
