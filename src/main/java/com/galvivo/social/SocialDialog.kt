package com.galvivo.social

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.protocol.UrlManager
import com.galvivo.service.databinding.SocialDialogBinding
import com.galvivo.webview.HiveSchemeHandler
import org.json.JSONObject

/**
 * A full-screen social web page (layout social_dialog) posted the HiveGraph data. Closing it,
 * by its back-to-game bar or the back key, tells the listener once.
 */
class SocialDialog private constructor(activity: Activity, url: String, listener: SocialHive.ShowHiveDialogDataListener) {
    private val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)

    init {
        val binding = SocialDialogBinding.inflate(activity.layoutInflater)
        dialog.setContentView(binding.root)
        dialog.setOnDismissListener {
            listener.onShowHiveDialogWithData(ResultAPI(-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), null)
        }
        val close = View.OnClickListener { dialog.dismiss() }
        binding.socialBackToGame.setOnClickListener(close)
        binding.socialBackToGameArrow.setOnClickListener(close)
        binding.socialHiveWebview.settings.javaScriptEnabled = true
        binding.socialHiveWebview.webViewClient = object : HiveWebViewClient(HiveSchemeHandler()) {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                binding.socialHiveSpinner.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                binding.socialHiveSpinner.visibility = View.GONE
            }
        }
        binding.socialHiveWebview.postUrlCI(url, JSONObject(HiveGraph.defaultData).toString().toByteArray())
    }

    /** Any thread may call it. */
    fun show() {
        Handler(Looper.getMainLooper()).post { dialog.show() }
    }

    companion object {
        /** The social web's logout page, which ends the social session on the server's side. */
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog =
            SocialDialog(activity, UrlManager.SocialWeb.logout, listener)
    }
}
