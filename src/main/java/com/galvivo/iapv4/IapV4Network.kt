/*
 * Builds and sends the purchase server requests for market list, product list, pre-purchase,
 * purchase, post-purchase, signature and refund info, all through the shared Protocol wrapper.
 * Each request first passes through setBasePostBody, which stamps the api name plus the app,
 * device and account fields; each caller then adds its own params. Market and product responses
 * are merged with IapV4NetworkCache before being wrapped into IAPV4Market and IAPV4Product lists.
 * The four callback methods post their result to the main thread through a Handler. The suspending
 * purchase call returns the raw response, sends analytics revenue on success, and otherwise hands
 * the request to IapV4LogSender unless it is a pre-purchase.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galvivo.Analytics.AnalyticsRevenue
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.iapv4.IapV4Impl.IAPV4Market
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.IapV4
import com.galvivo.protocol.iapv4.Market
import com.galvivo.protocol.iapv4.Product
import com.galvivo.protocol.iapv4.Purchase
import com.galvivo.protocol.iapv4.RefundInfo
import com.galvivo.protocol.iapv4.Signature
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

internal object IapV4Network {
    /**
     * Each value is the api name written into the body as KEY_api; purchase and signature take one
     * of these as requestCmd, so a single request path serves several endpoints.
     */
    internal enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_SIGNATURE("signature"),
        REQUEST_REFUND_INFO("refund-info"),
    }

    /**
     * Mutates the given protocol and returns that same instance, so callers can chain apply and
     * add endpoint-specific params after the shared ones.
     */
    private fun setBasePostBody(protocol: Protocol<*>, requestCmd:REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.d("[HiveIAPNetwork] basePostBody")

        val account = HiveLifecycle.account

        protocol.apply {
            setParam(HiveKeys.KEY_api, requestCmd.value)
            // A selectedMarket_2 of 0 is sent as JSONObject.NULL rather than the number 0.
            setParam(HiveKeys.KEY_market_id, if (IapV4Impl.selectedMarket_2 != 0) IapV4Impl.selectedMarket_2 else JSONObject.NULL)
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            setParam(HiveKeys.KEY_did, account.did)
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_vid_type, account.vidType)
            // The vid is written here first; the block below sets the same key again with the uid
            // when the vid is blank.
            setParam(HiveKeys.KEY_vid, account.vid)

            // Fall back to the uid when no vid is set
            if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank().not()) {
                setParam(HiveKeys.KEY_vid, account.uid)
            }

            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
            setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
            setParam(HiveKeys.KEY_api_ver, 2)
        }

        return protocol
    }

    /**
     * Maps the server's iapV4Result: 0 gives Success with the server message, -1 gives code -5
     * with the transport result's message, and any other value, for example 1000503, gives code -8
     * as a server response error.
     */
    internal fun toResultAPI(response: IapV4.IapV4Response) =
        when(response.iapV4Result) {
            0 -> ResultAPI(0, ResultAPI.Code.Success, response.iapV4ResultMsg)
            -1 -> ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, response.result.message)
            else -> ResultAPI(-8, ResultAPI.Code.IAPV4ServerResponseError, response.iapV4ResultMsg)
    }

    /**
     * Runs checkGoogleService first, so the body is built and sent from that worker thread only
     * after Play Store presence is known; the callback itself runs on the main thread.
     */
    internal fun market(pidType:String, callback:(ResultAPI, Market, ArrayList<IAPV4Market>?, inAppSelectUrl:String?) -> Unit) {
        val protocol = Protocol<Market>()
        val ui = Handler(Looper.getMainLooper())
        val context = HiveCoreInitializer.initContext
        // nextInt(99999) yields 0 to 99998; the value only tags this request's log lines.
        val requestLogId = Random().nextInt(99999)

        checkGoogleService(context) { isGoogleServiceAvailable ->
            LoggerImpl.i("[HiveIAPNetwork] [$requestLogId] internalRequestNetwork")

            val cachedSpec = IapV4NetworkCache.CachedSpec(pidType = pidType)
            // Cached update dates for this pidType go out as cache_date when present, and
            // cachedSpec is reused below to merge the response with the cache.
            val cachedDate: JSONArray? = IapV4NetworkCache.getCachedMarketUpdateDate(cachedSpec)

            setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_MARKET).apply {
                setParam(HiveKeys.KEY_market_pid_type, pidType)
                setParam(HiveKeys.KEY_google_service_available, isGoogleServiceAvailable)
                // Always false on this platform.
                setParam(HiveKeys.KEY_ios_service_available, false)
                cachedDate?.let {
                    setParam(HiveKeys.KEY_cache_date, it)
                }
            }

            protocol.request {
                var resultErr: ResultAPI? = null
                var responseMarketList: ArrayList<IAPV4Market>? = null
                var responseInAppSelectURL: String? = null

                if (it.response.isSuccess) {
                    runCatching {
                        it.response.contentJSONObject.apply {
                            // compareMarketList returns the list to use, or null, which becomes an
                            // IAPV4EmptyMarketList error with code -8.
                            IapV4NetworkCache.compareMarketList(cachedSpec, optJSONArray("market_list"))?.let { filteredMarketList ->
                                val responseMarketListWrapped = arrayListOf<IAPV4Market>()
                                for (i in 0 until filteredMarketList.length()) {
                                    IAPV4Market(filteredMarketList.getJSONObject(i).toString()).let { market ->
                                        if (market.iapType == IAPV4Type.ONESTORE) {
                                            // optString here resolves on the apply receiver, the
                                            // whole response object, not on the market entry, so
                                            // every ONESTORE market gets the same top-level
                                            // license key.
                                            market.licenseKey = optString("onestore_license_key")
                                        }
                                        responseMarketListWrapped.add(market)
                                    }
                                }
                                responseMarketList = responseMarketListWrapped
                            } ?: run {
                                resultErr = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty")
                            }
                            // Read even when the market list was null; optString yields an empty
                            // string when the key is missing.
                            responseInAppSelectURL = optString("market_select_url")
                        }
                    }.onFailure { e ->
                        val msg = "create ResponseMarket Exception: $e, \noriginal: ${it.response}"
                        LoggerImpl.wL(msg)
                        // A parse failure replaces any earlier resultErr, and resultErr wins over
                        // toResultAPI, so a response with iapV4Result 0 still reports -5 here.
                        resultErr = ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, msg)
                        LoggerImpl.wR("create ResponseMarket Exception: $e")
                    }
                }

                ui.post {
                    callback(
                        resultErr ?: toResultAPI(it.response),
                        it,
                        responseMarketList,
                        responseInAppSelectURL,
                    )
                }
            }
        }
    }

    /**
     * Merges the store-side product info into the cache before sending, then copies every key of
     * marketProductInfo into the body as top-level params after the base fields.
     */
    internal fun product(pidType:String, marketProductInfo: JSONObject?, callback:(ResultAPI, Product, ArrayList<IAPV4Product>?) -> Unit) {
        val protocol = Protocol<Product>()
        val ui = Handler(Looper.getMainLooper())
        val requestLogId = Random().nextInt(99999)

        LoggerImpl.d("[HiveIAPNetwork] [$requestLogId] internalRequestNetwork")

        val cachedSpec = IapV4NetworkCache.CachedSpec(pidType = pidType)
        IapV4NetworkCache.compareMarketProducts(cachedSpec, marketProductInfo)
        val cachedDate: String? = IapV4NetworkCache.getCachedProductUpdateDate(cachedSpec)

        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_PRODUCT).apply {
            setParam(HiveKeys.KEY_market_pid_type, pidType)
            cachedDate?.let {
                setParam(HiveKeys.KEY_update_date, it)
            }
            marketProductInfo?.also {
                it.keys().forEach { key ->
                    setParam(key, it.opt(key))
                }
            }
        }

        protocol.request {
            var resultErr: ResultAPI? = null
            var responseProductList: ArrayList<IAPV4Product>?  = null

            if (it.response.isSuccess) {
                try {
                    val inAppProducts = it.response.contentJSONObject.optJSONArray("product_list")
                    val inAppProductUpdateDate = it.response.contentJSONObject.optString("update_date")

                    // compareProductProducts returns the merged array, or null, which reports
                    // "merged Products info is empty"; entries that fail to parse are logged and
                    // skipped, so 3 entries with one bad yield a list of 2 and no error.
                    IapV4NetworkCache.compareProductProducts(cachedSpec, inAppProducts, inAppProductUpdateDate)?.also {
                        responseProductList = arrayListOf()

                        for (i in 0 until it.length()) {
                            runCatching { IAPV4Product(it.getJSONObject(i).toString()) }.also { caught->
                                caught.exceptionOrNull()?.also {
                                    LoggerImpl.e("create IAPV4Product Exception: $it")
                                }
                                if (caught.isSuccess) {
                                    responseProductList?.add(caught.getOrThrow())
                                }
                            }
                        }

                        // Only when every entry failed or the merged array was empty; the cache
                        // for this pidType is then cleared so stale products are not reused.
                        if (responseProductList?.isEmpty() ?: false) {
                            IapV4NetworkCache.removeCachedProducts(cachedSpec)
                            resultErr = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty")
                        }
                    } ?: kotlin.run {
                        resultErr = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "merged Products info is empty")
                    }
                } catch (e: Exception){
                    val msg = "create ResponseProduct Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.wL(msg)
                    resultErr = ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, msg)
                    LoggerImpl.wR("create ResponseProduct Exception: $e")
                }
            }

            ui.post {
                callback(
                    resultErr ?: toResultAPI(it.response),
                    it,
                    responseProductList,
                )
            }
        }
    }

    /**
     * Returns the Purchase response as it is; the caller maps it, for example with toResultAPI.
     */
    internal suspend fun purchase(requestCmd:REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4Receipt? = null): Purchase {
        val protocol = Protocol<Purchase>()

        setBasePostBody(protocol, requestCmd).apply {
            jsonObj?.also {
                it.keys().forEach { key ->
                    setParam(key, it.opt(key))
                }
            }
        }

        val response = protocol.request()
        // Revenue is built only for a post-purchase that comes with a receipt; otherwise it is
        // null and sendAnalyticsRevenue sends nothing.
        val revenue = if(iapV4Receipt != null && requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) IapV4Impl.createAnalyticsRevenue(iapV4Receipt) else null

        // When sendAnalyticsRevenue returns false, the request URL and body are handed to
        // IapV4LogSender together with the revenue; pre-purchase results are never handed over,
        // and a failure there is only logged.
        if(!sendAnalyticsRevenue(response.response.iapV4Result, revenue) && requestCmd != REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE){
            try {
                IapV4LogSender.offer(response.coreRequest.url, String(response.coreRequest.body), revenue)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
            }
        }

        return response
    }

    /**
     * Returns true for result 0, sending the revenue event only when one was given, and true for
     * 1000503 and 1000512 without sending anything; every other result returns false.
     */
    internal fun sendAnalyticsRevenue(iapV4Result:Int, analyticsRevenue: AnalyticsRevenue?): Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        // The dR line leaves out the revenue object that the dL line includes.
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")
        return when(iapV4Result){
            0 -> {
                analyticsRevenue?.also {
                    AnalyticsImpl.sendRevenueEvent(it)
                }
                true
            }
            1000503, 1000512 -> { true }
            else -> { false }
        }
    }

    /**
     * The callback gets null when the transport fails or parsing throws, and an empty string when
     * the response has no signature key, so callers can tell the two apart.
     */
    fun signature(requestCmd:REQUEST_NETWORK_API, jsonObj: JSONObject?, callback:(String?) -> Unit) {
        val protocol = Protocol<Signature>()
        val ui = Handler(Looper.getMainLooper())

        setBasePostBody(protocol, requestCmd).apply {
            jsonObj?.also {
                it.keys().forEach { key ->
                    setParam(key, it.opt(key))
                }
            }
        }

        protocol.request {
            var responseSignature: String? = null

            if (it.response.isSuccess) {
                try {
                    responseSignature = it.response.contentJSONObject.optString("signature")
                } catch (e: Exception) {
                    LoggerImpl.wL("create ResponseSignature Exception: $e, \noriginal: ${it.response}")
                    LoggerImpl.wR("create ResponseSignature Exception: $e")
                }
            }

            ui.post {
                callback(
                    responseSignature,
                )
            }
        }
    }

    /** The refund information of the signed-in player, answered on the main thread. */
    internal fun refundInfo(callback: (ResultAPI, JSONObject) -> Unit) {
        val protocol = Protocol<RefundInfo>()
        val ui = Handler(Looper.getMainLooper())
        // Sends only the base body; no endpoint-specific params are added.
        setBasePostBody(protocol, REQUEST_NETWORK_API.REQUEST_REFUND_INFO)
        protocol.request {
            // The callback receives the mapped result together with the content object, whatever
            // the result code is.
            ui.post { callback(toResultAPI(it.response), it.response.contentJSONObject) }
        }
    }

    /**
     * Calls back on a new background thread, not on the main thread: false when the
     * com.android.vending package is not installed, otherwise the result of
     * Android.isGooglePlayServicesAvailable.
     */
    private fun checkGoogleService(context: Context, callback:(Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        Thread {
            val packageManager = context.packageManager
            try {
                packageManager.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback(false)
                // Returning here skips the Play Services check, so the callback runs exactly once
                // on each path.
                return@Thread
            }

            val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context)
            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: ${isGooglePlayServicesAvailable}")
            callback(isGooglePlayServicesAvailable)
        }.start()
    }
}
