package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleInAppUpdate : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Google_InAppUpdate

    interface UpdateFlowListener {
        fun onDownloading()
        fun onDownloaded()
        fun onDeveloperTriggered()
        fun onCanceled()
        fun onNotAvailable()
    }

    /**
     * Starts Google's update flow of the given AppUpdateType and reports its course to listener.
     */
    fun launchAppUpdateFlow(appUpdateType: Int, listener: UpdateFlowListener)

    /**
     * Installs a downloaded flexible update; listener gets whether that succeeded.
     */
    fun completeUpdate(listener: ((Boolean) -> Unit)?)
}
