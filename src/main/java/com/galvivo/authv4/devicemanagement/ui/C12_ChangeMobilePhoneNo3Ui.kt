/*
 * Drives a screen for changing the mobile phone number: the user picks a country calling code,
 * enters a new number, requests a verification code, then types the received code and ticks a
 * confirmation box. View state is held in boolean flags and message fields, and user input, the
 * three-minute countdown and the outside calls setSendError and setChangeError mostly just update
 * those flags and call refresh, which repaints the views from them on the UI thread. A send
 * request leaves through onSend, and its result comes back through setSendError, whose success
 * path restarts the countdown and unlocks the code field. onActive hands the typed code to the
 * listener.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.data.CountryNumber
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

/**
 * hiddenPhoneNumberText is shown as-is in a non-editable text view and is never changed by this
 * class.
 */
class C12_ChangeMobilePhoneNo3Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c12_change_mobile_phone_no_3)
{
    private var hiddenPhoneNumber: TextView? = null
    private var spinner: Spinner? = null
    /**
     * Drives whether the send button is enabled and styled as active.
     */
    private var isSendActive = false
    private var inputNewPhoneNumber: EditText? = null
    private var errorMessage1: TextView? = null
    private var isSendError = false
    private var send: TextView? = null
    private var timeLimit: TextView? = null
    /**
     * Stays false until a send succeeds, and goes back to false when the countdown runs out.
     */
    private var isInputAuthCodeActive = false
    private var authCodeInput: EditText? = null
    private var errorMessage2: TextView? = null
    /**
     * Together with isChecked, this decides the isActive value set at the end of refresh.
     */
    private var isInputNotEmpty = false
    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    internal var isChecked = false
    private var moreButton: AppCompatImageView? = null
    /**
     * Starts true so the number can be typed; onSend sets it to false, and it turns true again on
     * a send error or once the countdown drops below 150 seconds.
     */
    private var isInputNumberActive = true
    /**
     * An empty value hides the time label; otherwise it holds "mm:ss" or the expiry text set in
     * onFinish.
     */
    private var timeTick = ""
    private var countDownTimer: CountDownTimer? = null
    private var isChangeError = false
    /**
     * When null, the error label falls back to a generic string resource; changeErrorMessage works
     * the same way.
     */
    private var sendErrorMessage: String? = null
    private var changeErrorMessage: String? = null

    /**
     * Cancelling first stops ticks that would otherwise keep changing state and calling refresh
     * after the screen closes.
     */
    override fun finish() {
        countDownTimer?.cancel()

        super.finish()
    }

