/*
 * Wraps one Play Billing client for a single activity. It connects on demand, launches purchase
 * flows, queries product details and owned purchases, consumes and acknowledges purchases, and
 * shows in-app messages. Public operations first check that the client is ready and isConnected is
 * true; if not, they suspend in awaitStartConnection before calling the billing library. The
 * single billingClient is rebuilt lazily by getBillingClient, and its purchase-updated listener
 * sends results either to the pending purchaseListener set by purchaseFlow or, when none is
 * pending, to iapUpdatedListener. onPause and onResume track visibility so that a purchase whose
 * result never arrives can be failed after the activity resumes.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * activity is used to build the client, launch billing flows and show in-app messages.
 * iapUpdatedListener is called on the main dispatcher when purchases change outside a pending
 * flow, or when an in-app message reports a subscription status update.
 */
class PlayStoreHelper(private val activity: Activity, private val iapUpdatedListener: () -> Unit) {
    internal class PurchaseFlowListener(
        val productDetail: ProductDetails, val obfuscatedAccountId: String?, val outerListener: (BillingResult, Purchase?) -> Unit)

    private val mainDispatcher = Dispatchers.Main
    /**
     * Every CoroutineScope(ioDispatcher) created in this class shares this one SupervisorJob, so a
     * failing child coroutine does not cancel the others launched on it.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()

    /**
     * Null means no client exists yet. It is read and replaced from main-dispatcher coroutines, IO
     * coroutines and library callbacks.
     */
    private var billingClient: BillingClient? = null

    // Drops a closed or disconnected client and builds a new one when none is left.
    private fun getBillingClient(): BillingClient {
        // A null client also passes this test, and setting it to null again has no effect; only a
        // non-null client that is neither connected nor connecting is dropped here.
        if (billingClient?.connectionState != BillingClient.ConnectionState.CONNECTED
            && billingClient?.connectionState != BillingClient.ConnectionState.CONNECTING) {
            billingClient = null
        }
        return billingClient ?: run {
            // This listener receives every purchase update, including updates not started by
            // purchaseFlow, such as pending purchases that complete later.
            billingClient = BillingClient.newBuilder(activity).setListener { billingResult, purchases ->
                    CoroutineScope(ioDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        val responseCode = billingResult.responseCode
                        purchaseListener?.let {
                            withContext(mainDispatcher) {
                                if (responseCode == BillingResponseCode.OK && purchases != null) {
                                    for (purchase in purchases) {
                                        LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                        LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                        val productId = it.productDetail.productId
                                        // Example: the pending flow is for "gem_100" with account
                                        // id "a1", and an update arrives holding a purchase of
                                        // "gem_100" under "a1". The outer listener gets the result
                                        // and the pending flow is cleared. An unmatched update,
                                        // such as a renewal of another product, leaves the flow
                                        // pending.
                                        if (productId == purchase.products.first() && it.obfuscatedAccountId == purchase.accountIdentifiers?.obfuscatedAccountId) {
                                            it.outerListener(billingResult, purchases.first())
                                            purchaseListener = null
                                            // Leaving the withContext block after the first match
                                            // makes sure the outer listener fires only once and
                                            // iapUpdatedListener is skipped.
                                            return@withContext
                                        }
                                    }
                                    // No purchase matched, so the pending flow stays set. A later
                                    // update or the onResume timeout can still finish it, while
                                    // the app is told that purchases changed.
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchases \nbut now Purchasing!")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")
                                    iapUpdatedListener()
                                } else {
                                    // Any non-OK code, or OK with a null list, ends the pending
                                    // flow with no purchase. A user cancellation is one such case.
                                    it.outerListener(billingResult, null)
                                    purchaseListener = null
                                }
                            }
                        } ?: run {
                            // With no flow pending, the purchases are only logged.
                            // iapUpdatedListener is called below whatever the response code is.
                            if (responseCode == BillingResponseCode.OK && purchases != null) {
                                for (purchase in purchases) {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }
                            withContext(mainDispatcher) {
                                iapUpdatedListener()
                            }
                        }
                    }
            }.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
            // Returns the client just assigned inside this run block.
            billingClient!!
        }
    }

