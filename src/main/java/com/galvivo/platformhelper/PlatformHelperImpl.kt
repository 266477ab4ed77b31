/*
 * Bridges platform features to listener callbacks. share builds a send intent on the most recent
 * HiveActivity. requestUserPermissions and showInAppBrowser each launch a HiveUiActivity whose
 * OnActivityLifecycle object does the work in onCreate and answers its listener when that screen
 * finishes. completeUpdate only forwards to AppUpdate and logs the outcome. A failure in share is
 * logged and reported as false instead of being thrown.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.service.databinding.HiveFullscreenWebviewBinding
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler
import java.io.File

object PlatformHelperImpl {
    /**
     * Ties onRequestPermissionsResult back to the request made in onCreate; results that carry any
     * other code are ignored.
     */
    private const val REQUEST_CODE_PERMISSIONS = 0x4e01

    /**
     * Opens the share sheet with subject and text; for MEDIA the files in media are attached
     * through the app's FileProvider ("<package>.provider"). isSuccess says whether the sheet opened.
     */
    fun share(platformShare: PlatformShare, listener: PlatformHelper.PlatformHelperListener) {
        // Any exception in the block sets isSuccess to false, for example a media path outside the
        // FileProvider's roots (getUriForFile rejects it) or no app able to take the chooser.
        val isSuccess = runCatching {
            val activity = HiveActivity.recentActivity
            // Shares that are not MEDIA, and MEDIA shares with null media, attach nothing and go
            // out as plain text.
            val uris = if (platformShare.shareType == PlatformShare.MEDIA) {
                platformShare.media.orEmpty().map {
                    FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(it))
                }
            } else emptyList()
            // Example: two media paths give ACTION_SEND_MULTIPLE with an ArrayList extra, while
            // one path gives ACTION_SEND with a single EXTRA_STREAM.
            val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
                type = if (uris.isEmpty()) "text/plain" else "*/*"
                putExtra(Intent.EXTRA_SUBJECT, platformShare.subject)
                putExtra(Intent.EXTRA_TEXT, platformShare.text)
                when (uris.size) {
                    0 -> {}
                    1 -> putExtra(Intent.EXTRA_STREAM, uris[0])
                    else -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
                }
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(intent, platformShare.subject))
        }.onFailure { LoggerImpl.w(PlatformHelper.TAG, "share failed: $it") }.isSuccess
        // true only means the chooser was started, not that anything was actually shared.
        listener.onShare(isSuccess)
    }

    /** Asks Android for the permissions in a screen of its own; the answer splits them into granted and denied. */
    fun requestUserPermissions(requests: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        // Android refuses an empty request with an exception: answer at once, nothing granted or denied
        if (requests.isEmpty()) {
            LoggerImpl.w(PlatformHelper.TAG, "requestUserPermissions: no permission requested")
            listener.onRequestUserPermissions(ResultAPI(), emptyList(), emptyList())
            return
        }
        // The system dialog is hosted by its own HiveUiActivity, so the result arrives in this
        // lifecycle object and not in the game's activity.
        HiveUiActivity.launch(HiveActivity.recentActivity, null, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                ActivityCompat.requestPermissions(activity, requests.toTypedArray(), REQUEST_CODE_PERMISSIONS)
            }

            override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                if (requestCode != REQUEST_CODE_PERMISSIONS) return
                // A permission with no matching result counts as not granted. Example: permissions
                // [A, B] with results [GRANTED] give granted [A] and denied [B].
                val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
                // The host screen finishes before the listener is told.
                activity.finish()
                listener.onRequestUserPermissions(ResultAPI(), granted, permissions.filter { it !in granted })
            }
        })
    }

    /**
     * state is only written to the log; the install outcome comes from AppUpdate's callback.
     */
    fun completeUpdate(state: Int) {
        AppUpdate.completeUpdate { LoggerImpl.i(PlatformHelper.TAG, "completeUpdate(state: $state) installed: $it") }
    }

    /** Shows param.url in a full-screen web view; its close button and the back key (with no page to go back to) close it. */
    fun showInAppBrowser(param: PlatformHelper.InAppBrowserParam, listener: PlatformHelper.InAppBrowserListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, null, object : OnActivityLifecycle() {
            // Both are set in onCreate; if onBackPressed or close ran earlier, the lateinit access
            // would throw.
            lateinit var activity: Activity
            lateinit var binding: HiveFullscreenWebviewBinding

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                this.activity = activity
                binding = HiveFullscreenWebviewBinding.inflate(activity.layoutInflater)
                activity.setContentView(binding.root)
                binding.hiveCloseButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() = close()
                })
                binding.hiveWebview.settings.javaScriptEnabled = true
                // Page loads and links go through HiveWebViewClient with a HiveSchemeHandler.
                binding.hiveWebview.webViewClient = HiveWebViewClient(HiveSchemeHandler())
                binding.hiveWebview.loadUrl(param.url)
            }

            override fun onBackPressed(): Boolean {
                if (binding.hiveWebview.canGoBack()) binding.hiveWebview.goBack() else close()
                // Returns true in both branches, whether it went back a page or closed.
                return true
            }

            // The close button and the back key both end here: the host finishes first, then the
            // listener gets an empty ResultAPI.
            fun close() {
                activity.finish()
                listener.onInAppBrowser(ResultAPI())
            }
        })
    }
}