    /**
     * The bundle captures the code text before anything else changes, and isChangeError is cleared
     * so an earlier error disappears. The listener call is posted to the main looper, so it runs
     * after the refresh work queued here.
     */
    override fun onActive() {

        val code = authCodeInput?.text.toString()
        val bundle = Bundle()
        bundle.putString("code", code)

        isChangeError = false

        refresh()

        Handler(Looper.getMainLooper()).post {
            val listener = this.listener
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        hiddenPhoneNumber = activity.findViewById<TextView>(R.id.hive_device_management_non_editable).apply {
            this.text = hiddenPhoneNumberText
        }

        spinner = activity.findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner).apply {
            val spinnerAdapter = ArrayAdapter<String>(activity, R.layout.hive_device_management_a3_spinner_item)

            // Every entry is "+" followed by the number, and onSend reads the selected item's
            // text, so the phone code it sends includes the "+".
            CountryNumber.uniqueCountryNumber.forEach {
                spinnerAdapter.add("+${it}")
            }

            adapter = spinnerAdapter
            // The initial selection is the index that CountryNumber looks up for the configured
            // country.
            setSelection(CountryNumber.findCountryNumberIndexFromCountryCode(Configuration.hiveCountry))
        }

        inputNewPhoneNumber = activity.findViewById<EditText>(R.id.hive_device_management_button_input_1).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // Refreshes only when the field flips between blank and non-blank, not on every
                // keystroke. Edits are ignored while number input is locked after a send; onTick
                // recomputes isSendActive from the text when it unlocks.
                override fun afterTextChanged(s: Editable?) {
                    val isActive = s?.isNotBlank() ?: false
                    if (isInputNumberActive && isSendActive != isActive) {
                        isSendActive = isActive

                        refresh()
                    }
                }
            })
        }

        errorMessage1 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_1).apply {
            this.visibility = View.GONE
        }

        send = activity.findViewById<TextView>(R.id.hive_device_management_send_verification_code_button).apply {

            this.setTouchEffect {
                Logger.d("[DeviceManagement] ${this.tag} - sendButton()")
                onSend()
            }
        }

        timeLimit = activity.findViewById<TextView>(R.id.hive_device_management_time_limit).apply {
            this.text = timeTick
        }

        authCodeInput = activity.findViewById<EditText>(R.id.hive_device_management_button_input_2).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // Same flip detection for the code field, but without any lock, so it always
                // updates isInputNotEmpty.
                override fun afterTextChanged(s: Editable?) {
                    val isActive = s?.isNotBlank() ?: false
                    if (isInputNotEmpty != isActive) {
                        isInputNotEmpty = isActive

                        refresh()
                    }
                }
            })
        }

        errorMessage2 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_2).apply {
            this.visibility = View.GONE
        }

        // This layout, the check image and the sub-title text each flip the same isChecked flag,
        // so a tap on any of them toggles the box.
        checkLayout = activity.findViewById<ConstraintLayout>(R.id.hive_device_management_check_layout).apply {
            this.setOnClickListener {
                Logger.d("[DeviceManagement] ${this.tag} - checkButton()")

                isChecked = !isChecked

                refresh()
            }
        }

        checkButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_check).apply {

            this.setTouchEffect {
                Logger.d("[DeviceManagement] ${this.tag} - checkButton()")

                isChecked = !isChecked

                refresh()
            }
        }

        checkText = activity.findViewById<TextView>(R.id.hive_device_management_sub_title).apply {
            this.setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${this.tag} - checkText()")

                isChecked = !isChecked

                refresh()
            }
        }

        moreButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_more).apply {

            this.setTouchEffect {
                Logger.d("[DeviceManagement] ${this.tag} - moreButton()")
                onMore()
            }
        }

        // Created only once and not started here; setTimerReset starts it after a successful send.
        // It runs for 180000 ms and ticks every 1000 ms.
        if (countDownTimer == null) {
            countDownTimer = object : CountDownTimer(180000, 1000) {
                // On expiry the label shows the expiry text, the code field is cleared and
                // disabled, and setChangeError shows the expiry message, which also refreshes.
                override fun onFinish() {
                    val activity = launchActivity
                    if (activity != null) {
                        activity.runOnUiThread {
                            timeTick = activity.getText(R.string.hive_device_management_122).toString()

                            timeLimit?.text = timeTick

                            authCodeInput?.setText("")

                            isInputAuthCodeActive = false

                            setChangeError(true, activity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    // For example, 125400 ms left gives tick 125, min 2 and sec 5, so timeTick
                    // becomes "02:05".
                    val tick = millisUntilFinished / 1000
                    val min = tick / 60
                    val sec = tick % 60

                    // Values below 10 get a leading zero so both parts always have two digits.
                    timeTick = "${if (min > 9) min else "0${min}"}:${if (sec > 9) sec else "0${sec}"}"

                    val activity = launchActivity
                    if (activity != null) {
                        activity.runOnUiThread {
                            timeLimit?.text = timeTick
                        }
                    }

                    // allow requesting a new code once 30 seconds have passed
                    if (tick < 150) {
                        // This branch runs on every tick below 150, so the number field stays
                        // unlocked, and the send button follows whether the field currently has
                        // text.
                        isInputNumberActive = true
                        isSendActive = inputNewPhoneNumber?.text?.isNotBlank() ?: false
                    }

                    // Can be called from the timer callback because refresh itself switches to the
                    // UI thread.
                    refresh()
                }
            }
        }

        refresh()
    }


    /**
     * A call through the base listener type does nothing. The listener has to come through the
     * typed overload, because onSend and onMore only fire for an OnChangeMobilePhoneNo3Listener.
     */
    @Deprecated(message = "Override function", replaceWith = ReplaceWith("show(listener: OnChangeMobilePhoneNo3Listener?)"))
    override fun show(listener: OnBaseButtonListener?) {

    }

    fun show(listener: OnChangeMobilePhoneNo3Listener?) {
        super.show(listener)
    }

    /**
     * Rebuilds every view's enabled state, style, text and visibility from the flags, so calling
     * it repeatedly gives the same result. While the screen is not showing it only logs, and flag
     * changes made in that state appear on the next refresh.
     */
    override fun refresh() {
        if (isShowing) {
            val activity = launchActivity
            if (activity != null) {
                activity.runOnUiThread {
                    val isEnabled = isInputNumberActive

                    spinner?.isEnabled = isEnabled
                    inputNewPhoneNumber?.isEnabled = isEnabled

                    if (isSendActive) {
                        send?.isEnabled = true
                        val sendBackgroundAttrs = TypedValue()
                        // Background and text colour come from theme attributes, which are
                        // resolved to resource ids on each refresh.
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, sendBackgroundAttrs, true)
                        val sendBackground = ContextCompat.getDrawable(activity, sendBackgroundAttrs.resourceId)
                        send?.background = sendBackground

                        val sendColorAttrs = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, sendColorAttrs, true)
                        val sendColor = ContextCompat.getColor(activity, sendColorAttrs.resourceId)
                        send?.setTextColor(sendColor)
                    } else {
                        val sendBackgroundAttrs = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, sendBackgroundAttrs, true)
                        val sendBackground = ContextCompat.getDrawable(activity, sendBackgroundAttrs.resourceId)
                        send?.background = sendBackground

                        val sendColorAttrs = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, sendColorAttrs, true)
                        val sendColor = ContextCompat.getColor(activity, sendColorAttrs.resourceId)
                        send?.setTextColor(sendColor)

                        send?.isEnabled = false
                    }

                    // Shows sendErrorMessage, or the generic string when it is null.
                    if (isSendError) {
                        errorMessage1?.apply {
                            text = sendErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        }
                        errorMessage1?.visibility = View.VISIBLE
                    } else {
                        errorMessage1?.visibility = View.GONE
                    }

                    timeLimit?.text = timeTick
                    // A blank timeTick, as before the first send or after setTimerCancel, hides
                    // the label.
                    if (timeTick.isBlank()) {
                        timeLimit?.visibility = View.GONE
                    } else {
                        timeLimit?.visibility = View.VISIBLE
                    }

                    authCodeInput?.isEnabled = isInputAuthCodeActive

                    // Shows changeErrorMessage, or the generic string when it is null.
                    if (isChangeError) {
                        errorMessage2?.apply {
                            text = changeErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        }
                        errorMessage2?.visibility = View.VISIBLE
                    } else {
                        errorMessage2?.visibility = View.GONE
                    }

                    if (isChecked) {
                        val checkAttrs = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, checkAttrs, true)
                        val checkDrawable = ContextCompat.getDrawable(activity, checkAttrs.resourceId)
                        checkButton?.setImageDrawable(checkDrawable)
                    } else {
                        val checkAttrs = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, checkAttrs, true)
                        val checkDrawable = ContextCompat.getDrawable(activity, checkAttrs.resourceId)
                        checkButton?.setImageDrawable(checkDrawable)
                    }

                    // Becomes true only when a code has been typed and the box is ticked. It is
                    // set before super.refresh so the base refresh sees the current value.
                    isActive = isInputNotEmpty && isChecked

                    super.refresh()
                }
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }

    /**
     * Only forwards when the listener is the typed OnChangeMobilePhoneNo3Listener.
     */
    internal fun onMore() {
        val listener = this.listener
        if (listener != null && listener is com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener) {
            listener.onMore()
        }
    }

    /**
     * Reads the selected "+code" and the typed number, then locks the number field and send button
     * and clears any earlier send error before the listener is called. The listener call is
     * posted, so the locked state is applied first.
     */
    internal fun onSend() {
        val phoneCode = spinner?.selectedItem.toString()
        val phoneNumber = inputNewPhoneNumber?.text.toString()

        val bundle = Bundle()
        bundle.putString("phoneCode", phoneCode)
        bundle.putString("phoneNumber", phoneNumber)

        isInputNumberActive = false
        isSendActive = false

        isSendError = false

        refresh()

        Handler(Looper.getMainLooper()).post {
            val listener = this.listener
            if (listener != null && listener is com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener) {
                listener.onSend(bundle)
            }
        }
    }

    /**
     * Stops the countdown and empties timeTick, so the next refresh hides the time label.
     */
    private fun setTimerCancel() {
        val activity = launchActivity
        if (activity != null) {
            activity.runOnUiThread {
                countDownTimer?.cancel()

                timeTick = ""

                timeLimit?.visibility = View.GONE

                refresh()
            }
        }
    }

    /**
     * Cancelling before starting restarts the countdown from the full 180 seconds, not from where
     * it stopped. The old code and change error are cleared for the new attempt.
     */
    private fun setTimerReset() {
        val activity = launchActivity
        if (activity != null) {
            activity.runOnUiThread {
                countDownTimer?.cancel()
                countDownTimer?.start()

                timeLimit?.visibility = View.VISIBLE

                authCodeInput?.setText("")

                isChangeError = false

                refresh()
            }
        }
    }

    /**
     * Passing no message makes the error label use the generic string.
     */
    fun setChangeError(isError: Boolean, message: String? = null) {
        isChangeError = isError
        changeErrorMessage = message

        refresh()
    }

    /**
     * The error path reopens the number field and send button so the user can retry. The success
     * path restarts the countdown and switches to code entry.
     */
    fun setSendError(isError: Boolean, message: String? = null) {
        if (isError) {
            // error

            isInputNumberActive = true
            isSendActive = true
        } else {
            // normal

            setTimerReset()

            // The number field stays locked until onTick unlocks it at the 30-second point of the
            // new countdown.
            isInputNumberActive = false
            isSendActive = false
            isInputAuthCodeActive = true
        }

        isSendError = isError
        sendErrorMessage = message

        refresh()
    }
}
