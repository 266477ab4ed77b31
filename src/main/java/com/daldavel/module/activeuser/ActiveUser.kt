/*
 * Adapts the SDK's AuthImpl calls to the v1 ActiveUser callbacks. Each public method starts one
 * AuthImpl call and turns its listener answer into an enum state and JSON text for the matching
 * CBWithData interface. Building an instance registers a HiveLifecycle listener that reports 0 to
 * whichever notifier is held when initialization finishes. So setActiveUserNotifier must be called
 * before then for that notifier to hear it. Every instance registers its own listener.
 */
package com.daldavel.module.activeuser

import android.app.Activity
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier
import com.galvivo.Auth
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The v1 ActiveUser module: the maintenance notice, the permission view data and runtime
 * permission requests, through the SDK's own Auth and permission code.
 */
open class ActiveUser(protected val activity: Activity) {
    /**
     * getNoticePopupInfo picks ERROR for a failed or missing result, NOT_SHOW for no info, and
     * SHOW otherwise.
     */
    enum class SHOW_POPUP(val value: Int) { ERROR(-1), NOT_SHOW(0), SHOW(1) }

    /** How the maintenance popup ended, by the action of the button that closed it. */
    enum class POPUP_STATE(val value: Int) { ERROR(-1), TIMEOVER(0), OPEN_URL(1), EXIT(2), DONE(3), NO_POPUP(4) }

    /**
     * INVALID_PARAM is reported only when strData does not parse as a JSON array.
     */
    enum class REQUEST_PERMISSION_STATE(val value: Int) { INVALID_PARAM(-1), GRANTED(0), DENIED(1) }

    interface NoticePopupInfoCBWithData {
        /** strData is the notice as JSON text, "" without a notice. */
        fun noticePopupInfoCBWithData(eResult: SHOW_POPUP, strData: String)
    }

    interface NoticeShowPopupCBWithData {
        fun noticeShowPopupCBWithData(eResult: POPUP_STATE)
    }

    interface PermissionViewDataCBWithData {
        /** strData is the permission view data as JSON text, null when there is none. */
        fun permissionViewDataCBWithData(strData: String?)
    }

    interface RequestPermissionCBWithData {
        /** Called once per requested permission; strData is {"granted": [...], "denied": [...]}. */
        fun requestPermissionCBWithData(eResult: REQUEST_PERMISSION_STATE, permission: String, strData: String)
    }

    @JvmField protected var npiCBWithData: NoticePopupInfoCBWithData? = null
    @JvmField protected var nspCBWithData: NoticeShowPopupCBWithData? = null
    @JvmField protected var pvdCBWithData: PermissionViewDataCBWithData? = null
    @JvmField protected var rpCBWithData: RequestPermissionCBWithData? = null

    private var activeUserNotifier: ActiveUserNotifier? = null

    init {
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onInitializeFinished() {
                activeUserNotifier?.onActiveUserResult(0)
            }
        })
    }

    fun setActiveUserNotifier(notifier: ActiveUserNotifier?) {
        activeUserNotifier = notifier
    }

    /**
     * The listener is installed even for a null notifier, and it then drops every result.
     */
    fun setUserAgreeNotifier(notifier: UserAgreeNotifier?) {
        AuthImpl.setUserAgreeListener(object : AuthImpl.UserAgreeListener {
            override fun onUserAgreeResult(callbackMsg: Int) {
                notifier?.onUserAgreeResult(callbackMsg)
            }
        })
    }

    /** Asks for the maintenance notice without showing it. */
    fun getNoticePopupInfo(callback: NoticePopupInfoCBWithData) {
        AuthImpl.checkMaintenance(false, object : Auth.AuthMaintenanceListener {
            // The order matters: a null or failed result is ERROR even if info came with it, and
            // only a successful answer without info is NOT_SHOW.
            override fun onAuthMaintenance(result: ResultAPI?, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) = when {
                result?.isSuccess() != true -> callback.noticePopupInfoCBWithData(SHOW_POPUP.ERROR, "")
                authMaintenanceInfo == null -> callback.noticePopupInfoCBWithData(SHOW_POPUP.NOT_SHOW, "")
                else -> callback.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, authMaintenanceInfo.toJSON().toString())
            }
        })
    }

    /** Shows the maintenance notice, if there is one, and tells how it was closed. */
    fun showNoticePopup(callback: NoticeShowPopupCBWithData) {
        AuthImpl.checkMaintenance(true, object : Auth.AuthMaintenanceListener {
            override fun onAuthMaintenance(result: ResultAPI?, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) {
                // A null result, or any code not listed, gives ERROR. A success without info means
                // nothing was shown (NO_POPUP), and a success with info gives DONE. The exit and
                // default DoExit action codes both map to EXIT.
                callback.noticeShowPopupCBWithData(when (result?.code) {
                    ResultAPI.Code.Success -> if (authMaintenanceInfo == null) POPUP_STATE.NO_POPUP else POPUP_STATE.DONE
                    ResultAPI.Code.AuthMaintenanceActionDone -> POPUP_STATE.DONE
                    ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit -> POPUP_STATE.OPEN_URL
                    ResultAPI.Code.AuthMaintenanceActionExit_DoExit, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit -> POPUP_STATE.EXIT
                    ResultAPI.Code.AuthMaintenanceTimeover_DoExit -> POPUP_STATE.TIMEOVER
                    else -> POPUP_STATE.ERROR
                })
            }
        })
    }

    fun requestPermissionViewData(callback: PermissionViewDataCBWithData) {
        AuthImpl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
                // result is not checked: the data's JSON text is passed whenever data is present,
                // and null otherwise.
                callback.permissionViewDataCBWithData(data?.toJSON()?.toString())
            }
        })
    }

    /** strData is a JSON array of Android permission names. */
    fun requestUserPermissions(strData: String?, callback: RequestPermissionCBWithData) {
        // Any parse failure is caught and turns requests into null. For example,
        // ["android.permission.CAMERA"] gives a one-item list, and [] gives an empty list that
        // still goes to AuthImpl.
        val requests = runCatching {
            JSONArray(strData).let { array -> (0 until array.length()).map { array.getString(it) } }
        }.getOrNull()
        if (requests == null) {
            // The failure carries an empty permission name and echoes strData, or "" for null.
            callback.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.INVALID_PARAM, "", strData ?: "")
            return
        }
        AuthImpl.requestUserPermissions(requests, object : PlatformHelper.RequestUserPermissionsListener {
            override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) {
                val data = JSONObject().put("granted", JSONArray(granted)).put("denied", JSONArray(denied)).toString()
                // One callback per permission, all granted first and then all denied, each with
                // the same full data. With two empty lists the callback is never called, and
                // result is not read.
                granted.forEach { callback.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.GRANTED, it, data) }
                denied.forEach { callback.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.DENIED, it, data) }
            }
        })
    }
}
