/*
 * Makes a new SignInPlayer request on each call through its no-argument constructor, using
 * reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignInPlayer

object SignInPlayerInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = SignInPlayer::class.java.getDeclaredConstructor().newInstance()
}
