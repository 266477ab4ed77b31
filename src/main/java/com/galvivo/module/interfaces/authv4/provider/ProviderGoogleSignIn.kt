/*
 * AuthV4 Google Sign-In provider contract. It exposes the app and server client ids, switches for
 * requesting email and a server auth code, and the current account. Sign-in, silent sign-in and
 * sign-out answer through callbacks with a success flag and a status text; the sign-ins also pass
 * the account.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderGoogleSignIn : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Google_SignIn

    interface GoogleAccount {
        val openId: String?
        val openIdToken: String?
        val displayName: String?
        val photoUrl: String?
        val email: String?
        val serverAuthCode: String?
    }

    val googleAppId: String

    fun getGoogleServerClientId(): String

    fun getCurrentAccount(): GoogleAccount?

    fun setRequestEmail(requestOptionsEmail: Boolean)

    fun setRequestServerAuthCode(requestOptionsServerAuthCode: Boolean)

    /**
     * Each listener gets success, Google's status text (or the failure reason) and the account.
     */
    fun signIn(listener: (Boolean, String?, GoogleAccount?) -> Unit)

    fun silentSignIn(listener: (Boolean, String?, GoogleAccount?) -> Unit)

    fun signOut(listener: (Boolean, String?) -> Unit)
}
