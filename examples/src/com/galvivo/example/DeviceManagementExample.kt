/*
 * Calls the device-management, Google and app-update entry points one after another, printing each
 * answer through show. No call waits for another. The subscription guide reports only through its
 * button listener, so its own line just prints "launched", and the sign-in and update answers
 * arrive later in their lambdas.
 */
package com.galvivo.example

import android.app.Activity
import android.os.Bundle
import com.galvivo.PlatformHelper
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.devicemanagement.ui.A1_SubscriptionGuideUi
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.base.Android
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.google.android.play.core.install.model.AppUpdateType

/** The game's calls of this area's public entry points, each printed with its result. */
object DeviceManagementExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        A1_SubscriptionGuideUi(activity).show(object : OnBaseButtonListener {
            override fun onClose() = show("A1_SubscriptionGuideUi onClose", null)
            override fun onCancel() = show("A1_SubscriptionGuideUi onCancel", null)
            override fun onActive(keyValue: Bundle?) = show("A1_SubscriptionGuideUi onActive", keyValue)
        })
        show("A1_SubscriptionGuideUi.show", "launched")
        show("Android.isGooglePlayServicesAvailable", Android.isGooglePlayServicesAvailable(activity))
        // The provider is looked up by its class name, and the as cast throws if the lookup
        // returns null or a module of another type.
        val google = HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as ProviderGoogleSignIn
        show("ProviderGoogleSignIn.getGoogleServerClientId", google.getGoogleServerClientId())
        google.silentSignIn { ok, status, account -> show("ProviderGoogleSignIn.silentSignIn", "$ok, $status, $account") }
        AppUpdate.launchAppUpdateFlow(AppUpdateType.FLEXIBLE) { show("AppUpdate.launchAppUpdateFlow(FLEXIBLE)", it) }
        PlatformHelper.completeUpdate(0)
        show("PlatformHelper.completeUpdate(0)", "asked")
    }
}
