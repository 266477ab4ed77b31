/*
 * Feeds the maintenance outcome into initialization: a null or successful result completes it
 * through onInitializeSuccess with true, and any other result goes to onInitializeFail.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI

internal class MaintenancePopupFinishListener(
    private val authInitResult: Auth.AuthInitResult
) : Auth.AuthMaintenanceListener {

    override fun onAuthMaintenance(result: ResultAPI?, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) {
        if(result == null || result.isSuccess()) {
            AuthImpl.onInitializeSuccess(authInitResult, true)
        } else {
            AuthImpl.onInitializeFail(result)
        }
    }
}
