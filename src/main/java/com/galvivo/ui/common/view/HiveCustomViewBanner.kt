/*
 * Shows a web page inside a framed banner, with a bottom bar of back, forward, refresh and close
 * buttons tinted from ViewAppearance. The web view client toggles a spinner while pages load,
 * refreshes the buttons' enabled state when each page finishes, and on a load error swaps in a
 * bundled error page. The chrome client drives both progress bars and hands file-chooser requests
 * to the caller's client when one is supplied. Closing through the button, or by pressing back
 * with no history left, notifies the listener and then finishes the activity.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebHistoryItem
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.toColorInt
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.effect.setTouchEffect

/**
 * The class has only this custom constructor, so it can be created from code but not inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
class HiveCustomViewBanner(
    activity: Activity,
    data: HiveCustomViewBannerData,
    private val listener: OnClosedListener?,
) : HiveView(activity) {
    private val appearance: ViewAppearance = data.appearance
    private val url: String = data.url
    private val postData: String = data.postData
    private val schemeHandler: SchemeHandler = data.schemeHandler
    private val chromeClient: WebChromeClient? = data.chromeClient

    private lateinit var spinnerProgressBar: ProgressBar
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var btnPrev: ImageView
    private lateinit var btnNext: ImageView
    private lateinit var btnRefresh: ImageView
    private lateinit var btnClose: ImageView

    /**
     * Declared before the init block, so Kotlin has already built it when initialize receives it.
     */
    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient(schemeHandler) {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Brought to front so the spinner draws above the web view rather than behind it.
            spinnerProgressBar.bringToFront()
            spinnerProgressBar.visibility = VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            spinnerProgressBar.visibility = GONE
            checkHistoryAndUpdateButton()
        }

        // Every reported load error replaces the page with the bundled error page instead of
        // showing the WebView's own error screen.
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            showErrorPage(view)
        }

        private fun showErrorPage(view: WebView?) {
            // Loading is stopped first so the failing request does not keep running alongside the
            // error page.
            view?.stopLoading()
            val currentLanguageCode = Configuration.gameLanguage
            // The file name must stay in step with the check in checkHistoryAndUpdateButton, which
            // recognises the error page by this name.
            view?.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$currentLanguageCode")
        }
    }

    private val mChromeClient: WebChromeClient = object : WebChromeClient() {
        // Both bars show the same value. For example, 40 keeps the loading bar visible, while 100
        // makes it INVISIBLE, which keeps its layout space.
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            spinnerProgressBar.progress = newProgress
            loadingProgressBar.progress = newProgress
            if (newProgress >= 100) {
                loadingProgressBar.visibility = INVISIBLE
            } else {
                loadingProgressBar.visibility = VISIBLE
            }
        }
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // If no caller client was given, the WebChromeClient default runs, which declines the
            // request by returning false.
            return chromeClient?.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    init {
        // Kotlin runs property initializers in declaration order, so both clients are non-null
        // here.
        initialize(activity, url, postData, mWebViewClient, mChromeClient)
    }

    override fun onCreateView(activity: Activity) {
        // Because a root is passed, inflate attaches the layout to this view and returns it, so
        // mRoot is this banner itself.
        val view = View.inflate(activity, Resource.getLayoutId(activity, "promotion_customview_v2_banner"), this) as HiveView
        mRoot = view

        webView = view.findViewById<HiveWebView>(Resource.getViewId(activity, "promotion_customview_v2_webview"))
        spinnerProgressBar = view.findViewById(Resource.getViewId(activity, "promotion_view_spinner"))
        loadingProgressBar = view.findViewById(Resource.getViewId(activity, "promotion_customview_v2_loadingbar"))

        // Must run after inflation, because initButtons looks up its views through findViewById on
        // this view.
        initButtons()

        // Back presses are intercepted only for ComponentActivity; any other activity keeps its
        // default back behaviour.
        if (activity is ComponentActivity) {
            onBackPressed(activity)
        }
    }

    private fun initButtons() {
        val viewBottom = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_customview_v2_bottom"))
        val viewBg = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_customview_v2_bg"))

        btnPrev = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById(Resource.getViewId(activity, "promotion_customview_v2_btn_close"))

        ((viewBg.background).current as GradientDrawable).apply {
            // Assumes the background's current drawable is a GradientDrawable; any other drawable
            // type makes this cast throw.
            setColor(appearance.frameColor.toColorInt())
        }

        // toColorInt parses each colour string and throws on a malformed value, so every
        // appearance colour must be parseable.
        viewBottom.setBackgroundColor(appearance.navbarColor.toColorInt())
        btnPrev.setColorFilter(appearance.frameColor.toColorInt())
        btnNext.setColorFilter(appearance.frameColor.toColorInt())
        btnRefresh.setColorFilter(appearance.frameColor.toColorInt())
        btnClose.setColorFilter(appearance.frameColor.toColorInt())

        btnPrev.setTouchEffect(color = appearance.frameColor.toColorInt()) {
            // The index is passed as a step count to goBackOrForward, so 0 means there is nowhere
            // to go and the call is skipped.
            if (backUrlIndex != 0) webView.goBackOrForward(backUrlIndex)
        }
        btnNext.setTouchEffect(color = appearance.frameColor.toColorInt()) {
            if (forwardUrlIndex != 0) webView.goBackOrForward(forwardUrlIndex)
        }
        btnRefresh.setTouchEffect(color = appearance.frameColor.toColorInt()) { webView.reload() }
        btnClose.setTouchEffect(color = appearance.frameColor.toColorInt()) {
            // The listener is told before the activity finishes, so it runs while the activity is
            // still alive.
            listener?.onClosed()
            activity.finish()
        }

        btnPrev.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(activity, "promotion_customview_btn_close_vector"))
    }

    /**
     * Runs after each finished page. For example, on a normal page that has an earlier entry and
     * no later one, Prev and Refresh are enabled and Next is disabled.
     */
    private fun checkHistoryAndUpdateButton() {
        val history = webView.copyBackForwardList()
        val size = history.size

        // With an empty history there is nowhere to navigate, but Refresh stays enabled so the
        // user can retry.
        if (size == 0) {
            updateButtons(btnPrev, false)
            updateButtons(btnNext, false)
            updateButtons(btnRefresh, true)
            return
        }

        val currentIndex: Int = history.currentIndex
        val item: WebHistoryItem? = history.getItemAtIndex(currentIndex)
        // On the error page all three buttons are disabled, including Refresh.
        if (item?.url?.contains("hive_error_embed.html") == true) {
            updateButtons(btnPrev, false)
            updateButtons(btnNext, false)
            updateButtons(btnRefresh, false)
            return
        }

        if (backUrlIndex == 0) updateButtons(btnPrev, false)
        else updateButtons(btnPrev, true)

        if (forwardUrlIndex == 0) updateButtons(btnNext, false)
        else updateButtons(btnNext, true)

        updateButtons(btnRefresh, true)
    }

    /**
     * Disabled buttons get the inactive tint and enabled ones the frame tint, so the colour always
     * matches the state.
     */
    private fun updateButtons(view: ImageView, enabled: Boolean) {
        view.isEnabled = enabled
        if (enabled) view.setColorFilter(appearance.frameColor.toColorInt())
        else view.setColorFilter(appearance.navbarButtonInactiveColor.toColorInt())
    }

    private fun onBackPressed(activity: ComponentActivity) {
        // Tied to the activity's lifecycle and registered as enabled, so it handles every back
        // press while the activity is active.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the web history and only closes the banner once no earlier
                // entry is left.
                if (webView.canGoBack()) {
                    Logger.d("[HiveCustomViewBanner] onBackPressed goBack()")
                    webView.goBack()
                } else {
                    Logger.d("[HiveCustomViewBanner] onBackPressed activity finish()")
                    listener?.onClosed()
                    activity.finish()
                }
            }
        })
    }

    /**
     * Colours are kept as strings and parsed with toColorInt each time they are applied, for
     * example "#RRGGBB".
     */
    data class ViewAppearance(
        /** 이동 & 닫기 버튼 아이콘 색상 */
        val frameColor: String,
        /** 네비바 배경 색상 */
        val navbarColor: String,
        /** 네비바 비활성화 버튼 색상 */
        val navbarButtonInactiveColor: String,
    )
}
