/*
 * Builds the consent dialog model for analytics providers, merges it with stored choices and a
 * CMP's TCF values, and shows it through ConsentModeServiceFlow. A caller-supplied ConsentMode is
 * rewritten as HTML; without one, a model is built from string resources for each loaded provider
 * module. Stored choices live as a JSON array in one Property file under KEY, read by
 * loadConsentStatus and merged back by writeConsentStatus. showConsentMode always opens the flow
 * with every form, while showConsentModeIfRequire answers from CMP or unexpired stored entries and
 * opens it only for the forms left over.
 */
package com.galvivo.analytics.consentmode

import android.app.Activity
import androidx.preference.PreferenceManager
import com.galvivo.Analytics
import com.galvivo.Analytics.ConsentMode as Consent
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.serviceflow.ConsentModeServiceFlow
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Product
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAdjust
import com.galvivo.module.interfaces.analytics.ProviderAirbridge
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer
import com.galvivo.module.interfaces.analytics.ProviderFirebase
import com.galvivo.module.interfaces.analytics.ProviderSingular
import com.galvivo.ui.Resource
import org.json.JSONArray

object ConsentMode : com.galvivo.module.interfaces.analytics.ConsentMode {
    /**
     * Preference key under which the JSON array of ConsentStatus objects is stored.
     */
    private const val KEY = "ConsentStatus"
    /**
     * Created on first access, so the data file is opened only when consent status is first read
     * or written.
     */
    private val property: Property by lazy {
        Property("analytics_consent_mode.dat")
    }

    /**
     * Used as the privacy policy link only when companyIndex is neither 1 nor 2. It is read when
     * the resource-based model is built, so it must be set before either show call to take effect.
     */
    override var defaultPrivacyPolicyUrl: String = ""

    /**
     * Reports this module's version under its module check name in a one-entry map.
     */
    override fun getVersionInfo(): Map<String, String> {
        val versionInfo = hashMapOf<String, String>()
        versionInfo[ModuleCheckName.hive_Analytics_Consent_Mode] = "24.4.0"
        return versionInfo
    }

    override fun showConsentMode(
        activity: Activity,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    ) {
        LoggerImpl.d("[ConsentMode] showConsentMode")
        // A caller model is converted to HTML form. A null one falls back to the resource-built
        // model, whose forms depend on which provider modules are loaded.
        val localConsentMode = convertHtmlStyleConsentMode(consentMode) ?: resBasedConsentMode()
        LoggerImpl.d("[ConsentMode] localConsentMode: \n${localConsentMode}")
        // Overlays stored statuses onto matching forms by providerName. Forms with no stored entry
        // keep their default status, and all forms do when nothing is stored. Expiry is not
        // checked here, so an expired choice is still shown as the starting value.
        loadConsentStatus()?.let { statusList ->
            localConsentMode.formList.forEach { form ->
                val status = statusList.firstOrNull { form.providerName == it.providerName }
                if (status != null) {
                    form.consentStatus = status
                }
            }
        }

        LoggerImpl.d("[ConsentMode] showConsentMode Local Data: \n${localConsentMode}")

        // The dismissed callback passes the flow's result and statuses straight through. Unlike
        // showConsentModeIfRequire, no earlier valid settings are added.
        ConsentModeServiceFlow(activity, localConsentMode).show(false) { result, consentStatus ->
            listener.onConsentModeDismissed(result, consentStatus)
        }
    }

