package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

interface OnChangeMobilePhoneNo3Listener : OnBaseButtonListener {
    /** The player asked for the full text of the consent. */
    fun onMore()

    /** keyValue holds "phoneCode" (e.g. "+82") and "phoneNumber"; answer with setSendError. */
    fun onSend(keyValue: Bundle)
}
