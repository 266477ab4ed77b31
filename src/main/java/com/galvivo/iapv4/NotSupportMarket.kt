/*
 * Stands in for a market that cannot be used: every override logs a warning and immediately calls
 * its listener with a ResultAPI of -2 and code IAPV4NotSupportedMarket, plus empty payloads such
 * as a zero balance or null product and market data. Nothing is stored and nothing waits on a
 * store connection, so each callback runs synchronously on the calling thread before the method
 * returns. As an object, one shared instance serves all callers.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

object NotSupportMarket : BaseMarketAPI() {

    /**
     * Reports a balance of 0 alongside the failure, so callers must check the result code before
     * trusting the amount.
     */
    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0
        )
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0
        )
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        listener.onIAPV4MarketInfo(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null
        )
    }

    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        listener.onIAPV4Purchase(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null
        )
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        listener.onIAPV4Restore(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null
        )
    }

    /**
     * Answers through the balance listener, exactly like getBalanceInfo, with the same 0 balance.
     */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0
        )
    }

    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPV4MarketInfo(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null
        )
    }

    /**
     * Echoes the given marketPid back, so the caller can match the failure to the transaction it
     * tried to finish.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionFinish")
        listener.onIAPV4TransactionFinish(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), marketPid
        )
    }

    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionMultiFinish")
        val resultList = ArrayList<ResultAPI>()
        // One failure result per pid keeps the two lists aligned by index: 3 pids give 3 results.
        // An empty pid list still yields one result, so the listener never gets an empty result
        // list.
        if (marketPidList.isNotEmpty()) {
            marketPidList.forEach { _ ->
                resultList.add(
                    ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")
                )
            }
        } else {
            resultList.add(
                ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")
            )
        }
        // When the input was empty, the lists differ in size: one result against zero pids.
        listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
    }
}
