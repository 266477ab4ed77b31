package com.galvivo.iapv4

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.galvivo.Analytics.AnalyticsRevenue
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/** What the markets share: the selected market, the market-selection page and revenue. */
internal object IapV4Impl {
    /** The market_id of the market in use, sent with every IAP request; 0 until a marketConnect succeeds. */
    @Volatile
    var selectedMarket_2: Int = 0

    /** The market-selection page the market answer named; blank gives the built-in page. */
    @Volatile
    var marketSelectUrl: String? = null

    /** One entry of the market answer's market_list. */
    class IAPV4Market(json: String) {
        private val jsonObject = JSONObject(json)
        val id: Int = jsonObject.getInt("market_id")
        val iapType: IAPV4Type = IAPV4Type.getType(jsonObject.optString("market_type"))
        /** The market's product ids, whose details the market is asked for. */
        val marketPidList: ArrayList<String> = ArrayList<String>().apply {
            jsonObject.optJSONArray("market_pid_list")?.let { for (i in 0 until it.length()) add(it.optString(i)) }
        }
        var licenseKey: String = ""

        override fun toString() = "IAPV4Market $jsonObject"
    }

    fun createAnalyticsRevenue(iapV4Receipt: IAPV4Receipt): AnalyticsRevenue {
        val price = iapV4Receipt.product?.price ?: 0.0
        return AnalyticsRevenue(price * iapV4Receipt.quantity, price, iapV4Receipt.product?.currency ?: "")
    }

    /**
     * Opens the market-selection page (marketSelectUrl, else IapWardCatalog's page) over the recent
     * activity. The page answers with c2s://marketSelectResult?result=<market>; the listener gets
     * that market, or a failure when the page closes without choosing a known market.
     */
    fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        val url = marketSelectUrl
        HiveUiActivity.launch(HiveActivity.recentActivity, null, object : OnActivityLifecycle() {
            private var selected: IAPV4Type? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val webView = HiveWebView(activity)
                webView.webViewClient = HiveWebViewClient(object : SchemeHandler {
                    override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                        if (scheme.scheme != "c2s") return false
                        if (scheme.host == "marketSelectResult") {
                            selected = IAPV4Type.getType(scheme.parameter["result"])
                            activity.finish()
                        }
                        return true
                    }
                })
                activity.setContentView(webView)
                if (url.isNullOrBlank()) {
                    webView.loadDataWithBaseURL(null, IapWardCatalog.getShowPaymentLocalHTMLSource(activity), "text/html", "utf-8", null)
                } else {
                    webView.loadUrl(UrlManager.getMirrorUrl(url) ?: url)
                }
            }

            override fun onDestroy(activity: Activity) {
                if (isRecreated) return
                val choice = selected?.takeIf { it != IAPV4Type.NOT_SELECTED }
                LoggerImpl.i("[HiveIAP] market selection: $choice")
                val result = if (choice != null) ResultAPI() else ResultAPI(-6, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] no market selected")
                Handler(Looper.getMainLooper()).post { listener.onIAPV4MarketInfo(result, choice?.let { arrayListOf(it) }) }
            }
        })
    }
}
