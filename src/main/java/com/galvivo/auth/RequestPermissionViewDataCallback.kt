package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Hands the permission view data to the game's listener, logging the callback under the API name
 * that asked for it.
 */
internal class RequestPermissionViewDataCallback(
    private val callMethodName: String,
    private val listener: Permission.PermissionViewDataListener
) : Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, result.toString())
        listener.onPermissionViewData(result, data)
    }
}
