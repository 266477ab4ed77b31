/*
 * Reads the install referrer from the Play install-referrer service, and forwards a stored
 * referrer to the tracking module once. playServiceReferrerStart reports the referrer string, or
 * null on any failure, through its listener. That report comes asynchronously from the client
 * callback, or directly when Play services are missing or setup throws. sendToThirdParty does not
 * use the listener's result; it reads the referrer from the "auth.referrer" property. It then
 * records in properties that the referrer has been sent.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener

object AnalyticsReferrerSender {

    fun playServiceReferrerStart(context: Context, listener: (String?) -> Unit) {
        LoggerImpl.d("[AnalyticsReferrerSender] isExistInstallReferrerClient(true)")
        val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context)
        LoggerImpl.d("[AnalyticsReferrerSender] isGooglePlayServicesAvailable($isGooglePlayServicesAvailable)")
        // Without Play services the client is never built, and the listener gets null at once.
        if (isGooglePlayServicesAvailable) {
            try {
                val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
                val referrerStateListener = object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            // Only OK tries to read the referrer. Any failure while reading it
                            // is reported as null.
                            InstallReferrerResponse.OK -> {
                                // Reading the referrer can throw even after an OK setup, so the
                                // read is wrapped and a throw is reported as null.
                                kotlin.runCatching { referrerClient.installReferrer.installReferrer }
                                    .onSuccess { ref ->
                                        LoggerImpl.dL("[AnalyticsReferrerSender] InstallReferrerClient response OK \n  $ref")
                                        LoggerImpl.dR("[AnalyticsReferrerSender] InstallReferrerClient response OK")
                                        listener.invoke(ref)
                                    }
                                    .onFailure {
                                        LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response OK. but failed getInstallReferrer\nthrowable: ${it.message}")
                                        listener.invoke(null)
                                    }
                            }
                            InstallReferrerResponse.SERVICE_DISCONNECTED,
                            InstallReferrerResponse.SERVICE_UNAVAILABLE,
                            InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED ($responseCode)")
                                listener.invoke(null)
                            }
                            InstallReferrerResponse.DEVELOPER_ERROR -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED ($responseCode)")
                                listener.invoke(null)
                            }
                            else -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED else ($responseCode)")
                                listener.invoke(null)
                            }
                        }
                        // The connection is closed after the setup result has been handled, and
                        // only if the client reports itself ready.
                        if (referrerClient.isReady) referrerClient.endConnection()
                    }

                    // The client calls this when the connection drops, and the drop is reported to
                    // the listener as null.
                    override fun onInstallReferrerServiceDisconnected() {
                        LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrer Service Disconnected")
                        listener.invoke(null)
                    }
                }

                // Results arrive later through referrerStateListener. The catch covers only the
                // build and connect calls made here.
                referrerClient.startConnection(referrerStateListener)
            } catch (e: Exception) {
                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient Exception: $e")
                listener.invoke(null)
            }
        } else {
            LoggerImpl.w("[AnalyticsReferrerSender] google service not available")
            listener.invoke(null)
        }
    }


    internal fun sendToThirdParty(context: Context) {
        // Send referrer request to Tracking module
        LoggerImpl.i("[AnalyticsReferrerSender] send")
        // A missing flag reads as an empty string.
        val isSentToThirdParty = Property.INSTANCE.getValue("auth.is_sent_referrer_to_third_party") ?: ""
        // Only the exact value "false" triggers a send; an empty or "true" flag does nothing.
        if (isSentToThirdParty == "false") {
            LoggerImpl.i("[AnalyticsReferrerSender] Send Referrer to 3rd-party tracking module")
            // The intent carries the install-referrer broadcast action and puts the stored
            // referrer, which may be null, under the "referrer" extra.
            val intent = Intent().apply {
                this.action = "com.android.vending.INSTALL_REFERRER"
                putExtra("referrer", referrer)
            }
            AnalyticsImpl.onReferrerReceive(context, intent)
            // The flag is set and then written out, so it persists and later calls skip the send.
            Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "true")
            Property.INSTANCE.writeProperties()
        }
    }


    /**
     * Read from properties on every access, and may be null when the key is unset.
     */
    val referrer get() = Property.INSTANCE.getValue("auth.referrer")
}
