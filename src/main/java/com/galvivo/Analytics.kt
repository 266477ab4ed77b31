package com.galvivo

import android.app.Activity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.core.HiveTime
import com.galvivo.module.HiveModuleManager
import java.util.Calendar
import org.json.JSONObject

/**
 * Entry point for analytics: the revenue types the SDK reports and the consent-mode dialog.
 */
object Analytics {
    const val TAG = "Analytics"

    /** One purchase as the providers and the analytics log report it. */
    class AnalyticsRevenue @JvmOverloads constructor(
        var revenue: Double = 0.0,
        var price: Double = 0.0,
        var currency: String = ""
    ) {
        override fun toString() = "AnalyticsRevenue(revenue=$revenue, price=$price, currency=$currency)"
    }

    /** The revenue of one ad shown. */
    class AnalyticsAdRevenue @JvmOverloads constructor(
        var revenue: Double = 0.0,
        var adPlatform: String = "",
        var adUnitId: String = "",
        var adType: String = "",
        var adPlacement: String = "",
        var currency: String = ""
    ) {
        override fun toString() =
            "AnalyticsAdRevenue(revenue=$revenue, adPlatform=$adPlatform, adUnitId=$adUnitId, adType=$adType, adPlacement=$adPlacement, currency=$currency)"
    }

    /**
     * What the consent dialog shows: a title, the company, the privacy policy link and its forms.
     * formList holds the main form (when there is one) first, then the provider forms.
     */
    class ConsentMode private constructor(
        val title: String,
        val companyName: String,
        val privacyPolicy: String,
        val mainForm: ConsentForm?,
        val formList: List<ConsentForm>
    ) {
        /** The player's choice for one provider; consentTime and expireTime are epoch milliseconds. */
        class ConsentStatus(val providerName: String) {
            var consentForDataUsage: String = DENIED
            var consentForPersonalization: String = DENIED
            var consentTime: Long = 0L
            var expireTime: Long = 0L

            val isGrantedDataUsage: Boolean get() = consentForDataUsage == GRANTED
            val isGrantedPersonalization: Boolean get() = consentForPersonalization == GRANTED
            val isGrantedAll: Boolean get() = isGrantedDataUsage && isGrantedPersonalization

            fun grantDataUsage() { consentForDataUsage = GRANTED }
            fun denyDataUsage() { consentForDataUsage = DENIED }
            fun grantPersonalization() { consentForPersonalization = GRANTED }
            fun denyPersonalization() { consentForPersonalization = DENIED }

            /** Records the choice now; it holds for retentionPeriod months. */
            fun consent(retentionPeriod: Int) {
                val now = HiveTime.hiveTime
                consentTime = now.time
                expireTime = Calendar.getInstance().apply {
                    time = now
                    add(Calendar.MONTH, retentionPeriod)
                }.timeInMillis
            }

            fun isExpired(): Boolean = expireTime <= HiveTime.hiveTime.time

            fun toJson(): JSONObject = JSONObject()
                .put("providerName", providerName)
                .put("consentForDataUsage", consentForDataUsage)
                .put("consentForPersonalization", consentForPersonalization)
                .put("consentTime", consentTime)
                .put("expireTime", expireTime)

            override fun toString() = toJson().toString()

            companion object {
                const val GRANTED = "granted"
                const val DENIED = "denied"

                @JvmStatic
                fun fromJson(json: JSONObject?): ConsentStatus = ConsentStatus(json?.optString("providerName").orEmpty()).apply {
                    consentForDataUsage = json?.optString("consentForDataUsage", DENIED) ?: DENIED
                    consentForPersonalization = json?.optString("consentForPersonalization", DENIED) ?: DENIED
                    consentTime = json?.optLong("consentTime") ?: 0L
                    expireTime = json?.optLong("expireTime") ?: 0L
                }
            }
        }

        /** One provider's texts (HTML allowed), its retention period in months and its status. */
        class ConsentForm(val providerName: String) {
            var retentionPeriod: Int = 0
                private set
            var dataUsageTitle: String = ""
            var dataUsageDescription: String = ""
            var personalizationTitle: String = ""
            var personalizationDescription: String = ""
            var consentStatus: ConsentStatus = ConsentStatus(providerName)
            var isMainForm: Boolean = false
                internal set

            fun setRetentionPeriod(months: Int): ConsentForm = apply { retentionPeriod = months }

            override fun toString() = "ConsentForm($providerName, main=$isMainForm, retention=$retentionPeriod, status=$consentStatus)"
        }

        class Builder {
            private var title = ""
            private var companyName = ""
            private var privacyPolicy = ""
            private var mainForm: ConsentForm? = null
            private val forms = arrayListOf<ConsentForm>()

            fun setTitle(title: String) = apply { this.title = title }
            fun setCompanyName(companyName: String) = apply { this.companyName = companyName }
            fun setPrivacyPolicy(privacyPolicy: String) = apply { this.privacyPolicy = privacyPolicy }
            fun setMainForm(form: ConsentForm) = apply { mainForm = form.apply { isMainForm = true } }

            /** A form that is already a main form takes the main place. */
            fun addConsentForm(form: ConsentForm) = apply { if (form.isMainForm) mainForm = form else forms.add(form) }

            fun build() = ConsentMode(title, companyName, privacyPolicy, mainForm, listOfNotNull(mainForm) + forms)
        }

        override fun toString() = "ConsentMode(title=$title, companyName=$companyName, privacyPolicy=$privacyPolicy, formList=$formList)"
    }

    interface ConsentModeListener {
        fun onConsentModeDismissed(result: ResultAPI, consentStatus: List<ConsentMode.ConsentStatus>?)
    }

    private val consentModeModule: com.galvivo.module.interfaces.analytics.ConsentMode?
        get() = HiveModuleManager.getHiveModule(com.galvivo.module.interfaces.analytics.ConsentMode::class.java.name)
                as? com.galvivo.module.interfaces.analytics.ConsentMode

    /** Shows the consent dialog with the stored choices; consentMode null uses the SDK's own forms. */
    @JvmStatic
    fun showConsentMode(activity: Activity, consentMode: ConsentMode?, listener: ConsentModeListener) {
        consentModeModule?.showConsentMode(activity, consentMode, toProviders(listener)) ?: listener.onConsentModeDismissed(missingModule, null)
    }

    /** Shows the dialog only for the forms without a valid choice (CMP data first when checkCmp). */
    @JvmStatic
    fun showConsentModeIfRequire(activity: Activity, checkCmp: Boolean, consentMode: ConsentMode?, listener: ConsentModeListener) {
        consentModeModule?.showConsentModeIfRequire(activity, checkCmp, consentMode, toProviders(listener))
            ?: listener.onConsentModeDismissed(missingModule, null)
    }

    private val missingModule get() = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "ConsentMode library missing.")

    /** The statuses returned also reach the provider adapters. */
    private fun toProviders(listener: ConsentModeListener) = object : ConsentModeListener {
        override fun onConsentModeDismissed(result: ResultAPI, consentStatus: List<ConsentMode.ConsentStatus>?) {
            consentStatus?.forEach {
                AnalyticsProviderAdapter.setConsent(
                    // the SDK's "google" form is the consent of the Firebase provider
                    if (it.providerName == "google") AnalyticsProviderType.FIREBASE.value else it.providerName,
                    mapOf("consentForDataUsage" to it.consentForDataUsage, "consentForPersonalization" to it.consentForPersonalization)
                )
            }
            listener.onConsentModeDismissed(result, consentStatus)
        }
    }
}
