package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

/**
 * What a device management screen reports. With a listener set, the listener decides whether the
 * screen closes (through finish()).
 */
interface OnBaseButtonListener {
    fun onClose()
    fun onCancel()

    /** keyValue holds what the screen sends along, e.g. the entered "code". */
    fun onActive(keyValue: Bundle? = null)
}
