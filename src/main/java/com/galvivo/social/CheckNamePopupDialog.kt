/*
 * Builds one popup from string resources whose main button and cancellation both call onRetry,
 * while the sub button calls onExit. Show, dismiss and cancel are posted to the main looper, so
 * callers on any thread reach the dialog on the UI thread.
 */
package com.galvivo.social

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class CheckNamePopupDialog(context: Context, listener: CheckNameListener) {

    /**
     * A missing resource becomes an empty string, not null.
     */
    private val message: String =
        Resource.getString("hive_social_check_name_dialog_message") ?: ""

    private val yesButtonMessage: String =
        Resource.getString("hive_social_check_name_dialog_yes_btn_message") ?: ""

    private val noButtonMessage: String =
        Resource.getString("hive_social_check_name_dialog_no_btn_message") ?: ""

    /**
     * The dialog is created once at construction and reused by every later show, dismiss or
     * cancel.
     */
    private val checkNamePopupDialog: HiveDefaultPopupDialog = run {
        val builder = HiveDefaultPopupDialog.Builder(context).apply {
            setMessage(message)
            setMainButton(yesButtonMessage) {
                listener.onRetry()
            }
            setSubButton(noButtonMessage) {
                listener.onExit()
            }
            setCancelListener {
                listener.onRetry()
            }
        }
        builder.create()
    }

    /**
     * The result is whether the work was queued on the main thread, not whether the dialog
     * changed.
     */
    fun cancel(): Boolean =
        Handler(Looper.getMainLooper()).post {
            checkNamePopupDialog.cancel()
        }

    fun dismiss(): Boolean =
        Handler(Looper.getMainLooper()).post {
            checkNamePopupDialog.dismiss()
        }

    fun show(): Boolean =
        Handler(Looper.getMainLooper()).post {
            checkNamePopupDialog.show()
        }

    interface CheckNameListener {
        fun onRetry()
        fun onExit()
    }
}
