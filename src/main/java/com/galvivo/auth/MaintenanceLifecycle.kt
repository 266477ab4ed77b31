/*
 * Hosts MaintenanceDialog inside an activity during account login and turns the way the dialog
 * closes into a login outcome. onCreate builds and shows the dialog and stores it in `dialog`.
 * onConfigurationChanged and onDestroy then read `dialog`, so both depend on onCreate having run
 * first. A plain dismiss signs in the account from the login response and reports -8
 * AuthUserInBlacklist through onLoginFinish. A dismiss with a button action reports through
 * onLoginFail with a code chosen by that action. Both paths clear isLoginInProgress and finish the
 * activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Login
import com.galvivo.ui.OnActivityLifecycle

internal class MaintenanceLifecycle(
        private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
        private val login: Login,
        private val uid: String,
        private val did: String,
        private val logMsg: String,
        private val callMethodName: String,
        private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle() {
    /**
     * This is lateinit, so reading it before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Each configuration change is passed on to the dialog, which must already exist by this
        // point.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(
                activity,
                maintenanceModel,
                object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        AuthImpl.loginType = Auth.LoginType.AUTO
                        // The account combines accountVid and accountSessionkey from the login
                        // response with the uid and did given to this class. Once set, it is the
                        // currentAccount handed to onLoginFinish below.
                        AuthImpl.setCurrentAccount(
                                Auth.Account(
                                        login.response.accountVid,
                                        uid,
                                        did,
                                        login.response.accountSessionkey
                                )
                        )
                        AuthImpl.isLoginInProgress = false
                        // On this path the activity is finished before the result is delivered.
                        activity.finish()
                        // The account is reported under Auth.LoginType.ACCOUNT, while
                        // AuthImpl.loginType was set to AUTO above.
                        AuthImpl.onLoginFinish(
                                ResultAPI(
                                        -8,
                                        ResultAPI.Code.AuthUserInBlacklist,
                                        logMsg
                                ),
                                Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, callMethodName, listener
                        )
                    }

                    override fun onDismissWithButtonAction(
                            dialog: DialogInterface,
                            buttonAction: MaintenanceDialog.MaintenanceActionType
                    ) {
                        // This path sets no current account; it only clears the progress flag
                        // before finishing.
                        AuthImpl.isLoginInProgress = false
                        activity.finish()
                        
                        // DONE maps to code 0 with AuthUserInBlacklistActionDone. TIMEOVER, EXIT
                        // and OPEN_URL each map to -17 with their own _DoExit code, and any other
                        // action maps to -17 with AuthUserInBlacklistActionDefault_DoExit. For
                        // example, pressing EXIT yields ResultAPI(-17,
                        // AuthUserInBlacklistActionExit_DoExit, logMsg).
                        val resultAPI = when(buttonAction) {
                            MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                                    0,
                                    ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg
                            )

                            MaintenanceDialog.MaintenanceActionType.TIMEOVER ->
                                ResultAPI(
                                        -17,
                                        ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg
                                )

                            MaintenanceDialog.MaintenanceActionType.EXIT ->
                                ResultAPI(
                                        -17,
                                        ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg
                                )

                            MaintenanceDialog.MaintenanceActionType.OPEN_URL ->
                                ResultAPI(
                                        -17,
                                        ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg
                                )

                            else ->
                                ResultAPI(
                                        -17,
                                        ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg
                                )
                        }

                        // Every button action, including DONE with code 0, is reported through
                        // onLoginFail rather than onLoginFinish.
                        AuthImpl.onLoginFail(resultAPI, Auth.LoginType.ACCOUNT, callMethodName, listener)
                    }
                }
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Both listener paths above call activity.finish(). When isCalledFinish is false, the
        // dialog is dismissed here before the base onDestroy runs, so it does not outlive its
        // activity.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
