/*
 * Links the IAP server's Google market entry to Play billing through a PlayStoreHelper and two
 * caches. marketConnect must succeed first: it stores the Google entry and selectedMarket_2, and
 * getProductInfo needs that entry's pid list. getProductInfo fills marketProducts with Play's
 * details and products with the server's list, which purchase, verify and finish read. A purchase
 * runs a pre-purchase request, Play's billing flow, then purchase and post-purchase requests.
 * Restore runs the same verify on purchases Play still holds. One helper lives per recent
 * activity, and the lifecycle listener pauses, resumes and drops it with that activity.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.IapV4Network
import com.galvivo.iapv4.IapV4Network.REQUEST_NETWORK_API
import com.galvivo.iapv4.NotSupportMarket
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Google Play market: the IAP server's market and product lists with Play's prices, purchases
 * through Play's billing flow checked by the IAP server (pre-purchase, purchase, post-purchase),
 * restore of the purchases Play still holds, and consume or acknowledge to finish them. Listeners
 * are called on the main thread. Google Play keeps no balance, so getBalanceInfo and showCharge
 * answer as NotSupportMarket.
 */
object PlayStore : BaseMarketAPI() {
    /**
     * Sent as the pid type on the market and product requests.
     */
    private val pidType = IAPV4Type.GOOGLE.value
    /**
     * The Main dispatcher keeps listener calls and state changes on the main thread. SupervisorJob
     * stops one failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * helper and helperActivity change together: helper() sets both, and onDestroy clears both.
     */
    private var helper: PlayStoreHelper? = null
    private var helperActivity: Activity? = null
    private var market: IapV4Impl.IAPV4Market? = null
    /**
     * Play's product details by product id, filled by queryMarketProducts. purchase reads them
     * before asking Play again, and finish reads their type to choose acknowledge or consume.
     */
    private val marketProducts = ConcurrentHashMap<String, PlayStoreProduct>()
    /**
     * The server's products by market pid, filled by getProductInfo; verify puts a null product in
     * the receipt for a pid not listed here.
     */
    private val products = ConcurrentHashMap<String, IAPV4Product>()

    private val lifecycle = object : OnActivityLifecycle() {
        // Only events of the activity the helper was built on reach the helper.
        override fun onPause(activity: Activity) { if (activity === helperActivity) helper?.onPause() }
        override fun onResume(activity: Activity) { if (activity === helperActivity) helper?.onResume() }
        override fun onDestroy(activity: Activity) {
            if (activity !== helperActivity) return
            // Once the helper is dropped with its activity, the next helper() call builds a new
            // one on whatever activity is then recent.
            helper?.onDestroy()
            helper = null
            helperActivity = null
        }
    }

    /** The helper of the recent activity; a new one when the game's activity changed. */
    private fun helper(): PlayStoreHelper {
        val activity = HiveActivity.recentActivity
        // The current helper is reused while the recent activity is the same object. Otherwise the
        // old one is destroyed before a new one is built, so at most one helper is live.
        helper?.takeIf { activity === helperActivity }?.let { return it }
        helper?.onDestroy()
        helperActivity = activity
        return PlayStoreHelper(activity) {
            // Purchases Play reports outside a purchase flow are only logged here; restore picks
            // them up later.
            LoggerImpl.i("[HiveIAP] PlayStore purchases updated outside a purchase; restore delivers them")
        }.also { helper = it }
    }

