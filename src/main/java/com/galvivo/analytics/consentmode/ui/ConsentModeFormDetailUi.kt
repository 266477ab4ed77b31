package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.app.AlertDialog
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

/** A form's title and description (HTML, links open) in a dialog over the consent-mode screen. */
class ConsentModeFormDetailUi(private val activity: Activity, private val title: String, private val description: String) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY))
            .setMessage(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(android.R.string.ok, null)
            .show()
            .findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
