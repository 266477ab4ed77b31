/*
 * Builds a framed page entirely in code. onCreateView makes this view the root with a dimmed
 * backdrop and loads url. onCreateWebView builds the white frame, the web view, a centred spinner
 * and a close button, and the base class uses them.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource

/** A web page in a framed window with a close button. */
internal class PromotionViewFrame(activity: Activity, url: String) : PromotionView(activity, url) {

    override fun onCreateView(url: String) {
        mRoot = this
        // Alpha 204 of 255 is about 80% opaque, so the screen behind stays faintly visible.
        setBackgroundColor(Color.argb(204, 0, 0, 0))
        showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        val margin = Resource.getDimensionPixelSize(mActivity, "promotion_customview_v2_margin")
        val frame = FrameLayout(mActivity).apply { setBackgroundColor(Color.WHITE) }
        // The frame is inset by the same margin on all four sides.
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { setMargins(margin, margin, margin, margin) })
        val webView = HiveWebView(mActivity)
        frame.addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the web view, so it draws on top of the page.
        promotion_view_spinner = ProgressBar(mActivity).also { frame.addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)) }
        val size = Resource.getDimensionPixelSize(mActivity, "promotion_button_size")
        // Added last, so the close button sits above both the page and the spinner in the top end
        // corner.
        frame.addView(ImageView(mActivity).apply {
            setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_close_vector"))
            setOnClickListener { buttonClickedListener?.onClose() }
        }, LayoutParams(size, size, Gravity.TOP or Gravity.END))
        return webView
    }
}
