/*
 * Shows a promotion web page inside a banner frame with previous, next, refresh and close buttons.
 * onCreateView inflates the layout into this view, calls showWebView, then initButtons, which
 * finds the buttons, tints them and wires their handlers from the appearance settings. It also
 * installs a history listener that enables or disables each button from the web view's
 * back-forward list. myWebView is set only in onCreateWebView, and the button handlers and the
 * listener read it unchecked.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource.getDrawableId
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.effect.setTouchEffect

internal open class PromotionCustomViewBanner : PromotionView {

    constructor(activity: Activity, url: String): super(activity, url)
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String): super(activity, webViewInfo, showAlways)

    /**
     * Reading this before onCreateWebView assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var myWebView: HiveWebView
    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView
    override fun onCreateView(url: String) {
        // Inflating with this as the root attaches the layout to this view and returns that root,
        // so the cast succeeds and mRoot refers to this view.
        mRoot = inflate(mActivity, getLayoutId(mActivity, "promotion_customview_v2_banner"), this) as PromotionView

        showWebView(url)
        // Must follow the inflate, because every lookup in initButtons searches the inflated
        // layout.
        initButtons()
    }
    private fun initButtons() {
        val bottom = findViewById(getViewId(mActivity, "promotion_customview_v2_bottom")) as LinearLayout
        val haedbg = findViewById(getViewId(mActivity, "promotion_customview_v2_bg")) as LinearLayout
        btnPrev = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(getViewId(mActivity, "promotion_customview_v2_btn_close"))

        // Colours and click handlers are attached only when appearance is present. Without it the
        // buttons still get images and enabled states, but no touch handlers.
        mWebViewInfo.appearance?.let {
            // Throws ClassCastException unless the background's current drawable is a
            // GradientDrawable. Color.parseColor throws IllegalArgumentException on a malformed
            // colour string.
            val colorDrawable = haedbg.background.current as GradientDrawable
            colorDrawable.setColor(Color.parseColor(it.frameColor))

            bottom.setBackgroundColor(Color.parseColor(it.navbarColor))

            btnPrev.setColorFilter(Color.parseColor(it.frameColor))
            btnNext.setColorFilter(Color.parseColor(it.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(it.frameColor))
            btnClose.setColorFilter(Color.parseColor(it.frameColor))

            btnPrev.setTouchEffect(0, Color.parseColor(it.frameColor)) {
                // A zero offset means there is no earlier entry, so no navigation call is made.
                if (getBackUrlIndex() != 0) {
                    myWebView.goBackOrForward(getBackUrlIndex())
                }
            }
            btnNext.setTouchEffect(0, Color.parseColor(it.frameColor)) {
                if (getForwardUrlIndex() != 0) {
                    myWebView.goBackOrForward(getForwardUrlIndex())
                }
            }
            btnRefresh.setTouchEffect(0, Color.parseColor(it.frameColor)) {
                myWebView.reload()
            }
            btnClose.setTouchEffect(0, Color.parseColor(it.frameColor)) {
                // The listener is dropped before onClose is reported, so no button updates run
                // against a closing banner.
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }

                buttonClickedListener?.onClose()
            }
        }

        btnPrev.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        mWebViewHistoryListener = object: PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {
                val webBackForwardList = myWebView.copyBackForwardList()
                // With an empty history only refresh stays enabled.
                if (webBackForwardList.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)

                }
                else {
                    val index = webBackForwardList.currentIndex
                    val item = webBackForwardList.getItemAtIndex(index)
                    // the embedded error page disables all navigation buttons
                    val embedFileName = "hive_error_embed.html"
                    // A null entry at the current index counts as not an error page.
                    val boolError = item?.let {
                        it.url.contains(embedFileName)
                    } ?: kotlin.run {
                        false
                    }

                    if (boolError) {
                        updateButtons(btnPrev, false)
                        updateButtons(btnNext, false)
                        updateButtons(btnRefresh, false)
                    }
                    else {
                        // Prev is enabled exactly when the back offset is nonzero. For example, an
                        // offset of 0 disables it and any other value enables it; next follows the
                        // same rule with the forward offset.
                        if (getBackUrlIndex() == 0)
                            updateButtons(btnPrev, false)
                        else
                            updateButtons(btnPrev, true)

                        if (getForwardUrlIndex() == 0)
                            updateButtons(btnNext, false)
                        else
                            updateButtons(btnNext, true)

                        updateButtons(btnRefresh, true)
                    }
                }
            }
        }
    }

    /**
     * Sets the enabled state and the tint together: frameColor when enabled,
     * navbarButtonInactiveColor when disabled. With no appearance only the enabled state is set.
     */
    private fun updateButtons(btn: ImageView, enable: Boolean) {
        // The enabled state is set before the appearance check, so it still applies when
        // appearance is null.
        btn.isEnabled = enable
        val appearance = mWebViewInfo.appearance ?: return
        if (enable) {
            btn.setColorFilter(Color.parseColor(appearance.frameColor))
        }
        else {
            btn.setColorFilter(Color.parseColor(appearance.navbarButtonInactiveColor))
        }
    }

    override fun onCreateWebView(): HiveWebView {
        myWebView = findViewById(getViewId(mActivity, "promotion_customview_v2_webview"))
        // The spinner and the loading bar are fields of the parent view, filled here from the same
        // inflated layout.
        promotion_view_spinner = findViewById(getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress = findViewById(getViewId(mActivity, "promotion_customview_v2_loadingbar"))
        // The returned instance is the one stored in myWebView, so the buttons and the parent
        // drive the same web view.
        return myWebView
    }

}
