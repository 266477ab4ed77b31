/*
 * Shows the review URL in a JavaScript-enabled web view inside the host activity. The close button
 * only finishes the activity, so the listener hears nothing until onDestroy. The spinner hides
 * once the page has loaded. onDestroy always reports a plain success, whatever the page showed,
 * and clears AuthImpl's terms flag.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.service.databinding.HiveAuthv4TermsDialogBinding
import com.galvivo.ui.OnActivityLifecycle

/**
 * The terms screen (hive_authv4_terms_dialog): the review URL in a web view with a spinner until the
 * page has loaded. The close button or back key closes it, and the listener then gets success.
 */
internal class ShowTermsCallback(
    private val reviewUrl: String?,
    private val listener: Auth.AuthShowTermsListener,
    private val callMethodName: String
) : OnActivityLifecycle() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val binding = HiveAuthv4TermsDialogBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)
        binding.hiveAuthv4CloseButton.setOnClickListener { activity.finish() }
        binding.hiveAuthv4Webview.run {
            settings.javaScriptEnabled = true
            // The scheme handler answers false for every scheme event, so this screen never acts
            // on one itself.
            webViewClient = object : HiveWebViewClient(object : SchemeHandler {
                override fun schemeEvent(view: WebView, scheme: Scheme) = false
            }) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Hidden after each finished page load, so it stays hidden after later
                    // navigation too.
                    binding.hiveAuthv4WebviewSpinner.visibility = View.GONE
                }
            }
            // A null review URL loads an empty string. Otherwise a mirror URL is used when
            // UrlManager returns one, and the URL as given when it returns null.
            loadUrl(reviewUrl.orEmpty().let { UrlManager.getMirrorUrl(it) ?: it })
        }
    }

    override fun onDestroy(activity: Activity) {
        // Cleared before the listener runs, so the listener can ask for the terms again without
        // being blocked by the flag.
        AuthImpl.isInProgressTerms = false
        // Success is reported however the screen ended, including after a failed page load.
        val api = ResultAPI()
        LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, api.toString())
        listener.onAuthShowTerms(api)
        super.onDestroy(activity)
    }
}