    /**
     * Suspends until the billing service reports a setup result: true on OK, false on failure,
     * disconnect or exception. Every failure path ends and drops the client, so the next
     * getBillingClient call builds a fresh one.
     */
    suspend fun awaitStartConnection(): Boolean = suspendCancellableCoroutine {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
        // The connection is started on the main dispatcher, even when the caller is running on the
        // IO dispatcher.
        CoroutineScope(mainDispatcher).launch {
            try {
                getBillingClient().startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
                        isConnected = false
                        billingClient?.endConnection()
                        billingClient = null
                        // A disconnect can arrive after setup already resumed the continuation.
                        // The isActive check keeps it from resuming a second time, while it still
                        // clears isConnected.
                        if (!it.isActive) return
                        it.resume(false)
                    }
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper setup Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            // The feature-support checks only feed this log line and do not change
                            // the result.
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper isSupported?\n" +
                                "    PRODUCT_DETAILS : ${getBillingClient().isFeatureSupported("fff").responseCode == BillingResponseCode.OK}\n" +
                                "    SUBSCRIPTIONS : ${getBillingClient().isFeatureSupported("subscriptions").responseCode == BillingResponseCode.OK}\n" +
                                "    SUBSCRIPTIONS_UPDATE : ${getBillingClient().isFeatureSupported("subscriptionsUpdate").responseCode == BillingResponseCode.OK}\n" +
                                "    PRICE_CHANGE_CONFIRMATION : ${getBillingClient().isFeatureSupported("priceChangeConfirmation").responseCode == BillingResponseCode.OK}\n" +
                                "    IN_APP_MESSAGING : ${getBillingClient().isFeatureSupported("bbb").responseCode == BillingResponseCode.OK}\n")
                            // Callers treat the client as usable only when isConnected is true and
                            // isReady is also true.
                            isConnected = true
                            if (!it.isActive) return
                            it.resume(true)
                        } else {
                            LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
                            isConnected = false
                            billingClient?.endConnection()
                            billingClient = null
                            if (!it.isActive) return
                            it.resume(false)
                        }
                    }
                })
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $t")
                isConnected = false
                billingClient?.endConnection()
                billingClient = null
                if (!it.isActive) return@launch
                it.resume(false)
            }
        }
    }

    fun onDestroy() {
        // Runs on the main dispatcher, the same one the connection was started on.
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * True between onPause and onResume. The onResume timeout reads it to skip failing a purchase
     * while the activity is paused again.
     */
    private var isPause = false
    private var isConnected = false
    fun onPause() {
        isPause = true
    }
    /**
     * A purchase UI shown over the activity pauses it. If a purchase is still pending 5000 ms
     * after the activity comes back, and it has not been paused again, the flow is failed with
     * ERROR and cleared.
     */
    fun onResume() {
        isPause = false
        purchaseListener?.let {
            // Reports a timeout failure if the purchase is still pending 5 seconds after resuming.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                // Both conditions are checked again when the delay fires. A result delivered in
                // the meantime has already cleared purchaseListener, so nothing is reported twice.
                if (!isPause) purchaseListener?.let {
                            val billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR)
                                .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout").build()
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                            it.outerListener(billingResult, null)
                            purchaseListener = null
                }
            }, 5000)
        }
    }

    /**
     * At most one pending purchase is tracked. It is set only after launchBillingFlow returns OK,
     * and a second successful purchaseFlow replaces the first one's listener.
     */
    private var purchaseListener: PurchaseFlowListener? = null
    /**
     * Results arrive through listener: launch errors are reported right away, and the purchase
     * outcome comes later through the purchase-updated listener or the onResume timeout. A
     * reconnect failure calls listener from the IO coroutine, not the main one.
     */
    fun purchaseFlow(
        activity: Activity, productDetails: ProductDetails, offerToken: String?, oldPurchase: Purchase?, obfuscatedAccountId: String?, listener: (BillingResult, Purchase?) -> Unit) {
        LoggerImpl.iL("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    offerToken: $offerToken\n    oldPurchase: $oldPurchase")
        LoggerImpl.iR("[HiveIAP] PlayStoreHelper purchaseFlow")
        CoroutineScope(ioDispatcher).launch {
            // The connection is attempted only when the client is not both ready and flagged as
            // connected. The purchase is abandoned with SERVICE_UNAVAILABLE when that attempt
            // fails.
            if (!(getBillingClient().isReady && isConnected) && !awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                val billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE)
                    .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed").build()
                listener(billingResult, null)
                return@launch
            }

            val billingFlowParams = BillingFlowParams.newBuilder()
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            productDetailsParams.setProductDetails(productDetails)
            if (productDetails.productType == BillingClient.ProductType.SUBS) {
                val offerTokenStr = when {
                    // When a subscription's offer token is null or blank, the first offer's token
                    // is used. If the product has no offers, an empty string is used.
                    offerToken.isNullOrBlank() -> productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                    else -> offerToken
                }
                productDetailsParams.setOfferToken(offerTokenStr)
                // Every subscription purchase is flagged as a personalized offer, whichever token
                // was chosen.
                billingFlowParams.setIsOfferPersonalized(true)
            }
            billingFlowParams.setProductDetailsParamsList(listOf(productDetailsParams.build()))
            // Passing oldPurchase turns the flow into a replacement of that subscription by its
            // token, using time proration.
            oldPurchase?.let {
                billingFlowParams.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it.purchaseToken)
                        .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                        .build()
                )
            }
            obfuscatedAccountId?.run {
                billingFlowParams.setObfuscatedAccountId(this)
            }

			// launchBillingFlow is called on the main dispatcher with the caller's activity, which
			// may differ from the one the client was built with.
			withContext(mainDispatcher) {
				try {
					val billingResult = getBillingClient().launchBillingFlow(activity, billingFlowParams.build())
					LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
					if (billingResult.responseCode == BillingResponseCode.OK) {
						// Only a successful launch registers the pending flow. The
						// purchase-updated listener later matches incoming purchases against it.
						purchaseListener = PurchaseFlowListener(productDetails, obfuscatedAccountId, listener)
					} else {
						listener(billingResult, null)
					}
				} catch (t: Throwable) {
					LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $t")
					// Exceptions thrown by the launch are reported as BILLING_UNAVAILABLE, and no
					// pending flow is registered.
					val billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
						.setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception").build()
					listener(billingResult, null)
				}
			}
        }
    }

    /**
     * Returns null when the connection fails or the query result is not OK; otherwise it returns
     * the library's list of details for the consumable ids.
     */
    suspend fun awaitQueryConsumableProductDetails(productList: ArrayList<String>) = queryProductDetailsAsync(productList, BillingClient.ProductType.INAPP)
    suspend fun awaitQuerySubsProductDetails(productList: ArrayList<String>) = queryProductDetailsAsync(productList, BillingClient.ProductType.SUBS)

    /**
     * Finds an owned one-time purchase by product id and consumes it by its token. It returns the
     * library result together with that purchase. A failed connection or query also makes
     * awaitFindPurchase return null, which is reported here as ITEM_NOT_OWNED.
     */
    suspend fun awaitConsumePurchase(productId: String) = suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { cont ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
        CoroutineScope(ioDispatcher).launch {
            val purchase = awaitFindPurchase(productId, BillingClient.ProductType.INAPP)
            purchase?.let {
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                getBillingClient().consumeAsync(consumeParams) { billingResult, _ ->
                    LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                    if (!cont.isActive) return@consumeAsync
                    cont.resume(Pair(billingResult, it))
                }
            } ?: run {
                val billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId").build()
                if (cont.isActive) cont.resume(Pair(billingResult, null))
            }
        }
    }

    /**
     * Works like awaitConsumePurchase, but searches subscriptions and acknowledges the purchase
     * instead of consuming it. When nothing is found, it reports ITEM_NOT_OWNED with a null
     * purchase.
     */
    suspend fun awaitAcknowledgePurchase(productId: String) = suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { cont ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")
        CoroutineScope(ioDispatcher).launch {
            awaitFindPurchase(productId, BillingClient.ProductType.SUBS)?.let {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
                getBillingClient().acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                    if (!cont.isActive) return@acknowledgePurchase
                    cont.resume(Pair(billingResult, it))
                }
            } ?: run {
                val billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId").build()
                if (cont.isActive) cont.resume(Pair(billingResult, null))
            }
        }
    }

    /**
     * Resolves to the first owned purchase of productType whose first product id equals productId.
     * It resolves to null when nothing matches, when reconnecting fails, or when the query throws.
     */
    private suspend fun awaitFindPurchase(productId: String, productType: String) = suspendCancellableCoroutine<Purchase?> { cont ->
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
        CoroutineScope(ioDispatcher).launch {
            if (!(getBillingClient().isReady && isConnected) && !awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                if (cont.isActive) cont.resume(null)
                return@launch
            }
            try {
                // A non-OK query gives a null list here, so the search is skipped and the result
                // is null.
                queryPurchasesAsync(productType).second?.run {
                    find { it.products[0] == productId }?.run {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchasesAsync: $productId")
                        if (cont.isActive) cont.resume(this)
                        // Leaving the coroutine after resuming with the match skips the null
                        // resume below.
                        return@launch
                    }
                }
                if (cont.isActive) cont.resume(null)
            } catch (t: Throwable) {
                LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchasesAsync exception: $t")
                if (cont.isActive) cont.resume(null)
            }
        }
   }

    /**
     * A null list means the connection or the query failed, and the BillingResult tells which. An
     * OK result passes the library's list through unchanged.
     */
    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")
        if (!(getBillingClient().isReady && isConnected) && !awaitStartConnection()) {
            LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
            val billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE)
                .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed").build()
            return Pair(billingResult, null)
        }
        return suspendCancellableCoroutine { cont ->
            getBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { billingResult, purchases ->
                LoggerImpl.d("HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    if (!cont.isActive) return@queryPurchasesAsync
                    cont.resume(Pair(billingResult, purchases))
                } else {
                    if (!cont.isActive) return@queryPurchasesAsync
                    cont.resume(Pair(billingResult, null))
                }
            }
        }
    }

    /**
     * Builds one Product entry per id, all with the same productType, and sends them as a single
     * query.
     */
    private suspend fun queryProductDetailsAsync(productList: ArrayList<String>, productType: String) : List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")
        if (!(getBillingClient().isReady && isConnected) && !awaitStartConnection()) {
            LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
            return null
        }
        return suspendCancellableCoroutine { cont ->
            val priceList = ArrayList<QueryProductDetailsParams.Product>()
            productList.forEach {
                priceList.add(QueryProductDetailsParams.Product.newBuilder().apply {
                    setProductId(it)
                    setProductType(productType)
                }.build())
            }
            val params = QueryProductDetailsParams.newBuilder().setProductList(priceList).build()
            val productDetailsResponseListener = ProductDetailsResponseListener { billingResult, productDetails ->
                LoggerImpl.d("[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    if (!cont.isActive) return@ProductDetailsResponseListener
                    cont.resume(productDetails)
                } else {
                    if (!cont.isActive) return@ProductDetailsResponseListener
                    cont.resume(null)
                }
            }
            // Only exceptions thrown synchronously by the call are caught here. Errors reported
            // through the callback resume with null above.
            try {
                getBillingClient().queryProductDetailsAsync(params, productDetailsResponseListener)
            } catch (t: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $t")
                if (!cont.isActive) return@suspendCancellableCoroutine
                cont.resume(null)
            }
        }
    }

	// showInAppMessages result
	// -2 : BillingResponseCode.FEATURE_NOT_SUPPORTED
	// -1 : BillingResponseCode.SERVICE_DISCONNECTED
	// -99 : BillingResponseCode.Other
	// InAppMessageResponseListener
	//  - InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED 0
	//  - InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED 1
	//  - NAVIGATE_TO_DEV_APP_STORE 2
	fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)? = null) {
		// Categories 2 and 3 are logged by name; any other value is logged as its number.
		LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages(${when(categoryId) {
			2 -> "TRANSACTIONAL"
			3 -> "PROMOTIONAL"
			else -> categoryId.toString()
		}})")
		CoroutineScope(mainDispatcher).launch {
			val inAppMessageParams = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(categoryId).build()
			// The callback runs after the message UI finishes. When the launch result is OK, the
			// listener hears from this callback only.
			val result = getBillingClient().showInAppMessages(activity, inAppMessageParams) { result ->
				when (result.responseCode) {
					InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED -> LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NO_ACTION_NEEDED")
					InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED -> {
						LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SUBSCRIPTION_STATUS_UPDATED")
						// A subscription status change shown by the message also triggers
						// iapUpdatedListener, so the app can reload its purchases.
						iapUpdatedListener()
					}
					2 -> LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NAVIGATE_TO_DEV_APP_STORE")
					else -> LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages ${result.responseCode}")
				}
				listener?.invoke(result.responseCode)
			}
			// This is the synchronous launch result. When it is not OK, the listener gets the
			// mapped code right away instead of through the callback.
			when (result.responseCode) {
				BillingClient.BillingResponseCode.OK -> Unit
				BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
					LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages FEATURE_NOT_SUPPORTED")
					listener?.invoke(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
				}
				BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
					LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SERVICE_DISCONNECTED")
					listener?.invoke(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
				}
				else -> {
					LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages BillingResponseCode Error(${result.responseCode})")
					listener?.invoke(-99)
				}
			}
		}
	}

}