    override fun showConsentModeIfRequire(
        activity: Activity,
        checkCmp: Boolean,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    ) {
        LoggerImpl.d("[ConsentMode] showConsentModeIfRequire")
        val localConsentMode = convertHtmlStyleConsentMode(consentMode) ?: resBasedConsentMode()
        LoggerImpl.d("[ConsentMode] localConsentMode: \n${localConsentMode}")
        // CMP values are read only when checkCmp is true. A null result means there is no TCF data
        // or it is incomplete.
        val cmpSettings = if (checkCmp) readCmpSettings() else null
        val savedSettings = loadConsentStatus()
        // validSettings collects answers that need no dialog. expiredFormBuilder collects the
        // forms to show, sharing the title, company name and policy of the local model.
        val validSettings = ArrayList<Analytics.ConsentMode.ConsentStatus>()
        val expiredFormBuilder = Analytics.ConsentMode.Builder()
        expiredFormBuilder.setTitle(localConsentMode.title)
        expiredFormBuilder.setCompanyName(localConsentMode.companyName)
        expiredFormBuilder.setPrivacyPolicy(localConsentMode.privacyPolicy)
        // Per form, precedence is: a CMP entry with the same providerName, then an unexpired
        // stored entry, then the auto-grant for main when CMP data exists; otherwise the form goes
        // to the dialog. Example: CMP holds main and google, storage holds a valid adjust entry,
        // and appsflyer has none. Then main, google and adjust go to validSettings and only
        // appsflyer is shown.
        localConsentMode.formList.forEach { form ->
            val cmpSetting = cmpSettings?.firstOrNull { form.providerName == it.providerName }
            val savedSetting = savedSettings?.firstOrNull { form.providerName == it.providerName }
            if (cmpSetting == null) {
                if (savedSetting != null && savedSetting.isExpired().not()) {
                    validSettings.add(savedSetting)
                } else {
                    if (cmpSettings != null && form.providerName == "main") {
                        form.consentStatus.grantDataUsage()
                        form.consentStatus.grantPersonalization()
                        form.consentStatus.consent(999)
                        validSettings.add(form.consentStatus)
                    } else {
                        // An expired stored entry still seeds the form's two choices, so the
                        // dialog opens with the user's previous answers.
                        if (savedSetting != null) {
                            form.consentStatus.consentForDataUsage = savedSetting.consentForDataUsage
                            form.consentStatus.consentForPersonalization =
                                savedSetting.consentForPersonalization
                        }
                        expiredFormBuilder.addConsentForm(form)
                    }
                }
            } else {
                validSettings.add(cmpSetting)
            }
        }
        val expiredFormConsentMode = expiredFormBuilder.build()
        // With nothing to ask, the listener is called synchronously with a fresh ResultAPI and the
        // collected settings, and no UI is shown.
        if (expiredFormConsentMode.formList.isEmpty()) {
            LoggerImpl.d("[ConsentMode] showConsentModeIfRequire expired form is empty: \n${expiredFormConsentMode}")
            listener.onConsentModeDismissed(ResultAPI(), validSettings)
            return
        }

        LoggerImpl.d("[ConsentMode] showConsentModeIfRequire Local Data: \n$expiredFormConsentMode")

        // The flow gets only the leftover forms. Its returned statuses are appended after the
        // already valid ones, so the listener sees one list covering every form.
        ConsentModeServiceFlow(
            activity,
            expiredFormConsentMode
        ).show(true) { result, consentStatus ->
            validSettings.addAll(consentStatus)
            listener.onConsentModeDismissed(result, validSettings)
        }
    }

    /**
     * Returns null when nothing is stored or the value is blank. A parse failure is swallowed by
     * runCatching, so the list holds the entries read before the failure, possibly none, rather
     * than throwing.
     */
    private fun loadConsentStatus(): ArrayList<Consent.ConsentStatus>? = property.getValue(KEY)?.takeIf { it.isNotBlank() }?.let {
        val consentStatus = arrayListOf<Consent.ConsentStatus>()
        runCatching {
            val jsonArray = JSONArray(it)
            for (i in 0 until jsonArray.length()) {
                // optJSONObject gives null for a non-object element. How fromJson handles that is
                // up to ConsentStatus, and any exception ends the loop.
                consentStatus.add(Consent.ConsentStatus.fromJson(jsonArray.optJSONObject(i)))
            }
        }
        consentStatus
    }

