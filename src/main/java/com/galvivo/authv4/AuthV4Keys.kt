package com.galvivo.authv4

/** Keys of Auth v4's stored values. Every key string starts with "authv4." and must stay distinct. */
object AuthV4Keys {
    val DID = "authv4.did"
    val PLAYER_INFO_SERIALIZE = "authv4.player_info_serialize"
    val AGREEMENT_AGREED_DATA = "authv4.agreement_agreed_data"
    val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement_is_sent_before_login"
    val DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check_app_version"
    val OFFLINE_PROVISION_METADATA = "authv4.offline_provision_metadata"
    val OFFLINE_PROVISION_INTEGRATION_DATA = "authv4.offline_provision_integration_data"
}
