/*
 * Holds string keys, one per optional SDK module or supporting library, under which module
 * versions are reported. Each value is its constant's name in lowercase.
 */
package com.galvivo.module

/**
 * Keys of the module version entries that ModuleChecker sends with the device information.
 */
object ModuleCheckName {
    const val hive_Analytics_Consent_Mode = "hive_analytics_consent_mode"
    const val hive_Authv4_Google_Inappupdate = "hive_authv4_google_inappupdate"
    const val hive_Authv4_Google_Signin = "hive_authv4_google_signin"
    const val hive_Iapv4_Google = "hive_iapv4_google"
    const val hive_Plugin_C2s = "hive_plugin_c2s"
    const val hive_Promotion_Google_Inappreview = "hive_promotion_google_inappreview"
    const val hive_Push_Google_Fcm = "hive_push_google_fcm"
    /**
     * From here on, the keys name supporting libraries rather than SDK modules.
     */
    const val billing_Client = "billing_client"
    const val firebase_Messaging = "firebase_messaging"
    const val google_Gson = "google_gson"
    const val google_Play_Appupdate = "google_play_appupdate"
    const val google_Play_Review = "google_play_review"
    const val play_Services_Auth = "play_services_auth"
}
