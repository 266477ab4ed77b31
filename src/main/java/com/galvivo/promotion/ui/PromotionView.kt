/*
 * Hosts a promotion page in a HiveWebView inside an abstract FrameLayout and tracks how its load
 * goes. Each constructor stores the activity and a parsed WebViewInfo, then calls the subclass's
 * onCreateView. showWebView builds the web view through onCreateWebView, attaches the client
 * objects and a JavaScript bridge, and records the URL that show() loads once per request cycle.
 * The clients drive the progress bars and cancel a main-thread timeout; on a load error or a
 * timeout, a bundled error page is loaded. That page's retry bridge calls reload, which steps back
 * past the error page or reloads the page.
 */
package com.galvivo.promotion.ui

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.webview.HiveSchemeHandler

import org.json.JSONException
import org.json.JSONObject

abstract class PromotionView : FrameLayout {

    /**
     * Assigned in showWebView; reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var mWebView: HiveWebView
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    /**
     * When non-null, show() sends it as the body of a POST to mUrl instead of a plain load.
     */
    var mPostdata: String? = null
    /**
     * Only onShowFileChooser is forwarded to this client; when it is null, the WebChromeClient
     * default is used.
     */
    var promotionWebChromeClient: WebChromeClient? = null

    /**
     * Set by onProgressChanged: true for progress 1 to 99, false at 100; a progress of 0 leaves it
     * unchanged.
     */
    internal var isLoading = false

    protected var promotion_view_spinner: ProgressBar? = null
    protected var promotion_view_full_loadingbar: ProgressBar? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null


    internal var mActivity: Activity
    internal var mWebViewInfo: WebViewInfo
    internal var mUrl: String? = null
    /**
     * Guarded by isSchemeEventFuncInitialized, so an unset function falls back to the base scheme
     * handler.
     */
    lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean

    // Steps back over error pages in the history
    protected fun getBackUrlIndex(): Int {
        // A null history list yields 0, which the caller treats as no move.
        val list = mWebView.copyBackForwardList()
        if (list == null) {
            return 0
        }
        // The offset starts one step back and grows by one more for each error page skipped.
        // Example: with history [A, err, err, current] at index 3, index 2 gives -2, index 1 gives
        // -3, and A at index 0 breaks the loop, so the result is -3.
        var offset = -1
        var index = list.currentIndex - 1
        while (-1 < index) {
            val url = list.getItemAtIndex(index).url
            if (!url.contains("hive_error_embed.html")) {
                break
            } else {
                offset += -1
                index += -1
            }
        }
        // If every earlier entry is an error page, the offset points past the start of the
        // history, so 0 is returned instead. Example: [err, current] gives -2, which is out of
        // range.
        if (!this.mWebView.canGoBackOrForward(offset)) {
            offset = 0
        }
        return offset
    }

    // Steps forward over error pages in the history
    protected fun getForwardUrlIndex(): Int {
        val list = mWebView.copyBackForwardList()
        if (list == null) {
            return 0
        }
        // Mirror of the back search. Example: with [current, err, B] at index 0, err raises the
        // offset to 2, B stops the loop, and the result is 2.
        var offset = 1
        var index = (list.currentIndex + 1)
        while (index < list.size) {
            val url = list.getItemAtIndex(index).url
            if (!url.contains("hive_error_embed.html")) {
                break
            } else {
                offset += 1
                index += 1
            }
        }
        if (!this.mWebView.canGoBackOrForward(offset)) {
            offset = 0
        }
        return offset
    }

    fun getWebView(): HiveWebView {
        return this.mWebView
    }


