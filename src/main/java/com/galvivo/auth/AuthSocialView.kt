/*
 * Shows a web-based social or customer-support page that fills the given activity, and reports
 * back to a listener when that page is closed. The constructor sets the layout, wires the close
 * button, progress bar and WebView, and records the screen orientation; show() then picks a URL
 * from the subpath and loadUrlCI posts account and configuration data to it as a JSON body. Links
 * the page opens go through AuthSocialSchemeHandler: web links stay in the WebView, two c2shub
 * hosts are handled here, and any other link goes to an external app. The close button and back
 * navigation both end in dismiss(), which posts a cancel result to the listener on the main
 * thread. The constructor must have finished before show(), and show() sets the type that
 * loadUrlCI reads.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import org.json.JSONObject

class AuthSocialView {

    /**
     * Delegates to the main constructor first, so the views are built before additionalInfo is
     * set. This order is fine because additionalInfo is only read once show() runs.
     */
    constructor(
        activity: Activity,
        subPath: String,
        additionalInfo: String?,
        closeHandler: SocialHive.ShowHiveDialogDataListener
    ) : this(activity, subPath, closeHandler) {
        this.additionalInfo = additionalInfo
    }

    /**
     * Replaces the activity's content with the dialog layout, so the activity belongs to this view
     * from here on. The current requested orientation is saved so it can be restored after a
     * chatbot page forces portrait.
     */
    constructor(
        activity: Activity,
        subPath: String,
        closeHandler: SocialHive.ShowHiveDialogDataListener
    ) {
        this.activity = activity
        this.subpath = subPath
        this.closeHandler = closeHandler

        this.activity.setContentView(R.layout.hive_authv4_social_dialog)
        this.viewResizer = ViewResizer(activity)
        this.originOrientation = activity.requestedOrientation

        this.onCreateView()
        this.onCreateWebView()
    }

    private val TAG: String = AuthSocialView::class.java.simpleName
    private val activity: Activity
    private val subpath: String
    private val closeHandler: SocialHive.ShowHiveDialogDataListener
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    private lateinit var closeButton: HiveAnimationButton
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var webView: HiveWebView
    /**
     * Both are set only in show(). loadUrlCI reads type inside its posted block, so loading before
     * show() would throw UninitializedPropertyAccessException.
     */
    private lateinit var type: SocialHive.HiveDialogType
    private lateinit var url: String
    var viewResizer: ViewResizer? = null

    /**
     * Passed as the data argument of the close callback in dismiss().
     */
    private var closeParam: JSONObject? = null

    /**
     * Stays null unless the four-argument constructor is used. loadUrlCI reads it to add chatbot
     * or extra request data.
     */
    private var additionalInfo: String? = null

    inner class AuthSocialSchemeHandler : HiveSchemeHandler() {
        /**
         * Missing keys fall back to gallery, a 500 longest side, JPEG and quality 100. The picture
         * result is only logged here.
         */
        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$params]")

            LoggerImpl.dR(TAG, "handleGetPictureScheme")
            val type: String = params.optString("type", "gallery")
            val maxLongSize: Int = params.optInt("maxLongSize", 500)
            val outputFileType: String = params.optString("outputFileType", "JPEG")
            val quality: Int = params.optInt("quality", 100)

            // For example, type=camera opens the camera and no type opens the photo picker. Any
            // other type value does nothing.
            if (type == "camera") {
                HivePicture.getPictureFromCamera(
                    maxLongSize,
                    outputFileType,
                    quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            LoggerImpl.d(TAG, "getPictureFromCamera result = $result")
                        }
                    }
                )
            } else if (type == "gallery") {
                HivePicture.getPictureFromPhotoPicker(
                    maxLongSize,
                    outputFileType,
                    quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            LoggerImpl.d(TAG, "getPictureFromPhotoPicker result = $result")
                        }
                    }
                )
            }
        }

        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$params]")

            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")
            // optString returns an empty string when url is absent, so the view intent is still
            // attempted and may end in the toast.
            val outsideUrl: String = params.optString("url")
            try {
                val intent =
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse(outsideUrl))
                this@AuthSocialView.activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }

        /**
         * Returning true means the link was handled here; returning false lets the WebView load it
         * itself.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = Uri.parse(scheme.url)
                val urlScheme = uri.scheme
                val query = uri.query
                LoggerImpl.dL("schemeEvent uriScheme = $urlScheme, query = $query")

                // Splits the decoded query into string pairs. For example,
                // "type=camera&quality=80" becomes {"type":"camera","quality":"80"}, and optInt
                // later still reads "80" as 80. A pair without '=' is dropped, limit 2 keeps extra
                // '=' in the value (so "url=a=b" gives "a=b"), and a repeated key keeps its last
                // value.
                val json = JSONObject().apply {
                    if (query?.isNotBlank() == true) {
                        val params = query.split("&")
                        params.forEach {
                            val values = it.split("=", limit = 2)
                            if (values.size == 2) {
                                this.put(values[0], values[1])
                            }
                        }
                    }
                }
                when (urlScheme) {
                    "http", "https" -> {
                        // 흐름에 따라 Browser를 띄우지 않고 webView 처리
                        return false
                    }
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.dL("schemeEvent host = $host, path = $path")
                        // A c2shub link with any other host is not returned here and falls through
                        // to the external-app intent below.
                        when (host) {
                            "getpicture" -> {
                                handleGetPictureScheme(json)
                                return true
                            }
                            "openbrowser" -> {
                                handleOpenBrowserScheme(json)
                                return true
                            }
                        }
                    }
                }
                // Every link not handled above is sent to an external app. The method returns true
                // even when no app exists, so the WebView never loads such a link.
                try {
                    val intent = Intent(Intent.ACTION_VIEW).setData(uri)
                    this@AuthSocialView.activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                true
            } catch (e: java.lang.Exception) {
                false
            }
        }
    }

    inner class AuthSocialWebViewClient :
        HiveWebViewClient(AuthSocialSchemeHandler()) {
        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder().scheme(uri.scheme).authority(uri.authority).path(uri.path)
                .build().toString()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(
                TAG,
                "AuthSocialWebViewClient onPageFinished url = $url"
            )

            progressBar.hide()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(
                TAG,
                "AuthSocialWebViewClient onPageStarted url = $url"
            )

            progressBar.show()

            val pageUrl = getUrlWithoutParameters(url)
            // On leaving a chatbot page, the saved orientation is restored only if the activity is
            // still portrait. Orientations set any other way are left alone.
            if (pageUrl.contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?,
        ) {
            LoggerImpl.d(
                TAG,
                "AuthSocialWebViewClient receivedErrorEvent error($errorCode):$description}"
            )
            // showToast skips null or blank descriptions, so an error without text only gets
            // logged.
            showToast("Error : $description")
        }
    }

    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        // Posting queues the load on the WebView's UI thread, so this can be called from any
        // thread.
        webView.post { webView.loadUrl(url) }
    }

    /**
     * Builds the POST body inside the posted block, so the account and configuration values are
     * read when the load actually runs.
     */
    private fun loadUrlCI(url: String) {
        webView.post {
            val params = JSONObject().apply {
                put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                put(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
                put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
                // Only the MYINQUIRY type adds the anchor. Plain INQUIRY loads the same URL
                // without it.
                if (type == SocialHive.HiveDialogType.MYINQUIRY)
                    put(HiveKeys.KEY_anchor, "INQUIRIES")
                additionalInfo?.let {
                    // Compares the raw subpath, not type. An empty additionalInfo is sent as an
                    // empty string; otherwise it must parse as a JSON object, or JSONObject
                    // throws. For example, {"k":1} yields chatbot =
                    // {"action":"click_chatbot","param":{"k":1}}, stored as a string.
                    if (subpath == SocialHive.HiveDialogType.CHATBOT.value) {
                        val action = JSONObject()
                        action.put(HiveKeys.KEY_action, "click_chatbot")
                        if (it.isEmpty()) {
                            action.put(HiveKeys.KEY_param, it)
                        } else {
                            action.put(HiveKeys.KEY_param, JSONObject(it))
                        }
                        put(HiveKeys.KEY_chatbot, action.toString())
                    } else {
                        // Outside the chatbot path, an empty additionalInfo is left out of the
                        // body entirely.
                        if (it.isNotEmpty()) {
                            put(HiveKeys.KEY_additionalInfo, it)
                        }
                    }
                }
                (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)
                    ?.appendEventQueryParameters(this)
            }
            webView.postUrlCI(url, params.toString().toByteArray())
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView() {
        // These lookups depend on the layout set in the constructor, and the button's listener is
        // wired before the WebView exists.
        closeButton = activity.findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })
        progressBar = activity.findViewById(R.id.progressBar)
        // The bar stays hidden until onPageStarted shows it.
        progressBar.hide()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)
        webView.webViewClient = AuthSocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Console output from the page is only logged. Returning true marks the message as
            // handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(
                    TAG, "ConsoleMessage " +
                            "message = ${consoleMessage?.message()}, " +
                            "line = ${consoleMessage?.lineNumber()}"
                )
                return true
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            defaultTextEncodingName = "UTF-8"
            // The page is always fetched fresh rather than from the WebView cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }

    /**
     * Null or blank messages are ignored. runOnUiThread makes this callable from background
     * callbacks.
     */
    private fun showToast(message: String?) {
        if (!message.isNullOrBlank()) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun dismiss() {
        // The guard lets dismiss run even when the WebView was never assigned.
        if (::webView.isInitialized) {
            webView.stopLoading()
        }
        // The listener is called later on the main looper with a fixed -6 cancel result, whether
        // the close came from the button or from back navigation.
        Handler(Looper.getMainLooper()).post {
            closeHandler.onShowHiveDialogWithData(
                ResultAPI(
                    -6,
                    ResultAPI.Code.SocialHIVESocialDialogClosed,
                    "User Cancel"
                ), closeParam
            )
        }
    }

    fun onBackPressed(): Boolean {
        // Steps back one page in the WebView history when it can; otherwise it closes the view. It
        // always returns true, so the caller treats every back press as consumed.
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }

    /**
     * Defaults to the base request URL plus the subpath, with type INQUIRY. A subpath equal to the
     * MYINQUIRY value or to the INQUIRY value switches to the inquiry URL, and only MYINQUIRY also
     * sets the anchor.
     */
    fun show() {
        url = UrlManager.SocialWeb.undefinedRequest + subpath
        type = SocialHive.HiveDialogType.INQUIRY
        if (subpath == SocialHive.HiveDialogType.MYINQUIRY.value) {
            type = SocialHive.HiveDialogType.MYINQUIRY
            url = UrlManager.CustomerCenter.inquiry
        } else if (subpath == type.value) {
            url = UrlManager.CustomerCenter.inquiry
        }
        loadUrlCI(url)
    }
}
