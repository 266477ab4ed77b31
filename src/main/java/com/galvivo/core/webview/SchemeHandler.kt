package com.galvivo.core.webview

import android.webkit.WebView
import com.galvivo.core.Scheme

/** Decides the URLs a HiveWebViewClient's WebView navigates to. */
interface SchemeHandler {
    /** True when the URL was handled here and the WebView must not load it. */
    fun schemeEvent(view: WebView, scheme: Scheme): Boolean
}
