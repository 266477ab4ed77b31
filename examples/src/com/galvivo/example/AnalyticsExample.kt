package com.galvivo.example

import android.app.Activity
import com.galvivo.Analytics
import com.galvivo.Configuration
import com.galvivo.ResultAPI

/** The game's calls of this area's public entry points, each printed with its result. */
object AnalyticsExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        // the heartbeat and the logs run by themselves once the game forwards its lifecycle; the game tunes the log queue
        Configuration.analyticsQueueLimit = 30
        Configuration.analyticsSendLimit = 10
        Configuration.analyticsSendCycleSeconds = 2f
        show("Configuration.analyticsQueueLimit / SendLimit / SendCycleSeconds",
            "${Configuration.analyticsQueueLimit} / ${Configuration.analyticsSendLimit} / ${Configuration.analyticsSendCycleSeconds}")
        // asks the player only for consents missing or expired; the answer arrives when the player confirms or closes
        Analytics.showConsentModeIfRequire(activity, true, null, object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: ResultAPI, consentStatus: List<Analytics.ConsentMode.ConsentStatus>?) =
                show("Analytics.showConsentModeIfRequire", "$result, $consentStatus")
        })
    }
}