    /**
     * A null listener is ignored, and the previous listener stays in place.
     */
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        if (listener != null) {
            this.buttonClickedListener = listener
        }
    }

    fun isSchemeEventFuncInitialized(): Boolean {
        return this::schemeEventFunc.isInitialized
    }

    /**
     * Every scheme event first applies the transparency check, then goes to schemeEventFunc if it
     * is set, or else to the base handler.
     */
    private val schemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            webViewBackgroundTransparency(scheme)
            if (isSchemeEventFuncInitialized()) {
                return schemeEventFunc(scheme)
            } else {
                return super.schemeEvent(view, scheme)
            }
        }
    }

    private var mWebViewClient: HiveWebViewClient = object : HiveWebViewClient(schemeHandler) {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // recordTime is in nanoseconds, measured from the startTime set in onPageStarted.
            finishTime = System.nanoTime()
            val recordTime = finishTime - startTime
            Logger.d(TAG, "onPageFinished : loaded url is ${url} recordTime : ${recordTime}")
            // Cancels the pending timeout so it cannot load the error page over a page that has
            // already finished.
            removeTimeout()
            promotion_view_spinner?.visibility = ProgressBar.GONE
            promotion_view_full_loadingbar?.visibility = ProgressBar.GONE
            // Lets the host refresh its history-based buttons after each finished load.
            mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageStarted : loading url is ${url}")
            // bringToFront keeps the bars drawn above the web view while the page loads.
            promotion_view_spinner?.bringToFront()
            promotion_view_spinner?.visibility = ProgressBar.VISIBLE
            promotion_view_full_loadingbar?.bringToFront()
            promotion_view_full_loadingbar?.visibility = ProgressBar.VISIBLE
            startTime = System.nanoTime()
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Logger.w(
                TAG,
                "receivedErrorEvent : code(${errorCode}):${description}\n fail url is ${failingUrl}"
            )
            // The timeout is removed first so that it cannot load the error page a second time
            // later.
            removeTimeout()
            showErrorPage()
        }

        // The request-object form only logs and then delegates to the String overload, so both
        // callback forms share one override path.
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            if (request.requestHeaders != null)
                Logger.d(TAG, "request.getRequestHeaders() : ${request.requestHeaders}")
            Logger.d(TAG, "request.getUrl() : ${request.url}")
            Logger.d(TAG, "request.getMethod() : ${request.method}")
            Logger.d(TAG, "request : $request")

            return shouldOverrideUrlLoading(view, request.url.toString())
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            Logger.d(TAG, "onLoadResource : loaded url is ${url}")
        }
    }


    private var mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            Logger.d("LoadingProgress = $newProgress")
            // The check for 100 comes first; 0 matches neither branch.
            when {
                newProgress == 100 -> isLoading = false
                newProgress > 0 -> isLoading = true
            }

            promotion_view_spinner?.progress = newProgress
            promotion_view_full_loadingbar?.progress = newProgress
            promotion_customview_loading_progress?.let {
                it.progress = newProgress
                // The custom progress bar hides itself once progress reaches 100 and shows again
                // for any lower value.
                if (newProgress >= 100) {
                    it.visibility = ProgressBar.INVISIBLE
                } else {
                    it.visibility = ProgressBar.VISIBLE
                }
            }
            // Records, in nanoseconds, when progress last changed.
            lastUpdateTime = System.nanoTime()
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Logger.d(TAG, "onShowFileChooser()")
            return promotionWebChromeClient?.onShowFileChooser(
                webView, filePathCallback, fileChooserParams
            ) ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }

    }

    interface ButtonClickedListener {
        fun onForce(type: String, pid: Int)
        fun onClose()
    }

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    /**
     * Parses promotion data from JSON with opt lookups. Missing keys give "" for strings and 0 for
     * ints; nested objects stay null unless their key holds a JSON object.
     */
    class WebViewInfo {

        constructor(jsonObj: JSONObject) {
            this.jsonObj = jsonObj
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            landImageWidth = jsonObj.optInt("land_image_width")
            landImageHeight = jsonObj.optInt("land_image_height")
            portImageWidth = jsonObj.optInt("port_image_width")
            portImageHeight = jsonObj.optInt("port_image_height")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")

            val badgeObj = jsonObj.optJSONObject("badge")
                if (badgeObj != null)
                    this.badge = Badge(badgeObj)
            val appearanceObj = jsonObj.optJSONObject("appearance")
                if (appearanceObj != null)
                    this.appearance = ViewAppearance(appearanceObj)
            val bannerDetailObj = jsonObj.optJSONObject("banner_detail")
                if (bannerDetailObj != null)
                    this.bannerDetail = BannerDetail(bannerDetailObj)
            val webBannerObj = jsonObj.optJSONObject("web_banner")
                if (webBannerObj != null)
                    this.webBanner = WebBanner(webBannerObj)
            // These two fields are nullable, unlike the fields above, which take the opt defaults.
            this.groupId = jsonObj.optStringOrNull("group_id")
            this.isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
            this.typeCamp = jsonObj.optString("type_camp")
        }

        /**
         * Kept only for toString, which prints it with an indent of four spaces.
         */
        private val jsonObj: JSONObject
        var url = ""
        var typeWebView = ""
        var contentKey = ""
        var pid = 0
        var landImageWidth = 0
        var landImageHeight = 0
        var portImageWidth = 0
        var portImageHeight = 0
        var state = 0
        var style = ""
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null
        var groupId: String? = null
        var isAdvGroup: Boolean? = null
        var typeCamp = ""

        override fun toString(): String {
            return jsonObj.toString(4)
        }

        /**
         * Reads its fields with getString and getInt, which throw on a missing key. The catch logs
         * the error, and fields after the failing key keep their defaults. Example: if "startdate"
         * is missing, typeBadge is set while startDate and expire stay -1.
         */
        class Badge {
            var typeBadge = ""
            var startDate = -1
            var expire = -1
            private val jsonObj: JSONObject

            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                try {
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        /**
         * Only "type" is required. If it is missing, the exception happens before the colour lines
         * run, so all three colours keep their default hex values even when the JSON has them.
         */
        class ViewAppearance {
            var type = ""
            var frameColor = "#ff9030"
            var navbarColor = "#ba9d81"
            var navbarButtonInactiveColor = "#f9f9f9"
            private val jsonObj: JSONObject

            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                try {
                    type = jsonObj.getString("type")
                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString(
                        "navbar_button_inactive_color",
                        "#f9f9f9"
                    )
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        /**
         * "link" and "type_link" are required. If "link" is missing, typeLink and eventPeriod stay
         * null, but bucketNumber and the image URLs have already been read. rawdata keeps the
         * compact JSON text.
         */
        class BannerDetail {
            var rawdata: String? = null
            var bucketNumber = 0
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null
            var eventPeriod: EventPeriod? = null
            private val jsonObj: JSONObject

            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                rawdata = jsonObj.toString()
                try {
                    bucketNumber = jsonObj.optInt("bucket_number")
                    imageUrl = jsonObj.optString("image")
                    interworkUrl = jsonObj.optString("interwork_url")
                    portImageUrl = jsonObj.optStringOrNull("port_image")
                    landImageUrl = jsonObj.optStringOrNull("land_image")
                    bannerLink = jsonObj.getString("link")
                    typeLink = jsonObj.getString("type_link")
                    val eventPeriodObj = jsonObj.optJSONObject("event_period")
                    if (eventPeriodObj != null)
                        this.eventPeriod = EventPeriod(eventPeriodObj)
                } catch (e: JSONException) {
                    Logger.w("[PromotionView] BannerDetail.init()\ne: ${e.message}")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }

            /**
             * The text, message and time fields are read only when "visiable" equals "y";
             * otherwise they stay null.
             */
            class EventPeriod {
                var visiable = "n" // y, n
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                constructor(jsonObj: JSONObject) {
                    try {
                        visiable = jsonObj.optString("visiable", "n")
                        if ("y" == visiable) {
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }
                    } catch (e: JSONException) {
                        Logger.w("[PromotionView] EventPeriod.init()\ne: ${e.message}")
                    }
                }
            }
        }

        /**
         * use defaults to 0 when the key is absent.
         */
        class WebBanner {
            var use = 0
            private val jsonObj: JSONObject

            constructor(jsonObj: JSONObject) {
                this.jsonObj = jsonObj
                use = jsonObj.optInt("use")
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }
    }

    /**
     * Reused by reCreate to carry the web view state across rebuilding the views.
     */
    private var webBundle = Bundle()
    /**
     * True by default; when false, onAttachedToWindow pads mRoot by the display cutout's safe
     * insets.
     */
    private var useCutout = true

    companion object {
        val TAG: String = PromotionView::class.java.simpleName
    }

    /**
     * Uses an empty WebViewInfo, so every field takes its default. onCreateView runs inside this
     * base constructor, before the subclass's own property initializers run.
     */
    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = WebViewInfo(JSONObject())
        onCreateView(url)
    }

    /**
     * useCutout is set only after onCreateView has run; it is read later, in onAttachedToWindow.
     */
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        this.useCutout = useCutout
    }

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        onCreateView(webViewInfo.url)
    }

    internal abstract fun onCreateView(url: String)
    internal abstract fun onCreateWebView(): HiveWebView

    /**
     * For the three banner and fullscreen root types, this steps back one history entry, normally
     * off the error page. It marks a request as active, clears finishTime so that updateTimeout
     * will arm, and restarts the timeout. In every other case it clears isRequest so that show()
     * loads mUrl again.
     */
    protected fun reload() {
        if (this.mRoot is PromotionCustomViewBanner || this.mRoot is PromotionCustomViewFullscreen || this.mRoot is PromotionViewFullscreen) {
            if (this.mWebView.canGoBack()) {
                this.mWebView.goBackOrForward(-1)
                this.isRequest = true
                this.finishTime = 0L
                updateTimeout(this.targetTimeout)
            } else {
                this.isRequest = false
                this.show()
            }

        } else {
            this.isRequest = false
            this.finishTime = 0L
            this.show()
        }
        return
    }

    open fun reCreate() {
        //backup current webview state and recreate views
        getWebView().saveState(webBundle)
        removeAllViewsInLayout()
        // Passes an empty string when no URL has been recorded yet.
        onCreateView(if (mUrl == null) "" else mUrl!!)

        //restore webview state
        getWebView().restoreState(webBundle)

        var needReload = false
        getWebView().let {
            val bfList = it.copyBackForwardList()

            // An empty history after restoreState means nothing was restored, so the page is
            // loaded again through reload.
            if (bfList != null && bfList.size == 0)
                needReload = true
        }

        //reload if restoreState failed
        if (needReload)
            reload()
    }

    protected var buttonClickedListener: ButtonClickedListener? = null

    /**
     * Stops show() from loading again; reload clears it so that a new load can start.
     */
    internal var isRequest: Boolean = false
    internal var targetTimeout: Long = 0
    internal var startTime: Long = 0
    internal var finishTime: Long = 0
    internal var lastUpdateTime: Long = 0

    /**
     * JavaScript bridge calls arrive off the main thread, so retry posts reload here; the timeout
     * also runs on this handler.
     */
    internal var myHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Read by reload and onAttachedToWindow; it must be assigned before either of them runs.
     */
    internal lateinit var mRoot: PromotionView

    /**
     * Logs when the elapsed time is still under the target, then loads the error page in every
     * case.
     */
    internal var timeoutEvent: Runnable = Runnable {
        val now = System.nanoTime()
        val diffLastTime = (now - this.startTime)
        if (diffLastTime < this.targetTimeout) {
            Logger.d(TAG, "TimeoutEvent in = ${diffLastTime}/ ${this.targetTimeout}")
        }

        showErrorPage()
    }

    private fun removeTimeout() {
        this.myHandler.removeCallbacks(this.timeoutEvent)
    }

    /**
     * 디스플레이 컷아웃 처리 (Notch Device 대응)
     */
    private fun setDisplayCutoutNever(rootView: View) {
        // Black shows through in the padded cutout area.
        rootView.setBackgroundColor(Color.BLACK)

        try {
            // When the view is not attached, rootWindowInsets can be null; the
            // NullPointerException that follows is caught and logged.
            val insets = rootView.rootWindowInsets
            val displayCutout = insets.displayCutout

            if (displayCutout != null) {
                rootView.setPadding(
                    displayCutout.safeInsetLeft,
                    displayCutout.safeInsetTop,
                    displayCutout.safeInsetRight,
                    displayCutout.safeInsetBottom
                )
            }
        } catch (e: Exception) {
            Logger.w("[PromotionView] setDisplayCutoutNever()\ne: ${e.message}")
        }

    }

    private fun setOnDisplayCutoutNever(rootView: View) {

        // The padding is applied again on each insets dispatch, and the insets are returned
        // unchanged.
        rootView.setOnApplyWindowInsetsListener { v, insets ->
            setDisplayCutoutNever(v)
            insets
        }
    }

    /**
     * Replaces any pending timeout. A new one is posted only when the value is positive and no
     * page has finished, that is, when finishTime is 0. postDelayed takes milliseconds.
     */
    private fun updateTimeout(newTimeout: Long) {
        this.targetTimeout = newTimeout

        this.myHandler.removeCallbacks(this.timeoutEvent)
        val localTimeout = this.targetTimeout

        if (localTimeout > 0 && this.finishTime == 0L)
            this.myHandler.postDelayed(this.timeoutEvent, localTimeout)
    }

    private fun webViewBackgroundTransparency(scheme: Scheme) {
        // Only the exact parameter value "true" makes the web view background transparent.
        if (scheme.parameter.get("hive_transparent") == "true") {
            mWebView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    open fun show() {
        // After the first call, later calls do nothing until reload clears isRequest; the flag is
        // set even when mUrl is null.
        if (!this.isRequest) {
            if (this.mUrl != null) {
                if (this.mPostdata != null) {
                    // The string is sent as its UTF-8 bytes, Kotlin's default for toByteArray.
                    this.mWebView.postUrl(this.mUrl!!, this.mPostdata?.toByteArray())
                } else {
                    this.mWebView.loadUrl(this.mUrl!!)
                }
            }
            this.isRequest = true
        }
    }

    fun showErrorPage() {
        // Stopping first keeps the current load from finishing over the error page.
        mWebView.stopLoading()
        val gameLanguage = Configuration.gameLanguage
        // Loads the error page bundled as a raw resource, passing the game language as a query
        // parameter.
        val url = "file:///android_res/raw/hive_error_embed.html?lang=" + gameLanguage
        mWebView.loadUrl(url)
    }

    @JvmOverloads
    open fun showWebView(url: String) {
        // A new web view is created on each call, so all of the settings below are applied to it
        // again.
        mWebView = onCreateWebView()

        webViewBackgroundTransparency(Scheme(Uri.parse(url)))

        this.mWebView.webViewClient = this.mWebViewClient
        this.mWebView.webChromeClient = this.mWebChromeClient
        this.mWebView.settings.javaScriptEnabled = true
        this.mWebView.settings.defaultTextEncodingName = "UTF-8"
        // Uses cached content when it is available, even if it has expired, and goes to the
        // network otherwise.
        this.mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Keeps the page text at 100 percent regardless of the system font scale.
        this.mWebView.settings.textZoom = 100

        // Both retry overloads ignore their argument and post reload to the main thread.
        this.mWebView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            @SuppressWarnings("unused")
            fun retry() {
                Log.d("JS", "retry no params")
                myHandler.post {
                    this@PromotionView.reload()
                }
            }

            @JavascriptInterface
            @SuppressWarnings("unused")
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                myHandler.post {
                    this@PromotionView.reload()
                }
            }
        }, "Android")
        // The URL is only recorded here; show() performs the actual load.
        mUrl = url
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When useCutout is false, the padding is applied once now and then again on each later
        // insets change.
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }
}
