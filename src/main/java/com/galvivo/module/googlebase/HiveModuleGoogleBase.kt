/*
 * Implements the GoogleBase module on top of Google Play services. It checks whether Play services
 * can be used and, on request, shows Google's resolution dialog. It also starts an asynchronous
 * security provider update whose outcome is only logged.
 */
package com.galvivo.module.googlebase

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.core.Logger
import com.galvivo.module.interfaces.GoogleBase
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller

class HiveModuleGoogleBase : GoogleBase {

    /**
     * minApkVersion 0 asks for the version this library needs.
     */
    override fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        // A value of 0 or below uses the one-argument overload, which checks against the version
        // the library itself requires.
        val result = if (minApkVersion > 0) availability.isGooglePlayServicesAvailable(context, minApkVersion)
        else availability.isGooglePlayServicesAvailable(context)
        if (result == ConnectionResult.SUCCESS) return true

        Logger.w("[GoogleBase] Google Play services not available: ${availability.getErrorString(result)}")
        // The dialog appears only when show is set, the context is an activity able to host it,
        // and the user can fix the error; otherwise the log line and false are the only signals.
        if (show && context is Activity && availability.isUserResolvableError(result)) {
            // Posted to the UI thread so that a caller on another thread can still ask for the
            // dialog.
            context.runOnUiThread { availability.showErrorDialogFragment(context, result, REQUEST_CODE) }
        }
        // The result is false even when a dialog was shown; this method does not learn what the
        // user did in it.
        return false
    }

    /**
     * Updates the security provider through Google Play services; the outcome is only logged.
     */
    fun installProvider(context: Context) {
        runCatching {
            ProviderInstaller.installIfNeededAsync(context, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() = Logger.d("[GoogleBase] security provider installed")

                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) =
                    Logger.w("[GoogleBase] security provider install failed: $errorCode")
            })
        }.onFailure { Logger.w("[GoogleBase] installProvider failed: $it") }
    }

    private companion object {
        /**
         * The request code handed to the error dialog; the dialog's outcome returns to the
         * activity under it.
         */
        const val REQUEST_CODE = 9000
    }
}
