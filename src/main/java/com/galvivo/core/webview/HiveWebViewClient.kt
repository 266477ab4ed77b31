package com.galvivo.core.webview

import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.core.Scheme

/**
 * Hands every navigation to the SchemeHandler and main-frame load errors to receivedErrorEvent.
 * WebViewClient's request-based callbacks reach these String-based ones.
 */
open class HiveWebViewClient(private val schemeHandler: SchemeHandler) : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        schemeHandler.schemeEvent(view, Scheme(url))

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        receivedErrorEvent(view, errorCode, description, failingUrl)
    }

    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}
}
