/*
 * Three push-service markers that differ only in the registry name HiveModuleManager stores them
 * under.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface AmazonAdm : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Push_Amazon_Adm
}

interface FacebookCloudGameA2u : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Push_FacebookCloudGame_A2u
}

interface GoogleFcm : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Push_Google_Fcm
}
