/*
 * Builds an AlertDialog popup from a message, up to two labelled buttons and a cancel callback,
 * all collected on a Builder and applied in create.
 */
package com.galvivo.ui.dialog

import android.app.AlertDialog
import android.content.Context

/** Message popup with a main and an optional sub button; both close it. */
class HiveDefaultPopupDialog private constructor(context: Context) : AlertDialog(context) {

    class Builder(private val context: Context) {
        private var message: String? = null
        private var mainButton: Pair<String, () -> Unit>? = null
        private var subButton: Pair<String, () -> Unit>? = null
        private var cancelListener: (() -> Unit)? = null

        fun setMessage(message: String) = apply { this.message = message }
        fun setMainButton(text: String, onClick: () -> Unit) = apply { mainButton = text to onClick }
        fun setSubButton(text: String, onClick: () -> Unit) = apply { subButton = text to onClick }
        fun setCancelListener(listener: () -> Unit) = apply { cancelListener = listener }

        /**
         * Each create makes a new dialog from the current settings; an unset button is not added,
         * so a popup can show no button at all.
         */
        fun create(): HiveDefaultPopupDialog = HiveDefaultPopupDialog(context).apply {
            setMessage(message)
            // AlertDialog dismisses the dialog after a button's click handler runs, so onClick
            // need not close it.
            mainButton?.let { (text, onClick) -> setButton(BUTTON_POSITIVE, text) { _, _ -> onClick() } }
            subButton?.let { (text, onClick) -> setButton(BUTTON_NEGATIVE, text) { _, _ -> onClick() } }
            // Runs only on a cancel such as back; a button click dismisses without cancelling, so
            // it does not reach this listener.
            cancelListener?.let { listener -> setOnCancelListener { listener() } }
        }
    }
}
