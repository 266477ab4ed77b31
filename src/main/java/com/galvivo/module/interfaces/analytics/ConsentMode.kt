/*
 * Analytics consent-mode module contract with a settable default privacy policy URL. It has two
 * entry points over an activity that both answer through the listener: one always shows the
 * consent screen, and the other is conditional and takes a checkCmp flag.
 */
package com.galvivo.module.interfaces.analytics

import android.app.Activity
import com.galvivo.Analytics
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ConsentMode : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Consent_Mode

    var defaultPrivacyPolicyUrl: String

    fun showConsentMode(activity: Activity, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener)

    fun showConsentModeIfRequire(
        activity: Activity,
        checkCmp: Boolean,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    )
}
