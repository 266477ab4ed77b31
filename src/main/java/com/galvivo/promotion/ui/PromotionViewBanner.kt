/*
 * Builds the web banner. onCreateView inflates promotion_view_banner into this view, wires its
 * force and close buttons to buttonClickedListener, then loads url. onCreateWebView hands the
 * layout's web view and spinner to the base class. The init block then relabels the force text for
 * the chosen period.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource

/** The web banner: the banner page in promotion_view_banner's web view, with "don't show again" and close. */
internal class PromotionViewBanner(activity: Activity, webViewInfo: WebViewInfo, showAlways: String, dontShowAgainPeriod: Int) :
    PromotionView(activity, webViewInfo, showAlways) {

    /**
     * Runs after PromotionView's constructor, so findViewById finds the label only if the layout
     * was inflated there.
     */
    init {
        // Periods 2..7 name their own label; any other period keeps the layout's one-day label.
        if (dontShowAgainPeriod in 2..7) {
            // If the string resource is missing, the layout's own label stays.
            Resource.getString(mActivity, "hive_promotion_style_banner_dont_show_again_period_$dontShowAgainPeriod")?.let {
                findViewById<TextView>(Resource.getViewId(mActivity, "promotion_view_banner_force_textview")).text = it
            }
        }
    }

    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_banner"), this) as PromotionView
        // The custom image is hidden, so this banner shows only the web page.
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_imageview")).visibility = GONE
        // Force reports the banner's type and pid before closing, so the listener records the
        // choice before the view goes away.
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout")).setOnClickListener {
            buttonClickedListener?.onForce(mWebViewInfo.typeWebView, mWebViewInfo.pid)
            buttonClickedListener?.onClose()
        }
        findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_close_btn")).setOnClickListener {
            buttonClickedListener?.onClose()
        }
        showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        return findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
    }
}
