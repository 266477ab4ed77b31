/*
 * Converts a finished sign-out's response into a ResultAPI and passes it, together with the
 * sign-out object, to the wrapped callback.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.authv4.SignOut

internal class SignOutCallback(
    private val callback:  (ResultAPI, SignOut) -> Unit
) : (SignOut) -> Unit {

    override fun invoke(signOut: SignOut) {
        // 클라이언트의 결과사항을 전달한다.
        val result = with(AuthV4Network) { signOut.response.toResultAPI() }
        callback.invoke(result, signOut)
    }
}
