/*
 * Builds the popup from a MaintenanceModel and rebuilds it whenever bind() runs, so the views hold
 * no state of their own. The countdown value lives in a MaintenanceViewModel tied to the activity,
 * and the popup only observes it. Every way out (a button, the timer, the back key, dismiss or
 * cancel) goes through close(). close() acts only once, so whichever of these comes first decides
 * the outcome. show() must be called to put the view on screen.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProvider
import com.galvivo.core.startActivityCatching
import com.galvivo.service.R

/**
 * The maintenance (or blacklist) popup, a view that fills its activity: title, message, the time
 * left counting down (MaintenanceViewModel), the main button, the extra buttons and the customer
 * button. A button ends it with its action (OPEN_URL also opens its URL), the countdown running
 * out with TIMEOVER, and the back key or dismiss() without one. With an OnDismissListener the
 * listener is told and closes the host; in the view form the host activity is finished and
 * onClose called.
 */
class MaintenanceDialog private constructor(
    private val activity: Activity,
    private val model: MaintenanceModel,
    private val listener: OnDismissListener?,
    private val onClose: (() -> Unit)?
) : FrameLayout(activity), DialogInterface {

    constructor(activity: Activity, model: MaintenanceModel, listener: OnDismissListener) : this(activity, model, listener, null)

    /** The view form; [dimManagement] is the host's dimming, which the view leaves to its host. */
    constructor(activity: Activity, model: MaintenanceModel, onClose: () -> Unit, @Suppress("UNUSED_PARAMETER") dimManagement: Any?) :
        this(activity, model, null, onClose)

    enum class MaintenanceActionType(val value: Int) {
        UNDEFINED(-1), TIMEOVER(0), OPEN_URL(1), EXIT(2), DONE(3);

        companion object {
            /**
             * Looks up the action type for a number. UNDEFINED is never returned, so findValue(-1)
             * gives null, just like a number that matches no entry.
             */
            fun findValue(value: Int): MaintenanceActionType? = entries.firstOrNull { it.value == value && it != UNDEFINED }
        }
    }

    enum class MaintenanceDialogType { MAINTENANCE, BLACKLIST }

    class MaintenanceExtraButton(val action: MaintenanceActionType, val url: String, val text: String)

    /** remainTime is in seconds; 0 or less shows no countdown. htmlMessage, when given, is shown instead of message. */
    class MaintenanceModel(
        val title: String = "",
        val message: String = "",
        val ok: String = "",
        val action: MaintenanceActionType = MaintenanceActionType.EXIT,
        val url: String = "",
        remainTime: Int = 0,
        val extraButtons: List<MaintenanceExtraButton> = emptyList(),
        val type: MaintenanceDialogType = MaintenanceDialogType.MAINTENANCE,
        val htmlMessage: String = "",
        val customerButton: String = "",
        val customerLink: String = ""
    ) {
        /**
         * Holds the constructor's remainTime under this name. It is read in init, to decide
         * whether to observe the countdown, and in bind, to redraw the current value.
         */
        val remainingTime: Int = remainTime
    }

    interface OnDismissListener {
        fun onDismiss(dialog: DialogInterface)
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType)
    }

    /**
     * Set by the first close(). Any later button tap, TIMEOVER or dismiss is then ignored, so the
     * listener or host hears about the end only once.
     */
    private var isDismissed = false
    private var timeView: TextView? = null
    /**
     * Null when the host is not a ComponentActivity; in that case no countdown is shown. Because
     * the provider is scoped to the activity, the same view model and its time survive a rebind.
     */
    private val viewModel: MaintenanceViewModel? = (activity as? ComponentActivity)?.let {
        ViewModelProvider(it, MaintenanceViewModel.Factory(model))[MaintenanceViewModel::class.java]
    }

    init {
        // Lets the view take focus in touch mode, which the requestFocus() in onAttachedToWindow
        // needs before the key listener can receive the back key.
        isFocusableInTouchMode = true
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) dismiss()
            // The back key is consumed on both its down and up events, but dismiss() runs only on
            // the up event, so one press closes the popup once.
            keyCode == KeyEvent.KEYCODE_BACK
        }
        bind()
        // observe() needs a LifecycleOwner, hence the ComponentActivity check. With no remaining
        // time the observer is never added, so TIMEOVER can never fire.
        if (model.remainingTime > 0 && activity is ComponentActivity) {
            viewModel?.remainingTime?.observe(activity) { time ->
                if (time < 0) close(MaintenanceActionType.TIMEOVER) else showTime(time)
            }
            viewModel?.updateRemainingTime()
        }
    }

    private fun bind() {
        // Removes the old views first, so a rebind after a configuration change does not stack a
        // second layout on the first.
        removeAllViews()
        LayoutInflater.from(context).inflate(R.layout.hive_maintenance_popup, this, true)
        findViewById<TextView>(R.id.hive_maintenance_title).text = model.title
        findViewById<TextView>(R.id.hive_maintenance_message).apply {
            text = if (model.htmlMessage.isBlank()) model.message else HtmlCompat.fromHtml(model.htmlMessage, HtmlCompat.FROM_HTML_MODE_LEGACY)
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Re-read on each bind, because the old time view is discarded along with the rest of the
        // layout.
        timeView = findViewById(R.id.hive_maintenance_time)
        val buttons = findViewById<LinearLayout>(R.id.hive_maintenance_buttons)
        fun addButton(text: String, onClick: () -> Unit) = buttons.addView(
            Button(context).apply {
                this.text = text
                isAllCaps = false
                setOnClickListener { onClick() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addButton(model.ok.ifBlank { context.getString(R.string.hive_maintenance_ok) }) { onAction(model.action, model.url) }
        model.extraButtons.forEach { button -> addButton(button.text) { onAction(button.action, button.url) } }
        // The customer button only opens its link and never calls close(), so the popup stays up
        // after it is tapped.
        if (model.customerButton.isNotBlank()) addButton(model.customerButton) { openUrl(model.customerLink) }
        // Redraws the time the view model already holds, so a rebind does not leave the new time
        // view empty until the next tick. A value below zero is skipped, since that value ends the
        // popup through the observer.
        viewModel?.remainingTime?.value?.takeIf { model.remainingTime > 0 && it >= 0 }?.let { showTime(it) }
    }

    private fun showTime(seconds: Int) {
        timeView?.apply {
            visibility = VISIBLE
            // Splits the seconds into hours, minutes and seconds. For example, 3725 gives
            // 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 = 5, shown as 01:02:05.
            text = context.getString(R.string.hive_maintenance_remaining_time,
                String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
        }
    }

    private fun openUrl(url: String) {
        // A blank URL opens nothing. This applies to the customer link and to OPEN_URL buttons
        // alike.
        if (url.isNotBlank()) activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun onAction(action: MaintenanceActionType, url: String) {
        // Only OPEN_URL opens anything; every action, OPEN_URL included, then closes the popup
        // with that action.
        if (action == MaintenanceActionType.OPEN_URL) openUrl(url)
        close(action)
    }

    private fun close(action: MaintenanceActionType?) {
        if (isDismissed) return
        isDismissed = true
        when {
            // In the view form there is no listener, so the action is not reported: the host
            // activity is finished and onClose runs, whatever the cause.
            listener == null -> {
                activity.finish()
                onClose?.invoke()
            }
            // A null action comes from dismiss(), cancel() or the back key, and is reported
            // without a button action.
            action == null -> listener.onDismiss(this)
            else -> listener.onDismissWithButtonAction(this, action)
        }
    }

    /** Puts the popup on its activity. */
    fun show() {
        // Replaces the activity's whole content with this popup.
        activity.setContentView(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFocus()
    }

    /**
     * dismiss() and cancel() both close without an action, so a listener sees them the same way.
     */
    override fun dismiss() = close(null)

    override fun cancel() = close(null)

    /** Lays the popup out again for the new configuration. */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // Only rebuilds the views. The countdown observer was added once in init and keeps
        // updating the newly found time view.
        bind()
    }
}
