/*
 * A Runnable that, when run, logs a warning and passes the listener, if any, a ResultAPI built
 * from -2 and AuthOnRunningV4, with null as the second argument.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * AuthV4가 이미 setup 된 경우 setup을 시도하려고 하면 발생하는 콜백 Runnable Object
 */
class AuthInitializeAlreadySetupRunnable(private val initializeListener: Auth.AuthInitializeListener?) :
    Runnable {
    override fun run() {
        LoggerImpl.w(Auth.TAG, "AuthV4 is already setup. Please use AuthV4 class.")
        initializeListener?.onAuthInitialize(
            ResultAPI(
                -2,
                ResultAPI.Code.AuthOnRunningV4,
                "AuthV4 is already setup. Please use AuthV4 class."
            ),
            null
        )
    }
}
