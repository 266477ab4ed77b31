package com.galvivo.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.SchemeHandler

/** Lets the WebView load http and https; any other URL is offered to the apps that view it. */
open class HiveSchemeHandler : SchemeHandler {
    override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        if (scheme.scheme == "http" || scheme.scheme == "https") return false
        view.context.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
