/*
 * Runs a phone-based identity check: the user picks a country code, types a number and sends it,
 * then enters the received code and confirms it. onSend and onActive pack the inputs into a Bundle
 * and post them to the listener, and the caller reports results back through setSendError and
 * setVerifyError. A successful send restarts a 180-second CountDownTimer that shows the time left
 * and unlocks the code field. A retry is allowed after 30 seconds, and when time runs out the code
 * field locks. All screen state lives in boolean flags, and refresh copies them onto the views on
 * the UI thread, only while the screen is showing.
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

import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.data.CountryNumber
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityListener
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect

class A3_VerifyIdentityUi(parentActivity: Activity) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a3_verify_identity) {

    private var spinner: Spinner? = null
    private var inputNewPhoneNumber: EditText? = null
    private var authCodeInput: EditText? = null
    private var send: TextView? = null
    private var timeLimit: TextView? = null
    private var errorMessage1: TextView? = null
    private var errorMessage2: TextView? = null
    /**
     * Controls both the spinner and the number field. It starts true so a number can be entered at
     * first, and onSend sets it false.
     */
    private var isInputNumberActive: Boolean = true
    /**
     * The code field stays locked until setSendError(false) reports a successful send, and it
     * locks again when the timer expires.
     */
    private var isInputAuthCodeActive: Boolean = false
    /**
     * Tracks whether the code field holds non-blank text. refresh uses it as the only input for
     * the confirm state.
     */
    private var isInputNotEmpty: Boolean = false
    /**
     * Tracks whether the send button is enabled. It is kept in step with whether the number field
     * is non-blank, but only while that field is unlocked.
     */
    private var isSendActive: Boolean = false
    private var isSendError: Boolean = false
    private var isVerifyError: Boolean = false

    private var countDownTimer: CountDownTimer? = null

    /**
     * Holds either the "mm:ss" time left or the expiry text. It stays empty until the first tick,
     * and while it is blank refresh hides the label.
     */
    private var timeTick: String = ""

    // 휴대폰 번호, 인증 요청
    internal fun onSend() {
        // If no item is selected, Kotlin's nullable toString turns the null into the text "null".
        val phoneCode: String = spinner?.selectedItem.toString()
        val phoneNumber: String = inputNewPhoneNumber?.text.toString()
        val keyValue = Bundle().apply {
            putString("phoneCode", phoneCode)
            putString("phoneNumber", phoneNumber)
        }
        isInputNumberActive = false
        isSendActive = false
        isSendError = false
        refresh()
        // Posting defers the listener call until the current main-thread work, such as this click,
        // has returned, so the fields are already locked when it runs.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityListener)?.onSend(keyValue)
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// Interface ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    @Deprecated(
        message = "Override function",
        replaceWith = ReplaceWith("show(listener: OnVerifyIdentityListener?)")
    )
    override fun show(listener: OnBaseButtonListener?) {
    }

    fun show(listener: OnVerifyIdentityListener?) {
        super.show(listener)
    }

    // 오류 처리후 재시도
    fun setSendError(isError: Boolean, message: String? = null) {
        // On error, the number field and send button unlock so the user can correct the number and
        // send again. The code field state is left unchanged.
        if (isError) { // 오류
            isInputNumberActive = true
            isSendActive = true
        } else { // 재시도
            // On success, the countdown restarts, the number input locks until the 30-second retry
            // point in onTick, and code entry opens.
            setTimerReset()
            isInputNumberActive = false
            isSendActive = false
            isInputAuthCodeActive = true
        }
        isSendError = isError
        sendErrorMessage = message
        refresh()
    }

    /**
     * When this is null, refresh falls back to the hive_device_management_130 string.
     */
    private var sendErrorMessage: String? = null

    // 타이머 사용 종료
    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            // 제한시간 문구 종료
            countDownTimer?.cancel()
            timeTick = ""
            timeLimit?.visibility = View.GONE
            refresh()
        }
    }

    // 타이머 재시작
    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            // 제한시간 문구 재사용
            countDownTimer?.cancel()
            countDownTimer?.start()
            timeLimit?.visibility = View.VISIBLE
            authCodeInput?.setText("")
            isVerifyError = false
            refresh()
        }
    }

    /**
     * Called by the caller with the outcome of the code check. A null message shows the default
     * text, and false hides the error.
     */
    fun setVerifyError(isError: Boolean, message: String? = null) {
        isVerifyError = isError
        verifyErrorMessage = message
        refresh()
    }

    private var verifyErrorMessage: String? = null

    /**
     * Cancelling the timer stops ticks and the expiry callback from touching views after the
     * screen closes.
     */
    override fun finish() {
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * This is the confirm action. It sends the entered code under the key "code" and clears any
     * earlier verification error before the result comes back.
     */
    override fun onActive() {
        val code: String = authCodeInput?.text.toString()
        val keyValue = Bundle().apply {
            putString("code", code)
        }
        isVerifyError = false
        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(keyValue)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // 국가번호 선택
        spinner = activity.findViewById(R.id.hive_device_management_phone_code_spinner) as Spinner
        val spinnerAdapter = ArrayAdapter<String>(activity, R.layout.hive_device_management_a3_spinner_item).apply {
            for (countryNumber in CountryNumber.uniqueCountryNumber) {
                // Each unique country number becomes an entry such as "+82". Its position is what
                // the index lookup below relies on.
                add("+${countryNumber.toInt()}")
            }
        }
        spinner!!.adapter = spinnerAdapter
        // The spinner is preselected from the configured country, so onSend sends that code unless
        // the user changes it.
        spinner!!.setSelection(CountryNumber.findCountryNumberIndexFromCountryCode(Configuration.hiveCountry))

        // 휴대폰 번호 입력
        inputNewPhoneNumber = activity.findViewById(R.id.hive_device_management_button_input_1) as EditText
        inputNewPhoneNumber!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val isInputNotEmpty: Boolean = !s.isNullOrBlank()
                // This only acts while the number field is unlocked and the non-blank state
                // actually changes, so typing more digits does not trigger a refresh.
                if (isInputNumberActive && isSendActive != isInputNotEmpty) {
                    isSendActive = isInputNotEmpty
                    refresh()
                }
            }
        })
        errorMessage1 = activity.findViewById(R.id.hive_device_management_error_message_1) as TextView
        errorMessage1?.visibility = View.GONE
        send = (activity.findViewById(R.id.hive_device_management_send_verification_code_button) as TextView).apply {
            setTouchEffect {
                Logger.d("[DeviceManagement] $tag - sendButton()")
                onSend()
            }
        }
        timeLimit = activity.findViewById(R.id.hive_device_management_time_limit) as TextView
        timeLimit?.text = timeTick
        // 인증번호 입력
        authCodeInput = activity.findViewById(R.id.hive_device_management_button_input_2) as EditText
        authCodeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val isInputNotEmpty: Boolean = !s.isNullOrBlank()
                // The qualified name is needed because the local val shadows the field. refresh
                // runs only when the non-blank state flips.
                if (this@A3_VerifyIdentityUi.isInputNotEmpty != isInputNotEmpty) {
                    this@A3_VerifyIdentityUi.isInputNotEmpty = isInputNotEmpty
                    refresh()
                }
            }
        })
        errorMessage2 = activity.findViewById(R.id.hive_device_management_error_message_2) as TextView
        errorMessage2?.visibility = View.GONE

        // 인증 대기 시간(3분) 초과
        if (countDownTimer == null) {
            // The timer runs for 180000 ms in total and ticks every 1000 ms. It is started only
            // through setTimerReset.
            countDownTimer = object : CountDownTimer(180000, 1000) {
                override fun onFinish() {
                    launchActivity?.let { launchActivity ->
                        launchActivity.runOnUiThread {
                            // 시간 초과
                            timeTick = launchActivity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            authCodeInput?.setText("")
                            isInputAuthCodeActive = false
                            this@A3_VerifyIdentityUi.setVerifyError(true, launchActivity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    val totalSeconds: Long = millisUntilFinished / 1000
                    val minute: Long = totalSeconds / 60
                    val second: Long = totalSeconds % 60
                    // For example, millisUntilFinished 125400 gives 125 seconds, which is 2
                    // minutes and 5 seconds, so the label shows "02:05". Values of 9 or less are
                    // zero-padded.
                    timeTick = "${if (minute > 9) "$minute" else "0$minute"}:${if (second > 9) "$second" else "0$second"}"
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }
                    // Once fewer than 150 of the 180 seconds remain, 30 seconds after the send,
                    // the number field unlocks again for a retry, and the send button with it
                    // while a number is entered. This runs on every later tick, so while the
                    // timer runs it overrides the lock set by onSend.
                    if (totalSeconds < 150) { // 30초 시점에 재시도
                        isInputNumberActive = true
                        // While a number is typed, the send button enables together with the
                        // field. If the field is blank, the button stays disabled.
                        isSendActive = inputNewPhoneNumber?.text?.isNotBlank() ?: false
                    }
                    refresh()
                }
            }
        }
        refresh()
    }

    override fun refresh() {
        // When the screen is not showing, nothing is applied to the views. The flags keep their
        // values, and the next refresh while showing applies them.
        if (isShowing) {
            launchActivity?.let { launchActivity ->
                launchActivity.runOnUiThread {
                    spinner?.isEnabled = isInputNumberActive
                    inputNewPhoneNumber?.isEnabled = isInputNumberActive

                    // 재시도(send) 버튼 활성/비활성
                    if (isSendActive) {
                        send?.isEnabled = true
                        // The theme attribute is first resolved to a resource id, then loaded as a
                        // drawable, so the button look follows the active theme.
                        val activeBackground = ContextCompat.getDrawable(launchActivity, TypedValue().run {
                            launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, this, true)
                            resourceId
                        })
                        send?.background = activeBackground
                        TypedValue().apply {
                            launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, this, true)
                            val color = ContextCompat.getColor(launchActivity, resourceId)
                            send?.setTextColor(color)
                        }
                    } else {
                        val inactiveBackground = ContextCompat.getDrawable(launchActivity, TypedValue().run {
                            launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, this, true)
                            resourceId
                        })
                        send?.background = inactiveBackground
                        TypedValue().apply {
                            launchActivity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, this, true)
                            val color = ContextCompat.getColor(launchActivity, resourceId)
                            send?.setTextColor(color)
                        }
                        send?.isEnabled = false
                    }

                    // 재전송 오류 메세지
                    errorMessage1?.let { textView ->
                        if (isSendError) {
                            // An explicit message from setSendError takes precedence over the
                            // default string.
                            textView.text = sendErrorMessage
                                ?: launchActivity?.getString(R.string.hive_device_management_130)
                            textView.visibility = View.VISIBLE
                        } else {
                            textView.visibility = View.GONE
                        }
                    }

                    // 제한시간
                    timeLimit?.text = timeTick
                    // A blank value hides the label. This is the state before the first tick.
                    if (timeTick.isBlank()) {
                        timeLimit?.visibility = View.GONE
                    } else {
                        timeLimit?.visibility = View.VISIBLE
                    }

                    // 인증번호 입력
                    authCodeInput?.isEnabled = isInputAuthCodeActive
                    // 인증 오류 메세지
                    errorMessage2?.let { textView ->
                        if (isVerifyError) {
                            textView.text = verifyErrorMessage
                                ?: launchActivity?.getString(R.string.hive_device_management_130)
                            textView.visibility = View.VISIBLE
                        } else {
                            textView.visibility = View.GONE
                        }
                    }

                    // 확인 버튼 활성/비활성
                    isActive = isInputNotEmpty

                    super.refresh()
                }
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }
}
