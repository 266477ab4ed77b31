package com.galvivo.analytics.consentmode.ui.model

import com.galvivo.Analytics

/** The player's actions on the consent-mode screen. */
interface OnConsentModeUiListener {
    fun onClose()
    fun onSubmit(consentMode: Analytics.ConsentMode)
    fun onPrivacyPolicy()
}
