package com.galvivo.auth

import com.galvivo.protocol.activeuser.Agreement

/**
 * Records the vid whose agreement log was accepted, so the log is not sent again for it.
 */
internal class SendAgreementLogWithVidCallback : (Agreement) -> Unit {
    override fun invoke(agreement: Agreement) {
        if (agreement.response.isSuccess) {
            AuthImpl.setAgreementVidInfo(AuthImpl.currentLoginVid)
        }
    }
}
