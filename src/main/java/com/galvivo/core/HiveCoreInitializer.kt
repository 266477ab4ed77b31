/*
 * Runs at app start through androidx.startup, with no dependencies, and stores the application
 * context in a companion field that HiveContext reads as its fallback.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.content.Context
import androidx.startup.Initializer

internal class HiveCoreInitializer : Initializer<HiveCoreInitializer> {
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var initContext: Context
        /**
         * Lets callers test the lateinit field without the exception that reading it unset would
         * throw.
         */
        val isInitContextInitialized: Boolean
            get() = ::initContext.isInitialized
    }

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitializer created.")
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
