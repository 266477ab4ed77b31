/*
 * Ends a login that reached the blacklist maintenance dialog, in one of two ways. A plain dismiss
 * stores an account built from the Update response's vid and session key plus the given uid and
 * did, then reports through onLoginFinish. A button dismiss stores nothing and reports through
 * onLoginFail with a code picked from the action. Both paths clear isLoginInProgress and finish
 * the hosting activity before the listener is told.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Update

class UpdateDismissListener(private val update: Update,
                                     private val uid: String,
                                     private val did: String,
                                     private val activity: Activity,
                                     private val logMsg: String,
                                     private val fApiName: String,
                                     private val listener: Auth.AuthLoginListener
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Set first, so loginType is already AUTO when the listener runs.
        AuthImpl.loginType = Auth.LoginType.AUTO

        with(AuthImpl) {
            setCurrentAccount(Auth.Account(update.response.accountVid, uid, did, update.response.accountSessionkey))
            AuthImpl.isLoginInProgress = false
            activity.finish()
            val result = ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg)
            // currentAccount is read only after setCurrentAccount has been called. The result
            // carries -8 with AuthUserInBlacklist while the login type passed is ACCOUNT.
            onLoginFinish(result, Auth.LoginType.ACCOUNT, currentAccount, null, fApiName, listener)
        }
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthImpl.isLoginInProgress = false
        activity.finish()
        val result: ResultAPI
        // Only DONE yields 0. TIMEOVER, OPEN_URL, EXIT and any other action yield -17, each with
        // its own _DoExit code.
        when (buttonAction) {
            MaintenanceDialog.MaintenanceActionType.DONE -> {
                result = ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
            }
            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
                result = ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
            }
            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
                result = ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
            }
            MaintenanceDialog.MaintenanceActionType.EXIT -> {
                result = ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
            }
            else -> {
                result = ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
            }
        }
        AuthImpl.onLoginFail(result, Auth.LoginType.ACCOUNT, fApiName, listener)
    }
}
