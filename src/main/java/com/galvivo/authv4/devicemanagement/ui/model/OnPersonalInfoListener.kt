package com.galvivo.authv4.devicemanagement.ui.model

interface OnPersonalInfoListener : OnBaseButtonListener {
    /** The player asked for the full text of the consent. */
    fun onMore()
}
