/*
 * Registers the Google sign-in module with HiveModuleManager at app startup through
 * androidx.startup, once the listed initializers have run.
 */
package com.galvivo

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlesignin.HiveModuleGoogleSignIn
import com.galvivo.service.GoogleBaseInitializer

class GoogleSignInInitializer : Initializer<GoogleSignInInitializer> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // androidx.startup runs these three initializers before create() below, whatever their
        // order in the manifest.
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, GoogleBaseInitializer::class.java)
    }

    override fun create(context: Context): GoogleSignInInitializer {
        HiveModuleManager.discover(HiveModuleGoogleSignIn(context))
        return this
    }
}
