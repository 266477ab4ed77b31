/*
 * Exercises the in-app purchase layer: IapV4Network's server calls, the Play Store market module,
 * the module for unsupported markets, PlayStoreHelper against the billing library, the refund
 * repayment screen and the market-selection page. Before each test, start() runs standIn(), builds
 * a GameActivity, signs in an account and resets selectedMarket_2 to 0. After each test, stop()
 * clears billingPaid, signs out and stops the server, so purchases and selections do not carry
 * over. With billingPaid false, the billing flow answers USER_CANCELED; with it true, the purchase
 * is paid. Tests that set it also clear it in finally. Callback APIs are read through the small
 * answer wrappers below, and server.callsTo exposes the request bodies that were sent, for the
 * assertions.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.billingPaid
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.auth.guest
import com.galvivo.auth.resetAuth
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.IapV4LogSender
import com.galvivo.iapv4.IapV4Module
import com.galvivo.iapv4.IapV4Network
import com.galvivo.iapv4.IapV4Network.REQUEST_NETWORK_API
import com.galvivo.iapv4.NotSupportMarket
import com.galvivo.iapv4.market.google.PlayStore
import com.galvivo.iapv4.market.google.PlayStoreHelper
import com.galvivo.iapv4.repayment.R
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class IapTest {
    private lateinit var server: StandInServer
    private lateinit var game: Activity
    /**
     * Looked up on every read. The double bang fails the test if the Google market module has no
     * market instance.
     */
    private val google: BaseMarketAPI get() = (HiveModuleManager.getHiveModule(HiveModuleName.IapV4_Market_Google) as IapV4Module).getMarketModuleInstance()!!

    @Before fun start() {
        server = standIn()
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The vid and did set here are what the IAP requests carry; the first network test checks
        // the vid in the request body.
        HiveLifecycle.onSignIn(Auth.Account().apply { vid = "iap_player"; did = "iap_device" })
        // 0 is the value a failed market connect is expected to leave, so each test starts with no
        // market selected.
        IapV4Impl.selectedMarket_2 = 0
    }

    @After fun stop() {
        // Cleared here as well as in each test's finally, so an unpaid state is guaranteed for the
        // next test.
        billingPaid = false
        HiveLifecycle.onSignOut()
        server.stop()
    }

    /** Runs a suspending call off the main thread, which keeps serving the callbacks it waits for. */
    private fun <T> await(call: suspend () -> T): T = answer { done -> Thread { done(runBlocking { call() }) }.start() }

    /**
     * Asks for the markets of "google" and returns the result, the market list and the selection
     * page URL, dropping the callback's second value.
     */
    private fun market() = answer<Triple<ResultAPI, List<IapV4Impl.IAPV4Market>?, String?>> { done ->
        IapV4Network.market("google") { result, _, list, url -> done(Triple(result, list, url)) }
    }

    /**
     * Asks for the products of the currently selected market, sending the given Play product info,
     * which may be null.
     */
    private fun product(info: JSONObject?) = answer<Pair<ResultAPI, List<IAPV4Product>?>> { done ->
        IapV4Network.product("google", info) { result, _, list -> done(result to list) }
    }

    /**
     * Builds Play product info for each pid with price "$1.00", 1,000,000 micros and USD.
     * 1,000,000 micros is 1.0, which the network test expects as the parsed price.
     */
    private fun playInfo(vararg pids: String) = JSONObject().put("market_product_info",
        JSONArray(pids.map { JSONObject().put("product_id", it).put("price", "$1.00").put("price_amount_micros", 1_000_000).put("price_currency_code", "USD") }))

    private fun connect(api: BaseMarketAPI) = answer<Pair<ResultAPI, ArrayList<IAPV4Type>?>> { done ->
        api.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    private fun products(api: BaseMarketAPI) = answer<Pair<ResultAPI, ArrayList<IAPV4Product>?>> { done ->
        api.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
        })
    }

    /**
     * The payload is derived from the pid, so a receipt can be checked against "payload-" plus its
     * pid.
     */
    private fun buy(
        api: BaseMarketAPI,
        pid: String,
        quantity: Int = 1
    ) = answer<Pair<ResultAPI, IAPV4Receipt?>> { done ->
        api.purchase(pid, "payload-$pid", quantity, object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) = done(result to iapV4Receipt)
        })
    }

    private fun restore(api: BaseMarketAPI) = answer<Pair<ResultAPI, ArrayList<IAPV4Receipt>?>> { done ->
        api.restore(object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapV4ReceiptList: ArrayList<IAPV4Receipt>?) = done(result to iapV4ReceiptList)
        })
    }

    private fun finish(api: BaseMarketAPI, pid: String) = answer<ResultAPI> { done ->
        api.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }

    /**
     * Only the result list is returned; the pid list the callback also gives is dropped.
     */
    private fun finishAll(api: BaseMarketAPI, pids: List<String>) = answer<List<ResultAPI>> { done ->
        api.transactionMultiFinish(ArrayList(pids), object : IAPV4.IAPV4TransactionMultiFinishListener {
            override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList)
        })
    }

    /**
     * Takes the operation as a function reference, so getBalanceInfo and showCharge share one
     * listener wrapper.
     */
    private fun balance(call: (IAPV4.IAPV4BalanceInfoListener) -> Unit) = answer<ResultAPI> { done ->
        call(object : IAPV4.IAPV4BalanceInfoListener { override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result) })
    }

    /**
     * Written by selection(): the HTML passed to loadDataWithBaseURL when the page was built in,
     * otherwise the URL the web view loaded.
     */
    private var lastPage: String? = null

    /** Opens the market-selection page, lets [choose] act on its web view, then closes the page. */
    private fun selection(api: BaseMarketAPI, choose: ((WebView) -> Unit)?): Pair<ResultAPI, ArrayList<IAPV4Type>?> {
        // Collected in a variable because the listener is expected to fire only after the page has
        // closed, which this function drives itself.
        var answer: Pair<ResultAPI, ArrayList<IAPV4Type>?>? = null
        api.showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) { answer = result to iapV4TypeList }
        })
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The market module starts HiveUiActivity through an intent; waiting for that intent is
        // required before the page can be built from it.
        idleUntil { app.peekNextStartedActivity() != null }
        val page = Robolectric.buildActivity(HiveUiActivity::class.java, app.nextStartedActivity).setup()
        // The page is expected to put a WebView as the first child of the content view. The cast
        // fails if it does not.
        val webView = page.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        lastPage = shadowOf(webView).lastLoadDataWithBaseURL?.data ?: shadowOf(webView).lastLoadedUrl
        choose?.invoke(webView)
        // choose may already have finished the page by answering through the web view; only
        // otherwise is the page finished here as a Back.
        if (!page.get().isFinishing) page.get().finish()
        page.pause().stop().destroy()
        idleUntil { answer != null }
        return answer!!
    }

    @Test fun networkCallsAnswerWithTheServersMarketsProductsPurchasesAndSignature() {
        val (result, markets, url) = market()
        assertTrue(result.isSuccess())
        // Two markets are expected, GOOGLE then LEBI, and the first lists three pids.
        assertEquals(listOf(IAPV4Type.GOOGLE, IAPV4Type.LEBI), markets!!.map { it.iapType })
        assertEquals(listOf("gem_100", "gem_550", "vip_monthly"), markets[0].marketPidList)
        // No selection page URL is expected unless the server's market answer names one, as the
        // last test sets.
        assertEquals("", url)
        assertEquals("iap_player", server.callsTo("/api_v4/call").last().body.getString("vid"))
        // a player without a vid is named by the uid
        HiveLifecycle.onSignIn(Auth.Account().apply { uid = "iap_uid" })
        market()
        assertEquals("iap_uid", server.callsTo("/api_v4/call").last().body.getString("vid"))

        // product() sends the selected market's id, so the market id from the answer is selected
        // first.
        IapV4Impl.selectedMarket_2 = markets[0].id
        val (productResult, products) = product(playInfo("gem_100", "vip_monthly"))
        assertTrue(productResult.isSuccess())
        assertEquals(listOf("gem_100", "vip_monthly"), products!!.map { it.marketPid })
        // 1,000,000 micros from playInfo gives the price 1.0, while the display price keeps the
        // "$1.00" text.
        assertEquals(1.0, products[0].price, 0.0)
        assertEquals("$1.00", products[0].displayPrice)

        // purchase is a suspending call, so it runs through await. Its request goes out with api
        // "pre-purchase".
        val pre = await { IapV4Network.purchase(REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, JSONObject().put("market_pid", "gem_100")) }
        assertTrue(pre.response.isSuccess)
        assertEquals("pre-purchase", server.callsTo("/api_v4/call").last().body.getString("api"))

        val signature = answer<String?> { done -> IapV4Network.signature(REQUEST_NETWORK_API.REQUEST_SIGNATURE, JSONObject().put("market_pid", "gem_100"), done) }
        // The server keeps the data it signed for each signature; the returned signature must map
        // to data containing market_pid=gem_100.
        assertTrue(server.iap.signatures.getValue(signature!!).contains("market_pid=gem_100"))
    }

    @Test fun marketsAndProductsComeFromTheCacheWhileTheServerSaysTheyAreCurrent() {
        // The first call fills the market cache, so the second goes out with cache_date.
        market()
        val (result, markets, _) = market()
        // the server answered the cached markets with their id and date only
        assertTrue(server.callsTo("/api_v4/call").last().body.has("cache_date"))
        assertTrue(result.isSuccess())
        assertEquals(IAPV4Type.GOOGLE, markets!![0].iapType)
        assertEquals(3, markets[0].marketPidList.size)

        // Selects market id 1, so the product cache is keyed to that market; its update_date is
        // what the second product call sends.
        IapV4Impl.selectedMarket_2 = 1
        product(playInfo("gem_100"))
        val (cached, list) = product(playInfo("gem_100"))
        // The update_date sent equals the first market's date on the server.
        assertEquals(server.iap.markets[0].updateDate, server.callsTo("/api_v4/call").last().body.getString("update_date"))
        assertTrue(cached.isSuccess())
        assertEquals(listOf("gem_100"), list!!.map { it.marketPid })
        // other market product info drops the cached products
        assertEquals(listOf("gem_100", "gem_550"), product(playInfo("gem_100", "gem_550")).second!!.map { it.marketPid })
        assertFalse(server.callsTo("/api_v4/call").last().body.has("update_date"))
    }

    @Test fun networkErrorsMapToTheirCodes() {
        // Market id 9 is unknown to the server, which answers with an error. That maps to
        // errorCode -8, IAPV4ServerResponseError, and the server's message.
        IapV4Impl.selectedMarket_2 = 9
        val serverError = product(null).first
        assertEquals(-8, serverError.errorCode)
        assertEquals(ResultAPI.Code.IAPV4ServerResponseError, serverError.code)
        assertEquals("unknown market", serverError.message)

        IapV4Impl.selectedMarket_2 = 2
        // Market 2 is given no items and a new update date, so its product answer is empty and
        // maps to IAPV4EmptyProductList.
        server.iap.markets[1].apply { items.clear(); updateDate = "2024-06-01 00:00:00" }
        assertEquals(ResultAPI.Code.IAPV4EmptyProductList, product(null).first.code)
        // With no markets at all, the market call answers IAPV4EmptyMarketList and a null list.
        server.iap.markets.clear()
        val (empty, markets, _) = market()
        assertEquals(ResultAPI.Code.IAPV4EmptyMarketList, empty.code)
        assertNull(markets)

        // a purchase request the server refused is sent again by the log sender
        IapV4LogSender.retryIntervalMillis = 10
        try {
            await { IapV4Network.purchase(REQUEST_NETWORK_API.REQUEST_PURCHASE, JSONObject().put("market_pid", "x")) }
            // One original request plus three resends: four requests carrying market_pid "x" are
            // expected.
            idleUntil { server.callsTo("/api_v4/call").count { it.body.optString("market_pid") == "x" } == 1 + 3 }
        } finally {
            IapV4LogSender.retryIntervalMillis = 10_000
        }

        // With the server stopped, the market call maps the failure to errorCode -5 and
        // IAPV4NetworkError. A signature request answers null.
        server.stop()
        val network = market().first
        assertEquals(-5, network.errorCode)
        assertEquals(ResultAPI.Code.IAPV4NetworkError, network.code)
        assertNull(answer<String?> { done -> IapV4Network.signature(REQUEST_NETWORK_API.REQUEST_SIGNATURE, null, done) })
    }

    @Test fun playStoreModuleAnswersEveryMarketOperationForAPlayerWhoDoesNotPay() {
        // The Google market module's instance is expected to be the PlayStore object itself.
        assertSame(PlayStore, google)
        val (connected, types) = connect(google)
        assertTrue(connected.isSuccess())
        assertEquals(arrayListOf(IAPV4Type.GOOGLE, IAPV4Type.LEBI), types)

        val (info, products) = products(google)
        assertTrue(info.isSuccess())
        assertEquals(listOf("gem_100", "gem_550", "vip_monthly"), products!!.map { it.marketPid })
        // Prices come from the billing library's product details: the second product shows "$4.99"
        // and the third costs 2.99.
        assertEquals("$4.99", products[1].displayPrice)
        assertEquals(2.99, products[2].price, 0.0)

        val (declined, receipt) = buy(google, "gem_100")
        // Without billingPaid, the billing flow cancels, which the module answers as errorCode -6
        // with no receipt.
        assertEquals(-6, declined.errorCode)
        assertNull(receipt)
        val calls = server.callsTo("/api_v4/call").map { it.body }
        // A canceled purchase still sends pre-purchase and post-purchase, with no purchase call in
        // between. Post-purchase reports Play's USER_CANCELED code, and the server records no
        // purchase.
        assertEquals(listOf("pre-purchase", "post-purchase"), calls.takeLast(2).map { it.getString("api") })
        assertEquals(BillingResponseCode.USER_CANCELED, calls.last().getInt("market_response_code"))
        assertTrue(server.iap.purchases.isEmpty())
        // A pid missing from the product list is refused with IAPV4EmptyProductList.
        assertEquals(ResultAPI.Code.IAPV4EmptyProductList, buy(google, "sword").first.code)

        val (restored, receipts) = restore(google)
        assertTrue(restored.isSuccess())
        assertTrue(receipts!!.isEmpty())
        // With nothing owned, finishing one pid fails, and finishing two gives two failed results.
        assertFalse(finish(google, "gem_100").isSuccess())
        assertEquals(2, finishAll(google, listOf("gem_100", "gem_550")).count { !it.isSuccess() })
        // The Play Store module supports neither balance queries nor charge screens.
        assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket, balance(google::getBalanceInfo).code)
        assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket, balance(google::showCharge).code)
    }

    @Test fun paidPurchaseGoesThroughTheServerAndIsFinished() {
        connect(google)
        products(google)
        billingPaid = true
        try {
            // the game asked 3, Play sold 1: the server verifies Play's quantity
            val (bought, receipt) = buy(google, "gem_550", 3)
            assertTrue(bought.isSuccess())
            assertEquals(listOf("pre-purchase", "purchase", "post-purchase"), server.callsTo("/api_v4/call").takeLast(3).map { it.body.getString("api") })
            // The receipt returned to the game is the one the server stored for the single
            // purchase.
            assertEquals(server.iap.purchases.single().receipt, receipt!!.hiveiapReceipt)
            // gem_550's price is 4.99 from the product details.
            assertEquals(4.99, receipt.product!!.price, 0.0)
            assertEquals(1, receipt.quantity)
            assertEquals("payload-gem_550", receipt.iapPayload)
            // A purchase not yet finished is returned by restore; once finished, restore returns
            // nothing.
            assertEquals(receipt.hiveiapReceipt, restore(google).second!!.single().hiveiapReceipt)
            assertTrue(finish(google, "gem_550").isSuccess())
            assertTrue(restore(google).second!!.isEmpty())

            // vip_monthly is a subscription: finishing it succeeds, and restore then no longer
            // returns it.
            assertTrue(buy(google, "vip_monthly").first.isSuccess())
            assertTrue(finish(google, "vip_monthly").isSuccess())
            // an acknowledged subscription is not restored again
            assertTrue(restore(google).second!!.isEmpty())
        } finally {
            billingPaid = false
        }
    }

    @Test fun aFailedMarketConnectLeavesNoMarketSelected() {
        connect(google)
        server.stop()
        // With the server stopped, the second connect answers IAPV4NetworkError.
        assertEquals(ResultAPI.Code.IAPV4NetworkError, connect(google).first.code)
        // selectedMarket_2 is expected to be 0 after the failure, so the product query that
        // follows answers IAPV4EmptyMarketList.
        assertEquals(0, IapV4Impl.selectedMarket_2)
        assertEquals(ResultAPI.Code.IAPV4EmptyMarketList, products(google).first.code)
    }

    @Test fun notSupportMarketAnswersEveryOperationWithItsResult() {
        // ONESTORE maps to NotSupportMarket, which answers every operation with errorCode -2 and
        // IAPV4NotSupportedMarket.
        val api = IapV4Module.getMarketAPI(IAPV4Type.ONESTORE)
        assertSame(NotSupportMarket, api)
        val results = listOf(connect(api).first, products(api).first, buy(api, "gem_100").first, restore(api).first,
            finish(api, "gem_100"), balance(api::getBalanceInfo), balance(api::showCharge))
        results.forEach { assertEquals(-2, it.errorCode); assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket, it.code) }
        // transactionMultiFinish answers one result per pid, and a single result for an empty
        // list.
        assertEquals(2, finishAll(api, listOf("a", "b")).size)
        assertEquals(1, finishAll(api, emptyList()).size)
    }

    @Test fun playStoreHelperAgainstTheBillingService() {
        // The helper gets the game activity and a listener that does nothing.
        val helper = PlayStoreHelper(game) {}
        // Querying both pids as consumables returns only gem_100, and querying them as
        // subscriptions returns only vip_monthly.
        assertEquals(listOf("gem_100"), await { helper.awaitQueryConsumableProductDetails(arrayListOf("gem_100", "vip_monthly"))!!.map { it.productId } })
        assertEquals(listOf("vip_monthly"), await { helper.awaitQuerySubsProductDetails(arrayListOf("gem_100", "vip_monthly"))!!.map { it.productId } })
        val details = await { helper.awaitQueryConsumableProductDetails(arrayListOf("gem_100"))!!.single() }
        val flow = { answer<Pair<BillingResult, Purchase?>> { done -> helper.purchaseFlow(game, details, null, null, "account") { r, p -> done(r to p) } } }
        assertEquals(BillingResponseCode.USER_CANCELED, flow().first.responseCode)
        // Consuming a product never bought answers ITEM_NOT_OWNED, and showInAppMessages answers
        // 0.
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, await { helper.awaitConsumePurchase("gem_100") }.first.responseCode)
        assertEquals(0, answer<Int> { done -> helper.showInAppMessages(2, done) })

        billingPaid = true
        try {
            val (paid, purchase) = flow()
            assertEquals(BillingResponseCode.OK, paid.responseCode)
            // The paid purchase carries the account id given to purchaseFlow.
            assertEquals("account", purchase!!.accountIdentifiers!!.obfuscatedAccountId)
            assertEquals(listOf("gem_100"), await { helper.queryPurchasesAsync(BillingClient.ProductType.INAPP) }.second!!.map { it.products[0] })
            // Buying gem_100 again while it is still owned answers ITEM_ALREADY_OWNED.
            assertEquals(BillingResponseCode.ITEM_ALREADY_OWNED, flow().first.responseCode)
            // Acknowledging gem_100 answers ITEM_NOT_OWNED while consuming it succeeds. Once
            // consumed, no INAPP purchases remain.
            assertEquals(BillingResponseCode.ITEM_NOT_OWNED, await { helper.awaitAcknowledgePurchase("gem_100") }.first.responseCode)
            assertEquals(BillingResponseCode.OK, await { helper.awaitConsumePurchase("gem_100") }.first.responseCode)
            assertTrue(await { helper.queryPurchasesAsync(BillingClient.ProductType.INAPP) }.second!!.isEmpty())
        } finally {
            billingPaid = false
        }
    }

    @Test fun refundUserRepaysOnTheRepaymentScreenBeforeTheGameStarts() {
        resetAuth()
        // The refund is recorded for the guest's vid, so the automatic login finds an unpaid
        // refund and opens the repayment screen before answering.
        server.iap.refund(guest().vid!!, "gem_100", "100 Gems", 1)
        var login: ResultAPI? = null
        Auth.login(Auth.LoginType.AUTO, object : Auth.AuthLoginListener {
            override fun onAuthLogin(
                result: ResultAPI?,
                loginType: Auth.LoginType?,
                currentAccount: Auth.Account?,
                usedAccount: Auth.Account?
            ) {
                login = result
            }
        })
        val screen = startedActivity(HiveUiActivity::class.java)
        val text = { id: Int -> screen.findViewById<TextView>(id).text.toString() }
        // A RecyclerView creates no rows until it is measured and laid out, so this lays it out at
        // 1000 by 1000 and returns the first row.
        val item = { screen.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view).run { measure(0, 0); layout(0, 0, 1000, 1000); getChildAt(0) } }
        assertEquals("Refunded purchases", text(R.id.hive_repayment_rectangle_1_title))
        // The title counts repaid cases against refunded ones: 0 of 1 before payment.
        assertEquals("Items to repay (0/1 cases)", text(R.id.hive_repayment_rectangle_2_title))
        assertEquals("100 Gems", item().findViewById<TextView>(R.id.hive_repayment_item_title).text)
        // Start game stays disabled while any refund is unpaid.
        assertFalse(screen.findViewById<TextView>(R.id.hive_repayment_rectangle_2_start_game_button).isEnabled)

        screen.findViewById<TextView>(R.id.hive_repayment_rectangle_2_inquire_button).performClick()
        // The inquire button opens a VIEW intent from the repayment screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).nextStartedActivity.action)
        // Refresh asks the server for refund info once more, so the call count rises by exactly
        // one.
        val asked = server.callsTo("/api_v4/refund/info").size
        screen.findViewById<View>(R.id.hive_repayment_rectangle_2_refresh).performClick()
        idleUntil { server.callsTo("/api_v4/refund/info").size == asked + 1 }

        billingPaid = true
        try {
            // With billingPaid set, the row's purchase button pays the refund, and the title
            // becomes 1 of 1.
            item().findViewById<TextView>(R.id.hive_repayment_item_purchase_button).performClick()
            idleUntil { text(R.id.hive_repayment_rectangle_2_title) == "Items to repay (1/1 cases)" }
        } finally {
            billingPaid = false
        }
        assertEquals("1/1", item().findViewById<TextView>(R.id.hive_repayment_item_count).text)
        // Once everything is repaid, start game lets the pending login answer successfully and
        // finishes the screen.
        screen.findViewById<TextView>(R.id.hive_repayment_rectangle_2_start_game_button).performClick()
        idleUntil { login != null }
        assertTrue(login!!.isSuccess())
        assertTrue(screen.isFinishing)
    }

    @Test fun marketSelectionPageReturnsThePlayersChoice() {
        connect(google)
        // The web view client is handed a result URL naming lebi, as the page would send it.
        val (chosen, types) = selection(google) { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, "c2s://marketSelectResult?result=lebi") }
        // The built-in page is expected to contain a result link for each connected market,
        // including google's.
        assertTrue(lastPage!!.contains("c2s://marketSelectResult?result=google"))
        assertTrue(chosen.isSuccess())
        assertEquals(arrayListOf(IAPV4Type.LEBI), types)
        // Closing the page without a choice answers IAPV4NotSupportedMarket.
        assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket, selection(google, null).first.code)
        // a result that names no known market is answered as the page's Back
        val unknown = selection(google) {
            shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, "c2s://marketSelectResult?result=unknown")
        }
        assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket, unknown.first.code)
        assertNull(unknown.second)

        // a page the market answer names is loaded in place of the built-in one
        server.iap.marketSelectUrl = "http://sandbox.iapv4.hive.invalid/market/select"
        connect(google)
        selection(google, null)
        assertEquals("http://sandbox.iapv4.hive.invalid/market/select", lastPage)
    }
}
