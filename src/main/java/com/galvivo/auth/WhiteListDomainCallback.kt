/*
 * Resumes requestGetWhiteListDomain's coroutine with true on every call, whatever errno and the
 * whitelist response hold.
 */
package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser
import kotlin.coroutines.Continuation
import kotlin.Result

internal class WhiteListDomainCallback(private val cont: Continuation<Boolean>) : (Int, GetWhiteListDomainByActiveUser) -> Unit {
    override fun invoke(errno: Int, whiteListDomain: GetWhiteListDomainByActiveUser) {
        cont.resumeWith(Result.success(true))
    }
}
