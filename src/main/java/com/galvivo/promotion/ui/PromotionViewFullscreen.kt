/*
 * Builds a full-screen page in code: this view is the root and holds a web view that fills it,
 * plus a horizontal loading bar.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.widget.ProgressBar
import com.galvivo.core.webview.HiveWebView

/** A web page over the whole screen, closed by back or by the page's own scheme. */
internal class PromotionViewFullscreen : PromotionView {
    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    override fun onCreateView(url: String) {
        mRoot = this
        showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        val webView = HiveWebView(mActivity)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the web view, so the bar draws over the page's top edge. It is set as
        // promotion_view_full_loadingbar, not the spinner.
        promotion_view_full_loadingbar = ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal).also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        return webView
    }
}
