package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Auth
import com.galvivo.base.Android
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException

class LoginCenterSelectDialog {
    private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null

    private lateinit var topLayout: RelativeLayout
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation

    private lateinit var webViewDialog: Dialog
    private var webViewCallBack: WebViewCallBack? = null

    /**
     * Result passed to the listener on dismissal; stays null when the dialog closes without a
     * matching scheme URL.
     */
    private var select: String? = null

    /**
     * Set only by the six-argument constructor; with the four-argument one both stay null, and
     * TextUtils.equals is true for two nulls.
     */
    private var scheme: String? = null
    private var host: String? = null

    internal val activity: Activity

    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    private inner class LoginCenterSchemeHandler : HiveSchemeHandler() {
        /**
         * Set by the first matching URL; once true, both branches are skipped, so only that first
         * match sets select and dismisses.
         */
        var isProgressingScheme = false

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
            LoggerImpl.dR(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent")

            try {
                // Caller-supplied scheme and host: the whole URL becomes the result.
                if (TextUtils.equals(
                        this@LoginCenterSelectDialog.scheme, scheme.scheme
                    ) && TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host) && !isProgressingScheme
                ) {
                    isProgressingScheme = true
                    select = scheme.url
                    webViewDialog.dismiss()
                    // Returns true without asking the base handler; unmatched URLs go to super
                    // below.
                    return true

                } else if (
                    TextUtils.equals("c2s", scheme.scheme) &&
                    TextUtils.equals("logincenter", scheme.host) &&
                    !isProgressingScheme
                ) {
                    isProgressingScheme = true
                    // Null if the "vid" parameter is absent.
                    select = scheme.parameter["vid"]
                    webViewDialog.dismiss()
                    return true
                }
            } catch (e: java.lang.Exception) {
                // A thrown exception is only logged, and the URL then goes to the base handler as
                // if unmatched.
                LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }
            return super.schemeEvent(view, scheme)
        }
    }

    internal inner class WebViewCallBack : HiveWebViewClient(LoginCenterSchemeHandler()) {
        /**
         * Built on first access with the activity as context; cancelable, so back can hide it
         * while a page loads.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply {
                setMessage(setLoadingText())
                setCancelable(true)
            }
        }

        internal fun setLoadingText(): String {
            return Resource.getString("hive_logincenter_select_dialog_loading") ?: "Loading..."
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")

            super.onPageFinished(view, url)

            // The spinner is only dismissed when showing, so a finish without a matching start
            // does nothing.
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")

            // Shown on every page start, including redirects, and hidden again in onPageFinished.
            webProgressDialog.show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(webView: HiveWebView, strURL: String, postData: String): View {

        var body: String = postData
        if (TextUtils.isEmpty(body)) {
            body = ""
        }

        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.setPadding(0, 0, 0, 0)
        // The client is set before the load starts so the first onPageStarted is seen, and it is
        // kept so the dismiss listener can reach its spinner.
        webView.webViewClient = WebViewCallBack().also { webViewCallBack = it }
        webView.settings.javaScriptEnabled = true

        try {
            // The body goes out as UTF-8 bytes; an empty postData becomes an empty body.
            webView.postUrlCI(strURL, body.toByteArray(Charsets.UTF_8))
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }

        return webView
    }

    private fun onCloseButtonTouch(event: MotionEvent, delayTime: Long): Boolean {
        // One rectangle from the text's top-left to the arrow's bottom-right, so text and arrow
        // act as a single target.
        val hitRect = Rect(
            closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom
        )

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }

            MotionEvent.ACTION_MOVE -> {
                // Event x and y are offsets from the touched view, so adding hitRect.left and top
                // maps them to parent coordinates; for the arrow, x has already been shifted to be
                // relative to the text's left edge.
                if (hitRect.contains(hitRect.left + event.x.toInt(), hitRect.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }

            MotionEvent.ACTION_UP -> {
                if (hitRect.contains(hitRect.left + event.x.toInt(), hitRect.top + event.y.toInt())) {
                    // The dismiss waits for delayTime (the 150 ms animation) so the pressed color
                    // is seen before the dialog closes.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({ dismiss() }, delayTime)
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            else -> return false
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateWebViewDialog(strURL: String, postData: String): Dialog {
        // Full-screen, no action bar theme, so the web view fills the display apart from the top
        // bar.
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)

        // Fires on every dismissal path (scheme match, close button, back), so the listener is
        // called exactly once per dialog. A spinner still up for an unfinished page goes too.
        dialog.setOnDismissListener {
            webViewCallBack?.webProgressDialog?.dismiss()
            authLoginCenterSelectDialogListener?.onWebViewFinish(select)
        }

        dialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))

        topLayout = dialog.findViewById<RelativeLayout>(Resource.getViewId(activity, "social_DialogTopBar"))

        val webView = dialog.findViewById<HiveWebView>(Resource.getViewId(activity, "social_HiveWebview"))

        val progressSpinner = dialog.findViewById<ProgressBar>(Resource.getViewId(activity, "social_HiveSpinner"))

        closeButton = dialog.findViewById<ImageView>(Resource.getViewId(activity, "social_BackToGameArrow"))

        closeButtonText = dialog.findViewById<TextView>(Resource.getViewId(activity, "social_BackToGame"))

        // Must run after topLayout, closeButton and closeButtonText are found, since it resizes
        // them.
        updateNativeTopBar()

        progressSpinner.visibility = View.GONE

        val endColor = Color.argb(117, 255, 255, 255)
        val startColor = Color.WHITE
        val arrowEndColor = Color.argb(117, 0, 0, 0)
        val arrowStartColor = Color.TRANSPARENT
        val animationDuration = 150

        // Pressing fades the text from white to alpha 117 white and the arrow from transparent to
        // alpha 117 black; the reverse animation restores them.
        closeButtonTextAnimation = ColorAnimation(closeButtonText, startColor, endColor, animationDuration.toLong())
        closeButtonAnimation = ColorAnimation(closeButton, arrowStartColor, arrowEndColor, animationDuration.toLong())

        closeButtonText.setOnTouchListener { _, event ->
            onCloseButtonTouch(event, animationDuration.toLong())
        }

        // Shifts x by the arrow's distance from the text, e.g. text left 800, arrow left 900,
        // touch x 5 becomes 105, then 800 + 105 = 905 falls inside hitRect.
        closeButton.setOnTouchListener { _, event ->
            event.setLocation(
                event.x + (closeButton.left - closeButtonText.left), event.y
            )
            onCloseButtonTouch(event, animationDuration.toLong())
        }
        createWebView(webView, strURL, postData)

        return dialog
    }

    // Scales a top bar size by the display width in dp
    private fun setTopBarSize(pixel: Int, isText: Boolean): Int {
        val realSize: Point
        val displayMetrics = activity.resources.displayMetrics
        // In multi-window mode the window's own display size is used instead of the full physical
        // screen.
        if (activity.isInMultiWindowMode) {
            realSize = Android.getDisplaySize(activity)
        } else {
            realSize = Android.getRealDisplaySize(activity)
        }
        var size = 0f
        var widthDp: Float
        var heightDp: Float

        // Width and height are both in dp. Orientation comes from comparing them.
        widthDp = realSize.x / displayMetrics.density
        heightDp = realSize.y / displayMetrics.density

        // Landscape and portrait use separate width breakpoints; the first threshold the width
        // reaches picks the divisor, and narrower screens get a larger one.
        if (widthDp > heightDp) { // Landscape
            if (widthDp >= 1024f) {
                size = pixel.toFloat() / 1f
            } else if (widthDp >= 768f) {
                size = pixel.toFloat() / 1.25f
            } else if (widthDp >= 736f) {
                size = pixel.toFloat() / 1.3043479f
            } else if (widthDp >= 640f) {
                size = pixel.toFloat() / 1.5f
            } else if (widthDp >= 568f) {
                size = pixel.toFloat() / 1.6901408f
            } else {
                size = pixel.toFloat() / 2f
            }
        } else { // Portrait
            if (widthDp >= 640f) {
                size = pixel.toFloat() / 1f
            } else if (widthDp >= 600f) {
                size = pixel.toFloat() / 1.0666667f
            } else if (widthDp >= 480f) {
                size = pixel.toFloat() / 1.3333334f
            } else if (widthDp >= 414f) {
                size = pixel.toFloat() / 1.5458937f
            } else if (widthDp >= 360f) {
                size = pixel.toFloat() / 1.7777778f
            } else {
                size = pixel.toFloat() / 2f
            }
        }

        // Example: portrait at 400 dp wide picks 1.7777778, so 68 becomes 38.25, floored to 38 and
        // converted from dp to px; text sizes skip the floor and conversion, so 28 becomes 15.75
        // rounded to 16.
        return Math.round(
            if (isText) {
                size
            } else {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Math.floor(size.toDouble()).toFloat(), displayMetrics
                )
            }
        )
    }

    private fun updateNativeTopBar() {
        // Top bar height, arrow width, arrow height and both right margins go through dp
        // conversion; only the text size stays unconverted.
        topLayout.layoutParams.height = setTopBarSize(68, false)

        var params = closeButton.layoutParams as RelativeLayout.LayoutParams
        params.width = setTopBarSize(16, false)
        params.height = setTopBarSize(26, false)
        params.rightMargin = setTopBarSize(20, false)

        params = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        params.rightMargin = setTopBarSize(10, false)

        // The plain textSize setter takes scaled pixels (sp), so the rounded value is applied as
        // sp.
        closeButtonText.textSize = setTopBarSize(28, true).toFloat()

        topLayout.invalidate()

    }

    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    fun isShowing(): Boolean {
        // Returns false rather than throwing if the dialog was never assigned.
        return if (this::webViewDialog.isInitialized) webViewDialog.isShowing else false
    }

    fun show() {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show")

        // Posted to the main looper, so show() can be called from any thread; the dialog only
        // appears on a later turn of that loop.
        Handler(Looper.getMainLooper()).post {
            webViewDialog.show()
        }

    }

    constructor(
        activity: Activity,
        url: String,
        postData: String,
        onPostWebViewListener: AuthLoginCenterSelectDialogListener?
    ) {
        LoggerImpl.dL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")

        // The activity and listener must be set before onCreateWebViewDialog, which reads activity
        // for resources and context.
        this.activity = activity
        authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)

    }

    constructor(
        activity: Activity,
        url: String,
        postData: String,
        scheme: String,
        host: String,
        onPostWebViewListener: AuthLoginCenterSelectDialogListener?
    ) {
        LoggerImpl.dL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")

        this.activity = activity
        // Scheme and host are stored before the dialog is built, since building it starts the page
        // load whose scheme URLs they are compared against.
        this.scheme = scheme
        this.host = host
        authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }
}
