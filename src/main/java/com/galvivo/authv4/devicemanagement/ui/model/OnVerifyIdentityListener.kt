package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

interface OnVerifyIdentityListener : OnBaseButtonListener {
    /** keyValue holds "phoneCode" (e.g. "+82") and "phoneNumber"; answer with setSendError. */
    fun onSend(keyValue: Bundle)
}
