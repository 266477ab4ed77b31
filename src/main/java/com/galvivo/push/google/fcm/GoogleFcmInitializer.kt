/*
 * Registers FCM push support at app startup through androidx.startup. Per dependencies(), it runs
 * after the core and Hive initializers. create() announces the module to HiveModuleManager and
 * adds an Fcm instance to PushImpl's remote push instances.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl
import androidx.startup.Initializer

class GoogleFcmInitializer : Initializer<GoogleFcmInitializer?>, GoogleFcm {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }

    /**
     * Reports the module's version strings, keyed by ModuleCheckName entries, for module checks.
     */
    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.hive_Push_Google_Fcm, "24.4.0")
            try {
                put(ModuleCheckName.firebase_Messaging, "23.2.1")
            } catch (t: Throwable) {
            }
        }
    }

    override fun create(context: Context): GoogleFcmInitializer {
        HiveModuleManager.discover(this)
        // Fcm receives the application context, so it holds the process-wide context rather than
        // whatever context startup passed in.
        val applicationContext = context.applicationContext
        PushImpl.addRemotePushInstance(Fcm(applicationContext, PushImpl.RemotePushType.FCM))
        return this
    }
}
