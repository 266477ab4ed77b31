package com.galvivo.authv4

import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInIdp
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class SignInIdpPlayerIdCallback(
    private val signInIdp: Protocol<SignInIdp>,
    private val cont: CancellableContinuation<Unit>
) : (String?) -> Unit {

    /**
     * Adds the Play Games player id to the sign-in request when there is one, then lets sign-in go on.
     */
    override fun invoke(playerId: String?) {
        if (!playerId.isNullOrBlank()) signInIdp.setParam("google_player_id", playerId)
        if (cont.isActive) cont.resume(Unit)
    }
}
