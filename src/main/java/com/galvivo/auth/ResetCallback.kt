package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Ends AuthImpl.reset: whatever the logout answered, the in-memory login state is cleared.
 */
internal class ResetCallback : Auth.AuthLogoutListener {
    override fun onAuthLogout(result: ResultAPI?) {
        LoggerImpl.i(Auth.TAG, "[reset] logout result: $result")
        AuthImpl.memoryReset()
    }
}
