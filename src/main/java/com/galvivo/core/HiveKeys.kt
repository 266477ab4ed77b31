/*
 * Names the keys used in request bodies and headers as enum constants. Callers name a constant and
 * read its wire string through value instead of writing the string by hand.
 */
package com.galvivo.core

/** Request body and header keys; the wire key is the name without its KEY_ prefix. */
enum class HiveKeys {
    /**
     * Each constant keeps the exact wire spelling, case included. So KEY_additionalInfo and
     * KEY_additionalinfo yield two different strings, and renaming a constant changes what is
     * sent.
     */
    KEY_Authorization, KEY_action, KEY_additionalInfo, KEY_additionalinfo, KEY_advertising_id,
    KEY_age_gate_u13, KEY_agreement, KEY_agreement_determine_base, KEY_agreement_sms,
    KEY_agreement_version, KEY_analytics_id, KEY_anchor, KEY_android_id, KEY_api, KEY_api_name,
    KEY_api_ver, KEY_app, KEY_app_version, KEY_app_version_display, KEY_app_versioncode, KEY_appid,
    KEY_appversion, KEY_bluestacks, KEY_bucket_number, KEY_build_time, KEY_cache_date, KEY_chatbot,
    KEY_content_key, KEY_cookies, KEY_country, KEY_custom_auth_key, KEY_dashboard_nav_id,
    KEY_deeplink, KEY_deferred_link, KEY_device, KEY_device_country, KEY_device_language,
    KEY_device_model, KEY_device_token, KEY_did, KEY_dont_show_again_click_pid, KEY_download,
    KEY_emulator, KEY_forced, KEY_game, KEY_gameLanguage, KEY_game_language,
    KEY_google_service_available, KEY_group_id, KEY_hacking, KEY_height,
    KEY_hive_certification_key, KEY_hive_country, KEY_hive_theme, KEY_hivev4, KEY_identifier,
    KEY_idp_appid, KEY_idp_code, KEY_idp_id, KEY_idp_token, KEY_idp_user_id, KEY_image_data,
    KEY_interface_version, KEY_invite_user_info, KEY_ios_service_available, KEY_is_adv_group,
    KEY_is_email, KEY_is_exist_mdn, KEY_is_gpg_emulator, KEY_is_hack, KEY_is_image_download,
    KEY_is_limit_ad_tracking, KEY_is_url_encode, KEY_language, KEY_lib_version, KEY_mac,
    KEY_market_id, KEY_market_pid_type, KEY_mcc, KEY_mdn, KEY_message, KEY_mnc, KEY_module_version,
    KEY_mq_imei, KEY_mq_mac, KEY_mq_mcc, KEY_mq_mnc, KEY_nonce, KEY_notice_type, KEY_oq_mac,
    /**
     * KEY_os_version and KEY_osversion are distinct keys sent under distinct names, as are
     * KEY_app_version and KEY_appversion, and KEY_gameLanguage and KEY_game_language.
     */
    KEY_oq_mcc, KEY_oq_mnc, KEY_os, KEY_os_api_level, KEY_os_version, KEY_osversion, KEY_param,
    KEY_pid, KEY_pid_open_info, KEY_platform, KEY_player, KEY_player_id, KEY_player_token,
    KEY_policy_type, KEY_profile_img, KEY_profile_name, KEY_promotion, KEY_recaptcha_token,
    KEY_redirect_uri, KEY_referrer, KEY_retrypgs, KEY_runtime, KEY_sdk_version, KEY_server_id,
    KEY_sessionkey, KEY_sessions, KEY_show_cross_promotion, KEY_signature, KEY_timestamp,
    KEY_timezone, KEY_timezone_offset, KEY_token, KEY_track, KEY_type_banner, KEY_type_button,
    KEY_type_camp, KEY_type_video_close, KEY_type_webview, KEY_udid, KEY_uid, KEY_uid_list,
    KEY_uid_sessionkey, KEY_update_date, KEY_update_vid, KEY_user, KEY_vendor_id, KEY_vid,
    KEY_vid_sessionkey, KEY_vid_type, KEY_width, KEY_world;

    /**
     * Drops the first four characters, so KEY_did gives "did" and KEY_Authorization gives
     * "Authorization". A constant without the KEY_ prefix would lose the start of its own name.
     */
    val value: String get() = name.substring(4)
}