    private fun readCmpSettings(): List<Consent.ConsentStatus>? {
        // Reads the IAB TCF values a CMP stores in the app's default SharedPreferences, using the
        // context captured at core initialisation.
        val iabTcf = PreferenceManager.getDefaultSharedPreferences(HiveCoreInitializer.initContext).all
        // A missing key or a non-String value makes the cast fail, which runCatching turns into
        // null.
        val purposeConsents = runCatching { iabTcf["IABTCF_PurposeConsents"] as String }.getOrNull()
        val addtlConsent = runCatching { iabTcf["IABTCF_AddtlConsent"] as String }.getOrNull()
        // Both strings must be present and non-blank; otherwise CMP data is treated as absent and
        // null is returned.
        if (purposeConsents.isNullOrBlank() || addtlConsent.isNullOrBlank()) {
            LoggerImpl.d("[ConsentMode] readCmpSettings: null")
            return null
        }
        LoggerImpl.d("[ConsentMode] readCmpSettings: \n    purposeConsents($purposeConsents)\n    addtlConsent($addtlConsent)")
        val cmpSettings = arrayListOf<Consent.ConsentStatus>()
        // Each character of purposeConsents is one purpose flag. Example: "1011" gives dataUsage
        // true from the first character, and personalization true because the third and fourth
        // characters are also '1'. "1010" gives personalization false, and so does a string
        // shorter than four characters, since getOrNull yields null.
        val dataUsage: Boolean = purposeConsents.getOrNull(0) == '1'
        val personalization: Boolean =
            dataUsage && purposeConsents.getOrNull(2) == '1' && purposeConsents.getOrNull(3) == '1'

        // When CMP data exists, main is always granted and google is always added, whatever the
        // TCF flags say.
        cmpSettings.add(Consent.ConsentStatus("main").apply {
            consentForDataUsage = "granted"
            consentForPersonalization = "granted"
            consent(999)
        })
        cmpSettings.add(Consent.ConsentStatus("google").apply {
            consentForDataUsage = if (dataUsage) "granted" else "denied"
            consentForPersonalization = if (personalization) "granted" else "denied"
            consent(14)
        })
        // Takes the segment between the first and second '~' and matches each dot-separated id.
        // Example: "2~2577.1046~dv." yields "2577.1046", which adds appsflyer and singular. If
        // there is no '~', substringAfter returns the whole string. Unknown ids are skipped, and a
        // repeated id adds a second entry that firstOrNull lookups never reach.
        addtlConsent.substringAfter("~")
            .substringBefore("~")
            .split('.')
            .forEach { dp ->
                when (dp) {
                    "2577" -> cmpSettings.add(Consent.ConsentStatus("appsflyer").apply {
                        consentForDataUsage = if (dataUsage) "granted" else "denied"
                        consentForPersonalization = if (personalization) "granted" else "denied"
                        // This consent period matches the retention period set for the same
                        // provider's form in resBasedConsentMode.
                        consent(
                            when (Configuration.companyIndex) {
                                1,
                                2 -> 24

                                else -> 14
                            }
                        )
                    })
                    "1046" -> cmpSettings.add(Consent.ConsentStatus("singular").apply {
                        consentForDataUsage = if (dataUsage) "granted" else "denied"
                        consentForPersonalization = if (personalization) "granted" else "denied"
                        consent(14)
                    })
                    "2822" -> cmpSettings.add(Consent.ConsentStatus("adjust").apply {
                        consentForDataUsage = if (dataUsage) "granted" else "denied"
                        consentForPersonalization = if (personalization) "granted" else "denied"
                        consent(
                            when (Configuration.companyIndex) {
                                1,
                                2 -> 999

                                else -> 14
                            }
                        )
                    })
                }
            }

        LoggerImpl.d("[ConsentMode] readCmpSettings: \n$cmpSettings")
        return cmpSettings
    }

