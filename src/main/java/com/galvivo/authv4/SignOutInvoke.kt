/*
 * Makes a new SignOut request on each call through its no-argument constructor, using reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignOut

object SignOutInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SignOut::class.java.getDeclaredConstructor().newInstance()
}
