/*
 * Six marker interfaces that only supply the name under which HiveModuleManager stores and finds a
 * module. Each name is distinct, so all six can be registered together without replacing one
 * another.
 */
package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface HiveAnalytics : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Analytics
}

interface HiveAuthV4 : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4
}

interface HiveHercules : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Hercules
}

interface HiveIapV4 : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.IapV4
}

interface HiveSocial : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Social
}

interface HiveSocialV4 : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.SocialV4
}
