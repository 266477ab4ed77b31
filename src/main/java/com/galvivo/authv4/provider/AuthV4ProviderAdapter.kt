package com.galvivo.authv4.provider

import com.galvivo.AuthV4

/** A sign-in provider and the account it signed in: what sign-in and connect send to the auth server. */
abstract class AuthV4ProviderAdapter(val idpType: AuthV4.ProviderType) {
    var userId: String? = null
    var userToken: String? = null
    var userCode: String? = null
    var idpAppId: String? = null
    /** Whether the player let the provider share the e-mail address. */
    var idpGetEmailState: Boolean = false
}
