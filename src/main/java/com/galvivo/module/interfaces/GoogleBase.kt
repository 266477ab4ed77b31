package com.galvivo.module.interfaces

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleBase : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Service_Google_Base

    /**
     * Whether Google Play services of at least minApkVersion (0: any) can be used. With show, a
     * problem the user can resolve is shown as Google's error dialog when context is an activity.
     */
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int): Boolean
}
