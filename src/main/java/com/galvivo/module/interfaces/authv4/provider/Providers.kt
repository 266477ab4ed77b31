/*
 * Thirteen marker interfaces for AuthV4 sign-in providers that share no method beyond their
 * registry name. An implementation is found with HiveModuleManager.getHiveModule under that name.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * Only the returned name sets these interfaces apart. Two modules implementing the same interface
 * share one key, and discover keeps whichever was registered later.
 */
interface ProviderAppleSignIn : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Apple_SignIn
}

interface ProviderFacebookCloudGame : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_FacebookCloudGame
}

interface ProviderGooglePlayGames : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Google_PlayGames
}

interface ProviderHiveMembership : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Hive_Membership
}

interface ProviderHuawei : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Huawei
}

interface ProviderLine : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Line
}

interface ProviderOppo : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Oppo
}

interface ProviderQq : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Qq
}

interface ProviderVivo : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Vivo
}

interface ProviderVk : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Vk
}

interface ProviderWeChat : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_WeChat
}

interface ProviderWeverse : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Weverse
}

interface ProviderXiaomi : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Xiaomi
}
