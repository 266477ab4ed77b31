package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebView
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.protocol.UrlManager
import com.galvivo.service.databinding.HiveFullscreenWebviewBinding

/**
 * Fills [activity] with the full-screen web view (hive_fullscreen_webview) and opens [url] (or its
 * mirror), as a POST of [postData] when given. http(s) pages load in place; any other URL the page
 * opens (its answer, such as scheme://host?key=value) goes to [onScheme]. The close button calls
 * [onClose].
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun showAuthWebScreen(activity: Activity, url: String, postData: String?, onScheme: (Scheme) -> Unit, onClose: () -> Unit) {
    val binding = HiveFullscreenWebviewBinding.inflate(activity.layoutInflater)
    activity.setContentView(binding.root)
    binding.hiveCloseButton.setOnClickListener { onClose() }
    binding.hiveWebview.run {
        settings.javaScriptEnabled = true
        webViewClient = HiveWebViewClient(object : SchemeHandler {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean =
                (scheme.scheme != "http" && scheme.scheme != "https").also { if (it) onScheme(scheme) }
        })
        val target = UrlManager.getMirrorUrl(url) ?: url
        if (postData == null) loadUrl(target) else postUrlCI(target, postData.toByteArray())
    }
}
