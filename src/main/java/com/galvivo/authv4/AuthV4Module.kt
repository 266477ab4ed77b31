/*
 * Resolves an authentication provider type to its registered provider module. The type maps to a
 * module name, HiveModuleManager looks that name up, and the result is returned only if it
 * implements AuthV4Module. Unmapped types, missing modules and modules of another type all give
 * null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.ProviderType
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

interface AuthV4Module : HiveModule {
    fun getProviderModuleInstance(): AuthV4ProviderAdapter?

    companion object {
        // Provider types not listed fall to else and give null, so getProvider(ProviderType) then
        // returns null without querying the manager.
        private fun getHiveModuleNameFromAuthV4ProviderType(providerType: ProviderType): String? {
            return when (providerType) {
                ProviderType.HIVE -> HiveModuleName.AuthV4_Provider_Hive_Membership
                ProviderType.FACEBOOK -> HiveModuleName.AuthV4_Provider_Facebook
                ProviderType.GOOGLE -> HiveModuleName.AuthV4_Provider_Google_SignIn
                ProviderType.QQ -> HiveModuleName.AuthV4_Provider_Qq
                ProviderType.VK -> HiveModuleName.AuthV4_Provider_Vk
                ProviderType.WECHAT -> HiveModuleName.AuthV4_Provider_WeChat
                ProviderType.SIGNIN_APPLE -> HiveModuleName.AuthV4_Provider_Apple_SignIn
                ProviderType.LINE -> HiveModuleName.AuthV4_Provider_Line
                ProviderType.WEVERSE -> HiveModuleName.AuthV4_Provider_Weverse
                ProviderType.GOOGLE_PLAY_GAMES -> HiveModuleName.AuthV4_Provider_Google_PlayGames
                ProviderType.HUAWEI -> HiveModuleName.AuthV4_Provider_Huawei
                else -> null
            }
        }

        internal fun getProvider(hiveModuleName: String): AuthV4Module? {
            val hiveModule: HiveModule? = HiveModuleManager.getHiveModule(hiveModuleName)
            // A module registered under this name but not implementing AuthV4Module is treated as
            // absent.
            return if (hiveModule is AuthV4Module) hiveModule else null
        }

        internal fun getProvider(hiveModule: HiveModule): AuthV4Module? {
            // Looks up by the module's reported name, so the result is whatever is registered
            // under that name, not necessarily the argument itself.
            return getProvider(hiveModule.getHiveModuleName())
        }

        internal fun getProvider(providerType: ProviderType): AuthV4Module? {
            val hiveModuleName: String? = getHiveModuleNameFromAuthV4ProviderType(providerType)
            return if (hiveModuleName != null) getProvider(hiveModuleName) else null
        }
    }
}
