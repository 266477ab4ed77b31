/*
 * A WebView whose only addition is postUrlCI, which passes its URL and POST body unchanged to
 * WebView.postUrl.
 */
package com.galvivo.core.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

open class HiveWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    /** Loads url with a POST of postData. */
    fun postUrlCI(url: String, postData: ByteArray) {
        postUrl(url, postData)
    }
}
