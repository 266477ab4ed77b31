package com.galvivo.authv4

import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Product

/** The device checks that Auth v4 reports with its download information. */
internal object AuthV4Verifier {
    val isRooting: Boolean
        get() = Android.isRooting()

    /** The emulator name Android detects, "" on a device. */
    val emulator: String
        get() = Android.isEmulator()

    /**
     * True when the download information is due: this app version was not reported yet. With
     * [isReported] the current version is recorded as reported.
     */
    fun checkDownload(isReported: Boolean): Boolean {
        val appVersion = Product.buildVersion ?: ""
        val isDue = Property.INSTANCE.getValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION) != appVersion
        if (isReported) {
            Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, appVersion)
            Property.INSTANCE.writeProperties()
        }
        return isDue
    }
}
