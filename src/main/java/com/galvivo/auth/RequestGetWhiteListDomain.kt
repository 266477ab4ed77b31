/*
 * Suspends until the whitelist-domain request answers. WhiteListDomainCallback resumes with true
 * on every response, so this returns true whenever it returns.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun requestGetWhiteListDomain(): Boolean = suspendCancellableCoroutine { cont ->
    LoggerImpl.i(AuthV4.TAG, "[requestGetWhiteListDomain (initialize flow 2). provision/get-whitelist-domain 통신]")
    AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser(WhiteListDomainCallback(cont))
}
