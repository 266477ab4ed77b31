package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare
import org.json.JSONObject

/**
 * Platform features for games: the share sheet, runtime permission requests, installing a
 * downloaded in-app update and an in-app browser.
 */
object PlatformHelper {
    @JvmStatic
    val TAG: String = PlatformHelper::class.java.simpleName

    interface PlatformHelperListener {
        fun onShare(isSuccess: Boolean?)
    }

    interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }

    fun interface InAppBrowserListener {
        fun onInAppBrowser(result: ResultAPI)
    }

    /** What the in-app browser opens. */
    class InAppBrowserParam(val url: String) {
        companion object {
            /** Reads {"url": ...}; null when the text is not JSON or has no url. */
            fun createFromJson(json: String): InAppBrowserParam? =
                runCatching { JSONObject(json).optString("url") }.getOrNull()?.takeIf { it.isNotBlank() }?.let { InAppBrowserParam(it) }
        }
    }

    fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
        LoggerImpl.apiCalledLog(TAG, "shareType = ${platformShare.shareType}")
        PlatformHelperImpl.share(platformShare, listener)
    }

    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "requests = $requests")
        PlatformHelperImpl.requestUserPermissions(requests, listener)
    }

    /** Installs the update downloaded by the in-app update flow. */
    @JvmStatic
    fun completeUpdate(state: Int) {
        LoggerImpl.apiCalledLog(TAG, "state = $state")
        PlatformHelperImpl.completeUpdate(state)
    }

    fun showInAppBrowser(param: InAppBrowserParam, listener: InAppBrowserListener) {
        LoggerImpl.apiCalledLog(TAG, "url = ${param.url}")
        PlatformHelperImpl.showInAppBrowser(param, listener)
    }
}
