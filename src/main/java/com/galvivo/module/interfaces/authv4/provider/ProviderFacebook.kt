/*
 * AuthV4 share-capable provider contract under AuthV4_Provider_Facebook. Apart from its name, it
 * only opens a share dialog over the given activity.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import android.net.Uri
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderFacebook : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Facebook

    /**
     * Shares link with message through Facebook's share dialog.
     */
    fun shareDialog(activity: Activity, link: Uri, message: String)
}
