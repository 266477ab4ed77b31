package com.galvivo.promotion.ui

import android.app.Activity
import com.galvivo.ui.Resource.getViewId

/** The custom banner with its navigation bar, stretched over the whole screen. */
internal class PromotionCustomViewFullscreen(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) :
    PromotionCustomViewBanner(activity, webViewInfo, showAlways) {

    override fun onCreateView(url: String) {
        super.onCreateView(url)
        val frame = findViewById<android.view.View>(getViewId(mActivity, "promotion_customview_v2_bg"))
        (frame.layoutParams as MarginLayoutParams).setMargins(0, 0, 0, 0)
    }
}