    /**
     * User cancel maps to -6, timeout, disconnection, unavailable service and network errors to
     * -5, and any other code to -8; the message keeps Play's code and debug text.
     */
    private fun billingFailure(billingResult: BillingResult): ResultAPI {
        val message = "[HiveIAP] PlayStore billing ${billingResult.responseCode}: ${billingResult.debugMessage}"
        return when (billingResult.responseCode) {
            BillingResponseCode.USER_CANCELED -> ResultAPI(-6, ResultAPI.Code.IAPV4ResponseError, message)
            BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.SERVICE_DISCONNECTED,
            BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.NETWORK_ERROR -> ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, message)
            else -> ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, message)
        }
    }

    /**
     * Asks the IAP server for its markets and connects Play's billing for the Google one; the
     * listener gets the markets' types.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")
        // Registered before a helper can be built, so the helper's activity events reach it.
        HiveActivity.registerHiveActivityLifecycleListeners(lifecycle)
        IapV4Network.market(pidType) { result, _, marketList, inAppSelectUrl ->
            IapV4Impl.marketSelectUrl = inAppSelectUrl
            // The old market and id are cleared on every answer, so a failed connect leaves
            // getProductInfo with no market.
            market = null
            IapV4Impl.selectedMarket_2 = 0
            // Only the first Google entry is used; the other markets are only reported by type.
            val google = marketList?.firstOrNull { it.iapType == IAPV4Type.GOOGLE }
            when {
                !result.isSuccess() -> listener.onIAPV4MarketInfo(result, null)
                google == null -> listener.onIAPV4MarketInfo(
                    ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] the market list has no Google Play market"), null)
                else -> scope.launch {
                    // market and selectedMarket_2 are set only after Play billing connects; a
                    // failed connection leaves both cleared.
                    if (helper().awaitStartConnection()) {
                        market = google
                        IapV4Impl.selectedMarket_2 = google.id
                        helper().showInAppMessages(2)
                        // The listener gets every market's type, e.g. [GOOGLE, ONESTORE] for a
                        // two-entry list, not only Google.
                        listener.onIAPV4MarketInfo(ResultAPI(), ArrayList(marketList.orEmpty().map { it.iapType }))
                    } else {
                        listener.onIAPV4MarketInfo(ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "[HiveIAP] Google Play billing is unavailable"), null)
                    }
                }
            }
        }
    }

    private suspend fun queryMarketProducts(productIds: ArrayList<String>): List<PlayStoreProduct> {
        // Consumable and subscription details are asked for separately, and a null answer counts
        // as none. Each product found is cached by product id, with later answers replacing
        // earlier ones.
        val details = (helper().awaitQueryConsumableProductDetails(productIds) ?: emptyList()) +
            (helper().awaitQuerySubsProductDetails(productIds) ?: emptyList())
        return details.map { PlayStoreProduct(it).also { product -> marketProducts[product.productId] = product } }
    }

    /**
     * Play's details of the market's products go to the IAP server as market_product_info; the
     * listener gets the server's product list.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getProductInfo")
        // Without a connected market, the listener gets -8 at once and no request is sent.
        val productIds = market?.marketPidList ?: return listener.onIAPV4ProductInfo(
            ResultAPI(-8, ResultAPI.Code.IAPV4EmptyMarketList, "[HiveIAP] no market: call marketConnect first"), null, 0)
        scope.launch {
            // Play's details go to the server as one array of each product's toJSONObject.
            val info = JSONArray().apply { queryMarketProducts(productIds).forEach { put(it.toJSONObject()) } }
            // The server's products replace earlier entries with the same market pid before the
            // listener sees the list.
            IapV4Network.product(pidType, JSONObject().put("market_product_info", info)) { result, _, productList ->
                productList?.forEach { products[it.marketPid] = it }
                listener.onIAPV4ProductInfo(result, productList, 0)
            }
        }
    }

    /**
     * Runs IapV4Network.purchase on the IO dispatcher and waits for its response. params is copied
     * through its string form, so later puts on the caller's object do not change a request
     * already made.
     */
    private suspend fun request(api: REQUEST_NETWORK_API, params: JSONObject, receipt: IAPV4Receipt? = null) =
        withContext(Dispatchers.IO) { IapV4Network.purchase(api, JSONObject(params.toString()), receipt).response }

    /** The IAP server checks a Play purchase and answers with the game's receipt. */
    private suspend fun verify(purchase: Purchase, iapPayload: String?, quantity: Int): Pair<ResultAPI, IAPV4Receipt?> {
        val marketPid = purchase.products.first()
        val params = JSONObject().put("market_pid", marketPid).put("iap_payload", iapPayload ?: JSONObject.NULL).put("quantity", quantity)
            .put("market_purchase", purchase.originalJson).put("market_signature", purchase.signature)
        val response = request(REQUEST_NETWORK_API.REQUEST_PURCHASE, params)
        // A rejected purchase check returns the server's failure without a receipt, and no
        // post-purchase request is sent.
        if (!response.isSuccess) return Pair(IapV4Network.toResultAPI(response), null)
        // The product comes from products, so it is null when getProductInfo has not listed this
        // pid.
        val receipt = IAPV4Receipt(IAPV4Type.GOOGLE, products[marketPid], iapPayload, quantity, response.contentJSONObject.optString("hiveiap_receipt"))
        // The post-purchase answer is not checked; once the purchase request succeeded, the result
        // is success.
        request(REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, params, receipt)
        return Pair(ResultAPI(), receipt)
    }

    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase $marketPid")
        scope.launch {
            // Cached Play details come first; otherwise Play is asked for this one id, which also
            // caches it.
            val details = (marketProducts[marketPid] ?: queryMarketProducts(arrayListOf(marketPid)).firstOrNull())?.productDetails
            if (details == null) {
                listener.onIAPV4Purchase(ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "[HiveIAP] Google Play does not sell $marketPid"), null)
                return@launch
            }
            val params = JSONObject().put("market_pid", marketPid).put("iap_payload", iapPayload ?: JSONObject.NULL).put("quantity", quantity)
            // The server must accept the pre-purchase before Play's billing flow opens.
            val prePurchase = request(REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, params)
            if (!prePurchase.isSuccess) {
                listener.onIAPV4Purchase(IapV4Network.toResultAPI(prePurchase), null)
                return@launch
            }
            // Suspends until the billing flow's callback. isActive keeps a cancelled or already
            // resumed continuation from being resumed.
            val (billingResult, purchase) = suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { cont ->
                helper().purchaseFlow(HiveActivity.recentActivity, details, null, null, HiveLifecycle.account.accountUuid) { result, purchase ->
                    if (cont.isActive) cont.resume(Pair(result, purchase))
                }
            }
            if (billingResult.responseCode != BillingResponseCode.OK || purchase == null) {
                // A failed or cancelled flow is still reported with a post-purchase request
                // carrying Play's response code. The listener then gets the mapped failure.
                request(REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, params.put("market_response_code", billingResult.responseCode))
                listener.onIAPV4Purchase(billingFailure(billingResult), null)
                return@launch
            }
            // Play's purchased quantity, not the requested one, goes to the server and into the
            // receipt.
            val (result, receipt) = verify(purchase, iapPayload, purchase.quantity)
            listener.onIAPV4Purchase(result, receipt)
        }
    }

    /** The consumables not yet consumed and the subscriptions not yet acknowledged, checked again. */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore restore")
        scope.launch {
            val owned = ArrayList<Purchase>()
            // In-app purchases are queried before subscriptions; a null list from either query
            // fails the whole restore at once.
            for (type in listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) {
                val (billingResult, purchases) = helper().queryPurchasesAsync(type)
                if (purchases == null) {
                    listener.onIAPV4Restore(billingFailure(billingResult), null)
                    return@launch
                }
                // Every owned in-app purchase is kept, but a subscription only while it is not
                // acknowledged.
                owned.addAll(purchases.filter { type == BillingClient.ProductType.INAPP || !it.isAcknowledged })
            }
            val receipts = ArrayList<IAPV4Receipt>()
            var failure: ResultAPI? = null
            // Purchases are verified one at a time; each failure overwrites the previous one, so
            // only the last failure is kept.
            owned.forEach { purchase ->
                val (result, receipt) = verify(purchase, null, purchase.quantity)
                if (receipt != null) receipts.add(receipt) else failure = result
            }
            // Any receipt makes the result success; the last failure reaches the listener only
            // when none verified. For example, 3 purchases with 1 verified give success and 1
            // receipt, and no purchases give success with an empty list.
            listener.onIAPV4Restore(failure?.takeIf { receipts.isEmpty() } ?: ResultAPI(), receipts)
        }
    }

    private suspend fun finish(marketPid: String): ResultAPI {
        // A product cached as SUBS is acknowledged; anything else, a pid missing from
        // marketProducts included, is consumed.
        val (billingResult, _) = if (marketProducts[marketPid]?.type == BillingClient.ProductType.SUBS) {
            helper().awaitAcknowledgePurchase(marketPid)
        } else {
            helper().awaitConsumePurchase(marketPid)
        }
        return if (billingResult.responseCode == BillingResponseCode.OK) ResultAPI() else billingFailure(billingResult)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.i("[HiveIAP] PlayStore transactionFinish $marketPid")
        // The coroutine suspends on Play's answer, and the listener gets the pid it was given back
        // with the result.
        scope.launch { listener.onIAPV4TransactionFinish(finish(marketPid), marketPid) }
    }

    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.i("[HiveIAP] PlayStore transactionMultiFinish $marketPidList")
        scope.launch {
            val results = ArrayList<ResultAPI>()
            // Pids are finished one after another, so results follow marketPidList's order with
            // one entry per pid.
            marketPidList.forEach { results.add(finish(it)) }
            listener.onIAPV4TransactionMultiFinish(results, marketPidList)
        }
    }

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) = NotSupportMarket.getBalanceInfo(listener)

    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) = NotSupportMarket.showCharge(listener)

    /**
     * Market selection is the shared page in IapV4Impl, the same for any market that calls it.
     */
    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) = IapV4Impl.showMarketSelection(listener)
}
