/*
 * Auth module contract under HiveModuleName.Auth; login starts a login of loginType and reports
 * the result to listener.
 */
package com.galvivo.module.interfaces

import com.galvivo.Auth
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface HiveAuth : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Auth

    fun login(loginType: Auth.LoginType?, listener: Auth.AuthLoginListener?)
}