    /**
     * Returns null for a null input so the caller can fall back to the resource model.
     */
    private fun convertHtmlStyleConsentMode(consentMode: Consent?): Consent? {
        consentMode ?: return null
        val companyName = consentMode.companyName
        return Consent.Builder()
            .setTitle(consentMode.title.convertHtmlStyleString(companyName))
            .setCompanyName(companyName)
            .setPrivacyPolicy(consentMode.privacyPolicy)
            .apply {
                // The caller's forms are converted in place, so the builder receives the same form
                // objects, now holding HTML text.
                consentMode.mainForm
                    ?.convertHtmlStyleConsentForm(companyName)
                    ?.run {
                        setMainForm(this)
                    }
            }
            .apply {
                consentMode.formList.forEach { form ->
                    addConsentForm(form.convertHtmlStyleConsentForm(companyName))
                }
            }
            .build()
    }

    /**
     * Mutates the receiver's four text fields and returns it, so the input ConsentMode's forms
     * change as a side effect.
     */
    private fun Consent.ConsentForm.convertHtmlStyleConsentForm(companyName: String): Consent.ConsentForm {
        dataUsageTitle = dataUsageTitle.convertHtmlStyleString(companyName)
        dataUsageDescription = dataUsageDescription.convertHtmlStyleString(companyName)
        personalizationTitle = personalizationTitle.convertHtmlStyleString(companyName)
        personalizationDescription = personalizationDescription.convertHtmlStyleString(companyName)
        return this
    }

