/*
 * Three AuthV4 feature markers. Each only supplies its distinct registry name, so all three can be
 * registered at once.
 */
package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface DeviceManagement : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Device_Management
}

interface GoogleRecaptcha : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Google_Recaptcha
}

interface RealNameVerification : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Real_Name_Verification
}
