/*
 * Hosts a MaintenanceDialog for an Update response inside an activity's lifecycle. onCreate builds
 * the dialog with an UpdateDismissListener bound to that activity and shows it. Configuration
 * changes are forwarded to the dialog, and onDestroy dismisses it unless the inherited
 * isCalledFinish flag is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.protocol.logincenter.Update
import com.galvivo.ui.OnActivityLifecycle

class UpdateActivityLifecycle(private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
                                       private val update: Update,
                                       private val uid: String,
                                       private val did: String,
                                       private val logMsg: String,
                                       private val fApiName: String,
                                       private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle() {

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(activity, newConfig)
    }

    /**
     * lateinit and set only in onCreate, so onConfigurationChanged or onDestroy running before
     * onCreate would throw when reading it.
     */
    lateinit var dialog: MaintenanceDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The listener receives this activity, which it finishes on either dismiss path.
        dialog = MaintenanceDialog(activity, maintenanceModel, UpdateDismissListener(
                update,
                uid,
                did,
                activity,
                logMsg,
                fApiName,
                listener
        ))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
