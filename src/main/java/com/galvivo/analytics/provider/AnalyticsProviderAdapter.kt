/*
 * Defines the shared base for analytics provider adapters and a companion that relays app events
 * to them. Each subclass instance registers itself in providerMap, keyed by its type, while it is
 * being constructed. The companion then forwards lifecycle callbacks, events, revenue, the user id
 * and the under-13 flag to every registered adapter. Initialization, referrers and consent are
 * routed through AnalyticsModule.getProvider instead. onCreate should run before
 * initializeProviders so that the launch intent reaches each adapter's init. Each adapter reads
 * its settings lazily from HiveLifecycle.hiveConfigProviders, matching its type name without
 * regard to case.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import java.util.HashMap
import org.json.JSONObject

abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    enum class StandardEventType(val value: String) {
        SIGN_IN("SignIn"), SIGN_OUT("SignOut"), PURCHASE_START("PurchaseStart"), PURCHASE_FINISH("PurchaseFinish"),
        PURCHASE_CANCELED("PurchaseCanceled"), SUBSCRIBE("Subscribe"),
        AD_IMPRESSION("AdImpression"), AD_CLICK("AdClick"), REVIEW("Review"),
        SHARE("Share"), NONE("None")
    }

    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"), APPSFLYER("AppsFlyer"), SINGULAR("Singular"), FIREBASE("Firebase"), AIRBRIDGE("Airbridge")
    }

    companion object {
        /**
         * Holds one adapter per type, filled by each instance's init block, so a second instance
         * of the same type replaces the first. Only adapters that have been constructed receive
         * the forwarded calls.
         */
        private val providerMap = HashMap<AnalyticsProviderType, AnalyticsProviderAdapter>()
        /**
         * Set by onCreate and passed to every init. It stays null if initializeProviders runs
         * before onCreate.
         */
        private var createIntent: Intent? = null

        /**
         * Any exception thrown by Class.forName, such as a missing class, yields false instead of
         * propagating.
         */
        private fun findClassForName(className: String): Boolean {
            return try {
                Class.forName(className)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Looks the adapter up through AnalyticsModule rather than providerMap. The result is null
         * when the module has no provider for the type.
         */
        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {
            return AnalyticsModule.getProvider(providerType)?.providerModuleInstance
        }

        fun initializeProviders(did: String?, analyticsId: String?) {
            AnalyticsProviderType.values().forEach {
                getInstance(it)?.run {
                    // The enable flag comes from init's return value, so an adapter whose init
                    // returns false stays disabled unless setEnableProvider later changes it.
                    isEnable = init(did, analyticsId, createIntent)
                }
            }
        }

        fun onCreate(intent: Intent?) {
            createIntent = intent
        }

        fun onNewIntent(intent: Intent?) {
            providerMap.values.forEach {
                it.onNewIntent(intent)
            }
        }

        fun onPaused() {
            providerMap.values.forEach {
                it.onPause()
            }
        }

        fun onReferrerReceives(context: Context, intent: Intent) {
            AnalyticsProviderType.values().forEach {
                getInstance(it)?.onReferrerReceive(context, intent)
            }
        }

        fun onResumed() {
            providerMap.values.forEach {
                it.onResume()
            }
        }

        fun sendAdRevenueEvents(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
            providerMap.values.forEach {
                it.sendAdRevenueEvent(analyticsAdRevenue)
            }
        }

        fun sendAdStandardEvents(adData: JSONObject) {
            // The match is exact and case-sensitive: "AdClick" falls to else. A missing key makes
            // optString return an empty string, which also falls to else, so only the warning is
            // logged and nothing is sent.
            when (adData.optString("eventType")) {
                "adClick" -> StandardEventType.AD_CLICK
                "adImpression" -> StandardEventType.AD_IMPRESSION
                else -> null
            }?.let {
                // The whole JSON object, including its eventType entry, is passed on as the event
                // attributes.
                val customData = Android.jsonToMap(adData)

                providerMap.values.forEach { adapter ->
                    adapter.sendAdStandardEvent(it, customData)
                }
            } ?: run {
                Log.w("Hive", "[AnalyticsProviderAdapter] sendAdStandardEvents event type is 'NONE'.")
            }
        }

        fun sendEvents(eventName: String) {
            providerMap.values.forEach {
                it.sendEvent(eventName)
            }
        }

        fun sendRevenueEvents(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
            providerMap.values.forEach {
                it.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }

        fun sendStandardEvents(standardEventType: StandardEventType, customAttribute: Map<String, Any>? = null) {
            providerMap.values.forEach {
                it.sendStandardEvent(standardEventType, customAttribute)
            }
        }

        fun sendStandardRevenueEvents(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {
            providerMap.values.forEach {
                it.sendStandardRevenueEvent(standardEventType, analyticsRevenue)
            }
        }

        fun setAgeGateUnder13() {
            providerMap.values.forEach {
                it.trackUnder13()
            }
        }

        fun setConsent(providerName: String, settings: Map<String, String>) {
            // Matching ignores case, so "appsflyer" selects APPSFLYER. A name that matches no type
            // does nothing.
            AnalyticsProviderType.values().firstOrNull {
                it.value.lowercase() == providerName.lowercase()
            }?.let { providerType ->
                getInstance(providerType)?.setConsent(settings)
            }
        }

        fun setCustomUserId(userId: String?) {
            providerMap.values.forEach {
                it.setCustomUserId(userId)
            }
        }

        fun setEnableProvider(providerName: String, isEnable: Boolean) {
            AnalyticsProviderType.values().forEach {
                // Changes only the instance registered in providerMap. Unlike setConsent, it does
                // not look the adapter up through AnalyticsModule.
                if (it.value.equals(providerName, true)) {
                    providerMap[it]?.isEnable = isEnable
                }
            }
        }
    }

    // Definitions
    protected val providerEvent: MutableMap<String, String> = mutableMapOf()

    // Properties
    val providerJsonObject by lazy {
        // Computed on first access and then cached, so configuration loaded after that access is
        // never seen.
        getProviderFromHiveConfig()
    }

    /**
     * Stays false until initializeProviders stores init's result or setEnableProvider overrides
     * it.
     */
    protected var isEnable = false

    // Methods
    abstract fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean
    abstract fun onReferrerReceive(context: Context?, intent: Intent?)
    abstract fun sendEvent(eventName: String?)
    abstract fun sendRevenueEvent(eventName: String?, analyticsRevenue: Analytics.AnalyticsRevenue?)
    abstract fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue?)
    /**
     * These open hooks do nothing by default, so a subclass overrides only the calls its provider
     * supports.
     */
    open fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>? = null) {}
    open fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>? = null) {}
    open fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {}
    open fun setConsent(settings: Map<String, String>) {}
    open fun setCustomUserId(userId: String?) {}
    protected open fun onNewIntent(intent: Intent?) {}
    protected open fun onPause() {}
    protected open fun onResume() {}
    open fun trackUnder13() {}
    protected open fun getProviderFromHiveConfig(): JSONObject {
        HiveLifecycle.hiveConfigProviders?.let {
            try {
                // Returns the first key equal to the type value ignoring case, so "firebase"
                // matches FIREBASE. If that value is not a JSON object, getJSONObject throws, and
                // the exception is logged below.
                it.keys().forEach { key ->
                    if (key.equals(providerType.value, true)) {
                        return it.getJSONObject(key)
                    }
                }
            } catch (e: Exception) {
                Log.w("Hive", "[AnalyticsProviderAdapter] getProviderFromHiveConfig()\ne: " + e.message)
            }
        }
        // Returned when the config is null, no key matches, or the lookup threw.
        return JSONObject()
    }

    init {
        // This runs during superclass construction, so the subclass is registered before its own
        // property initializers have run.
        providerMap[providerType] = this
    }
}
