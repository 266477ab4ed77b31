package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.common.view.HiveCustomViewBanner

/** What HiveCustomViewBanner shows: the page (POSTed with postData when not empty) and its colours. */
data class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,
    val url: String,
    val postData: String,
    val schemeHandler: SchemeHandler,
    val chromeClient: WebChromeClient? = null,
)
