/*
 * Drives the Google Play in-app update flow. It fetches update info from the Play update manager,
 * picks a listener callback from the availability and install status, and starts the Play update
 * screen when the requested type is allowed. The listener, update type and manager live in fields
 * shared by the launch path, the install-state listener and the lifecycle hooks, so callbacks only
 * make sense after launchAppUpdateFlow has run. Once a flow starts, the object registers for
 * activity lifecycle events to read results, restart immediate updates on resume, and release the
 * manager on destroy.
 */
package com.galvivo.authv4.google.inappupdate

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.ui.OnActivityLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class InAppUpdate: OnActivityLifecycle() {

    /**
     * Set by launchAppUpdateFlow and read by the install listener and onActivityResult. Each new
     * launch replaces the previous listener.
     */
    private var updateFlowListener: GoogleInAppUpdate.UpdateFlowListener? = null
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Only the DOWNLOADED status triggers a callback; every other state is just logged.
     */
    private val installStatusListener = InstallStateUpdatedListener { state ->
        Logger.v("GoogleAppUpdate, InstallStatus: $state")
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            updateFlowListener?.onDownloaded()
        }
    }

    /**
     * Wraps the Play task as a suspend call that yields null when the task fails, returns no
     * result, or throws while being obtained. The isActive checks stop a cancelled coroutine from
     * being resumed.
     */
    private suspend fun getAppUpdateInfo() : AppUpdateInfo? {
        return suspendCancellableCoroutine { cont ->
            try {
                getAppUpdateManager().appUpdateInfo.addOnCompleteListener { task ->
                    if(task.isSuccessful && task.result != null) {
                        if(cont.isActive) cont.resume(task.result)
                    }
                    else {
                        Logger.w("GoogleAppUpdate, getAppUpdateInfo - task failed.: ${task.exception}")
                        if(cont.isActive) cont.resume(null)
                    }
                }
            }
            catch (e: Throwable) {
                Logger.w("GoogleAppUpdate, getAppUpdateInfo - failed.: $e")
                if(cont.isActive) cont.resume(null)
            }
        }
    }

    /**
     * Creates the manager on first use and registers the install listener once per manager. After
     * onDestroy clears the field, the next call builds and registers a fresh manager.
     */
    private fun getAppUpdateManager() : AppUpdateManager {
        var result = appUpdateManager
        if(result == null) {
            result = AppUpdateManagerFactory.create(HiveCoreInitializer.initContext)
            result.registerListener(installStatusListener)
            appUpdateManager = result
        }
        return result
    }

    fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        Logger.v("GoogleAppUpdate, completeUpdate")
        getAppUpdateManager().completeUpdate().addOnCompleteListener {
            Logger.v("GoogleAppUpdate, completeUpdate - ${it.isSuccessful}: (${it.exception})")
            listener?.invoke(it.isSuccessful)
        }
    }

    /**
     * Read by onActivityResult and onResume, which handle FLEXIBLE and IMMEDIATE flows
     * differently.
     */
    private var currentAppUpdateType = AppUpdateType.IMMEDIATE
    fun launchAppUpdateFlow(appUpdateType: Int, listener: GoogleInAppUpdate.UpdateFlowListener) {

        Logger.v("GoogleAppUpdate, startUpdateFlow($appUpdateType)")

        updateFlowListener = listener
        currentAppUpdateType = appUpdateType

        // Runs on the main dispatcher, so listener callbacks and the Play screen launch happen on
        // the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            getAppUpdateInfo()?.apply {
                Logger.v("GoogleAppUpdate, appUpdateInfo: \n" +
                        "    updateAvailability: ${updateAvailability()}\n" +
                        "    installStatus: ${installStatus()}\n")

                // Starts a flow only when Play reports an update and allows the requested type.
                // For example, a FLEXIBLE request on an update that allows only IMMEDIATE matches
                // no branch below and ends in onNotAvailable.
                if ((updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) &&
                    (isUpdateTypeAllowed(appUpdateType))) {
                    // Registration comes before the launch so that the result and resume events
                    // from the Play screen reach this object.
                    HiveActivity.registerHiveActivityLifecycleListeners(this@InAppUpdate)

                    Logger.v("GoogleAppUpdate, UPDATE_AVAILABLE, startUpdateFlowForResult.")
                    try {
                        // Inside apply, this refers to the AppUpdateInfo, not the InAppUpdate
                        // instance.
                        getAppUpdateManager().startUpdateFlowForResult(
                                this,
                                appUpdateType,
                                HiveActivity.recentActivity,
                                appUpdateRequestCode)
                    }
                    catch (e: Throwable) {
                        Logger.w("GoogleAppUpdate, startUpdateFlowForResult - failed: $e}")
                        listener.onNotAvailable()
                    }
                }
                else if((updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) && (installStatus() == InstallStatus.DOWNLOADING)) {
                    Logger.v("GoogleAppUpdate, startUpdateFlow DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, DOWNLOADING.")
                    listener.onDownloading()
                }
                else if((updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) && (installStatus() == InstallStatus.DOWNLOADED)) {
                    Logger.v("GoogleAppUpdate, startUpdateFlow DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS.")
                    listener.onDeveloperTriggered()
                }
                else {
                    Logger.v("GoogleAppUpdate, startUpdateFlow - not available.")
                    listener.onNotAvailable()
                }
            } ?: run {
                listener.onNotAvailable()
                Logger.w("GoogleAppUpdate, startUpdateFlow - getAppUpdateInfo error.")
            }
        }
    }

    /**
     * Only FLEXIBLE flows report a result here: RESULT_OK means the download began, and any other
     * code counts as a cancel. Results of IMMEDIATE flows are ignored.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.v("GoogleAppUpdate, onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        if (requestCode == appUpdateRequestCode) {
            if(currentAppUpdateType == AppUpdateType.FLEXIBLE) {
                if (resultCode == RESULT_OK) {
                    Logger.v("GoogleAppUpdate, Update Start.")
                    updateFlowListener?.onDownloading()
                }
                else {
                    Logger.v("GoogleAppUpdate, Update Canceled.")
                    updateFlowListener?.onCanceled()
                }
            }
        }
    }

    /**
     * Calls getAppUpdateManager before unregistering, so it creates a manager here if none
     * existed.
     */
    override fun onDestroy(activity: Activity) {
        Logger.v("GoogleAppUpdate, onDestroy")
        HiveActivity.unregisterHiveActivityLifecycleListeners(this@InAppUpdate)
        getAppUpdateManager().unregisterListener(installStatusListener)
        appUpdateManager = null
    }

    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult.
     */
    private val appUpdateRequestCode = 23718
    override fun onResume(activity: Activity) {
        // For IMMEDIATE updates, each resume re-checks Play and shows the update screen again
        // while an update is still available or in progress.
        if(currentAppUpdateType == AppUpdateType.IMMEDIATE) {
            CoroutineScope(Dispatchers.Main).launch {
                getAppUpdateInfo()?.apply {

                    Logger.v("GoogleAppUpdate, appUpdateInfo in onResume(): \n" +
                            "    updateAvailability: ${updateAvailability()}\n" +
                            "    installStatus: ${installStatus()}\n")

                    if ((updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) ||
                        (updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                    ) {
                        Logger.v("GoogleAppUpdate, IMMEDIATE Update, restart startUpdateFlowForResult in onResume().")
                        try {
                            getAppUpdateManager().startUpdateFlowForResult(
                                this,
                                currentAppUpdateType,
                                HiveActivity.recentActivity,
                                appUpdateRequestCode)
                        }
                        catch (e: Throwable) {
                            Logger.w("GoogleAppUpdate, startUpdateFlowForResult in onResume - failed: $e}")
                            updateFlowListener?.onNotAvailable()
                        }
                    }
                }
            }
        }
    }
}
