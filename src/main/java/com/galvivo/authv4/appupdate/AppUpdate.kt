package com.galvivo.authv4.appupdate

import android.net.Uri
import com.galvivo.Auth
import com.galvivo.base.Android
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.google.android.play.core.install.model.AppUpdateType

/** Google's in-app update, through the GoogleInAppUpdate module when one is registered. */
object AppUpdate {
    /** appUpdateType's answer for a notice that is no update. */
    const val NONE = -1

    private val module: GoogleInAppUpdate?
        get() = HiveModuleManager.getHiveModule(GoogleInAppUpdate::class.java.name) as? GoogleInAppUpdate

    /**
     * A maintenance notice is an update notice when its button opens this app's store page
     * (details?id=<package>): IMMEDIATE, or FLEXIBLE when an extra DONE button lets the player go on.
     */
    fun appUpdateType(info: Auth.AuthMaintenanceInfo?): Int {
        if (info?.action != Auth.AuthMaintenanceActionType.OPEN_URL ||
            runCatching { Uri.parse(info.url).getQueryParameter("id") }.getOrNull() != Android.packageName
        ) return NONE
        val canGoOn = info.exButtons?.any { it?.action == Auth.AuthMaintenanceActionType.DONE } == true
        return if (canGoOn) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE
    }

    /**
     * listener gets true once Google's flow has taken over (downloading, downloaded or already in
     * progress), false when there is no module, no update, or the player cancelled. It is called once.
     */
    fun launchAppUpdateFlow(appUpdateType: Int, listener: (Boolean) -> Unit) {
        val inAppUpdate = module
        if (appUpdateType == NONE || inAppUpdate == null) {
            listener(false)
            return
        }
        inAppUpdate.launchAppUpdateFlow(appUpdateType, object : GoogleInAppUpdate.UpdateFlowListener {
            private var answered = false
            private fun answer(handled: Boolean) {
                if (!answered) {
                    answered = true
                    listener(handled)
                }
            }

            override fun onDownloading() = answer(true)
            override fun onDownloaded() = answer(true)
            override fun onDeveloperTriggered() = answer(true)
            override fun onCanceled() = answer(false)
            override fun onNotAvailable() = answer(false)
        })
    }

    /** Installs a downloaded update; listener gets false when there is no module. */
    fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        module?.completeUpdate(listener) ?: listener?.invoke(false)
    }
}
