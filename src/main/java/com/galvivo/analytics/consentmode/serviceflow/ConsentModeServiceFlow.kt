/*
 * Opens ConsentModeUi on the activity with the given consent-mode data and turns the player's
 * action into one callback. Close and submit both finish the screen before the callback runs,
 * while the privacy-policy link leaves the screen open. On close the callback gets -6 with
 * CommonUnknown and an empty list.
 */
package com.galvivo.analytics.consentmode.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvivo.Analytics.ConsentMode as Consent
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.ConsentMode
import com.galvivo.analytics.consentmode.ui.ConsentModeUi
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.logger.LoggerImpl

/**
 * Shows the consent-mode screen and ends it: a submit stores each form's status (consented now
 * for the form's retention period) and returns them; a close stores nothing and returns none.
 */
internal class ConsentModeServiceFlow(private val activity: Activity, private val consentMode: Consent) {

    fun show(isRequire: Boolean, callback: (ResultAPI, List<Consent.ConsentStatus>) -> Unit) {
        val ui = ConsentModeUi(activity, consentMode)
        ui.show(isRequire, object : OnConsentModeUiListener {
            override fun onClose() {
                LoggerImpl.d("[ConsentModeServiceFlow] onClose")
                ui.finish()
                callback(ResultAPI(-6, ResultAPI.Code.CommonUnknown, "ConsentMode closed."), emptyList())
            }

            override fun onSubmit(consentMode: Consent) {
                // apply changes each form's own status object and returns it, so the list holds
                // the same objects as the submitted forms, now marked consented.
                val statusList = consentMode.formList.map { form -> form.consentStatus.apply { consent(form.retentionPeriod) } }
                LoggerImpl.d("[ConsentModeServiceFlow] onSubmit: $statusList")
                // The statuses are written before the screen finishes and before the callback
                // runs.
                ConsentMode.writeConsentStatus(statusList.toMutableList())
                ui.finish()
                callback(ResultAPI(), statusList)
            }

            override fun onPrivacyPolicy() {
                runCatching {
                    // Any failure here is only logged, such as no activity able to handle the view
                    // intent, and the screen stays open.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(consentMode.privacyPolicy)))
                }.onFailure { LoggerImpl.w("[ConsentModeServiceFlow] privacy policy not opened: $it") }
            }
        })
    }
}