    private fun resBasedConsentMode(): Consent {
        // A blank configured company name falls back to the application name, or to an empty
        // string when that is null. This value then replaces [companyName] in every text.
        val companyName = Configuration.companyName.takeIf { it.isNotBlank() }
            ?: Product.applicationName.orEmpty()

        return Consent.Builder()
            .setTitle(consentText(companyName, "hive_consent_mode_text_title"))
            .setCompanyName(companyName)
            .setPrivacyPolicy(
                when (Configuration.companyIndex) {
                    1 -> "https://terms.example/terms/policy/view/M121/T75"
                    2 -> "https://terms.example/terms/policy/view/M25/T74"
                    else -> defaultPrivacyPolicyUrl
                }
            )
            .apply {
                // Main Form
                setMainForm(Consent.ConsentForm("main").apply {
                    // The main form sets only data usage texts; its personalization fields keep
                    // ConsentForm's defaults.
                    setRetentionPeriod(999)
                    dataUsageTitle =
                        consentText(companyName, "hive_consent_mode_text_main_form_title")
                    dataUsageDescription =
                        consentText(companyName, "hive_consent_mode_text_main_form_desc")
                })

                // Each provider form is added only when its module is registered and implements
                // the provider interface; otherwise the as? cast yields null. Forms are added in a
                // fixed order: google, appsflyer, adjust, singular, airbridge.
                val firebaseProvider = HiveModuleManager.getHiveModule(
                    ProviderFirebase::class.java.name
                ) as? ProviderFirebase
                firebaseProvider?.also {
                    addConsentForm(Consent.ConsentForm("google").apply {
                        setRetentionPeriod(14)
                        dataUsageTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_google_form_data_usage_title"
                        )
                        dataUsageDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_google_form_data_usage_desc"
                        )
                        personalizationTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_google_form_personalization_title"
                        )
                        personalizationDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_google_form_personalization_desc"
                        )
                    })
                }
                (HiveModuleManager.getHiveModule(
                    ProviderAppsFlyer::class.java.name
                ) as? ProviderAppsFlyer)?.also {
                    addConsentForm(Consent.ConsentForm("appsflyer").apply {
                        // Retention differs by company index and must stay in step with the
                        // consent period that readCmpSettings gives appsflyer.
                        setRetentionPeriod(
                            when (Configuration.companyIndex) {
                                1,
                                2 -> 24

                                else -> 14
                            }
                        )
                        dataUsageTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_appsflyer_form_data_usage_title"
                        )
                        dataUsageDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_appsflyer_form_data_usage_desc"
                        )
                        personalizationTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_appsflyer_form_personalization_title"
                        )
                        personalizationDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_appsflyer_form_personalization_desc"
                        )
                    })
                }
                (HiveModuleManager.getHiveModule(
                    ProviderAdjust::class.java.name
                ) as? ProviderAdjust)?.also {
                    addConsentForm(Consent.ConsentForm("adjust").apply {
                        // Must stay in step with the consent period that readCmpSettings gives
                        // adjust for the same company index.
                        setRetentionPeriod(
                            when (Configuration.companyIndex) {
                                1,
                                2 -> 999

                                else -> 14
                            }
                        )
                        dataUsageTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_adjust_form_data_usage_title"
                        )
                        dataUsageDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_adjust_form_data_usage_desc"
                        )
                        personalizationTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_adjust_form_personalization_title"
                        )
                        personalizationDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_adjust_form_personalization_desc"
                        )
                    })
                }
                (HiveModuleManager.getHiveModule(
                    ProviderSingular::class.java.name
                ) as? ProviderSingular)?.also {
                    addConsentForm(Consent.ConsentForm("singular").apply {
                        setRetentionPeriod(14)
                        dataUsageTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_singular_form_data_usage_title"
                        )
                        dataUsageDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_singular_form_data_usage_desc"
                        )
                        personalizationTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_singular_form_personalization_title"
                        )
                        personalizationDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_singular_form_personalization_desc"
                        )
                    })
                }
                (HiveModuleManager.getHiveModule(
                    ProviderAirbridge::class.java.name
                ) as? ProviderAirbridge)?.also {
                    addConsentForm(Consent.ConsentForm("airbridge").apply {
                        setRetentionPeriod(12)
                        dataUsageTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_airbridge_form_data_usage_title"
                        )
                        dataUsageDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_airbridge_form_data_usage_desc"
                        )
                        personalizationTitle = consentText(
                            companyName,
                            "hive_consent_mode_text_airbridge_form_personalization_title"
                        )
                        personalizationDescription = consentText(
                            companyName,
                            "hive_consent_mode_text_airbridge_form_personalization_desc"
                        )
                    })
                }
            }
            .build()
    }

    /**
     * Resource keys gain a company suffix. Example: with companyIndex 2,
     * hive_consent_mode_text_title becomes hive_consent_mode_text_title_holdings. A missing string
     * becomes empty and stays empty after conversion.
     */
    private fun consentText(
        companyName: String,
        key: String
    ): String = (key + when (Configuration.companyIndex) {
        1 -> "_daldavel"
        2 -> "_holdings"
        else -> ""
    }).let { Resource.getString(it).orEmpty() }
        .convertHtmlStyleString(companyName)

    /**
     * Wraps each space-separated word starting with http in an anchor, joins lines with <br>, then
     * fills in the company name. Example: "see httpdoc\nby [companyName]" with Acme gives "see <a
     * href=\"httpdoc\">httpdoc</a><br>by Acme". Punctuation attached to a word stays inside the
     * link. The name is inserted after wrapping, so it is never itself linked.
     */
    private fun String.convertHtmlStyleString(companyName: String) =
        getLineFromString().map {
            it.split(" ").map { s ->
                if (s.startsWith("http")) {
                    "<a href=\"$s\">$s</a>"
                } else {
                    s
                }
            }.joinToString(" ")
        }.joinToString("<br>").replace("[companyName]", companyName)

    /**
     * forEachLine splits on \n, \r or \r\n and drops the separators; an empty string gives an
     * empty list.
     */
    private fun String.getLineFromString(): List<String> {
        val list = mutableListOf<String>()
        this.reader().forEachLine { line -> list.add(line) }
        return list
    }

    /**
     * Merges incoming statuses over stored ones. An incoming entry replaces a stored one with the
     * same providerName, and stored entries for other providers are appended to the caller's list,
     * which is mutated. The merged list is saved as a JSON array and written out, and any failure
     * is swallowed.
     */
    internal fun writeConsentStatus(statusList: MutableList<Consent.ConsentStatus>) {
        runCatching {
            loadConsentStatus()?.forEach {
                if (statusList.firstOrNull { s -> s.providerName == it.providerName } == null) {
                    statusList.add(it)
                }
            }
            property.setValue(KEY, JSONArray().apply {
                statusList.forEach { put(it.toJson()) }
            }.toString())

            property.writeProperties()
        }
    }
}
