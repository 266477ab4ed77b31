/*
 * Names the keys under which Auth v1 keeps its values in the property store, plus the fixed words
 * written under the agreement privacy and agreement log keys. Every reader and writer uses these
 * constants, so changing a string leaves whatever was stored under the old one unread.
 */
package com.galvivo.auth

/**
 * Keys of Auth v1's stored values. Every key string starts with "auth." and must stay distinct;
 * the *_VALUE_* entries are the values the state keys hold.
 */
object AuthKeys {
    /**
     * Set from the Download answer. AuthNetwork sends it as did.
     */
    val DID = "auth.did"
    val IS_AUTHORIZED = "auth.is_authorized"
    val MIGRATION_COMPLETION = "auth.migration_completion"
    val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_version"

    /**
     * Guest and account credentials are kept apart. Requests use the account session when it is
     * non-blank and otherwise fall back to the guest's.
     */
    val GUEST_VID = "auth.guest_vid"
    val GUEST_VID_TYPE = "auth.guest_vid_type"
    val GUEST_SESSION_KEY = "auth.guest_session_key"
    val ACCOUNT_VID = "auth.account_vid"
    val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    val ACCOUNT_SESSION_KEY = "auth.account_session_key"

    val AGREEMENT_VERSION = "auth.agreement_version"
    val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    val AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever"
    val AGREEMENT_REVIEW_URL = "auth.agreement_review_url"
    val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"

    val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    /**
     * These are stored values, not keys, and carry no auth. prefix.
     */
    val AGREEMENT_PRIVACY_VALUE_AGREE = "AGREE"
    val AGREEMENT_PRIVACY_VALUE_COMPLETED = "COMPLETED"
    val AGREEMENT_PRIVACY_VALUE_HOLD = "HOLD"

    val AGREEMENT_LOG_PROPERTY = "auth.agreement_log_property"
    val AGREEMENT_LOG_VALUE_SENDING = "agreement_log_sending"
    val AGREEMENT_LOG_VALUE_COMPLETED = "agreement_log_completed"
    val AGREEMENT_LOG_VALUE_HOLD = "agreement_log_hold"

    val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
    val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"
    val IS_CHECKED_PERMISSION = "auth.is_checked_permission"
}
