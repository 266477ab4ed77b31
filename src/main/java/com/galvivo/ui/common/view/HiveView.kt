package com.galvivo.ui.common.view

import android.app.Activity
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.galvivo.core.webview.HiveWebView

/** A screen-sized view around one web view; subclasses build it in onCreateView. */
abstract class HiveView(val activity: Activity) : FrameLayout(activity) {
    lateinit var mRoot: HiveView
    lateinit var webView: HiveWebView

    /** The history step back past error pages, 0 when there is none. */
    val backUrlIndex: Int
        get() = historyStep(-1)

    /** The history step forward past error pages, 0 when there is none. */
    val forwardUrlIndex: Int
        get() = historyStep(1)

    private fun historyStep(direction: Int): Int {
        val list = webView.copyBackForwardList()
        var offset = direction
        var index = list.currentIndex + direction
        while (index in 0 until list.size && list.getItemAtIndex(index).url.contains("hive_error_embed.html")) {
            offset += direction
            index += direction
        }
        return if (webView.canGoBackOrForward(offset)) offset else 0
    }

    /** Inflates the view and sets webView. */
    protected abstract fun onCreateView(activity: Activity)

    /** Builds the view, then loads url: a POST of postData when it is not empty. */
    protected fun initialize(activity: Activity, url: String, postData: String, webViewClient: WebViewClient, chromeClient: WebChromeClient) {
        onCreateView(activity)
        webView.webViewClient = webViewClient
        webView.webChromeClient = chromeClient
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.textZoom = 100
        if (postData.isEmpty()) webView.loadUrl(url) else webView.postUrl(url, postData.toByteArray())
    }
}
