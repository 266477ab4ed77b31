/*
 * Keeps the context used for resource lookup, and can rebuild it for a chosen language. Reads fall
 * back to HiveCoreInitializer.initContext until a context has been set. updateLocale passes the
 * language through wrap and stores the result. Setting the context also seeds that fallback if
 * startup has not yet done so.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

@SuppressLint("StaticFieldLeak")
internal object HiveContext {

    private lateinit var resourceContextField: Context

    var resourceContext: Context
        get() = if (this::resourceContextField.isInitialized) {
            resourceContextField
        } else {
            // Before any set and before startup has run, this read hits an unset lateinit and
            // throws UninitializedPropertyAccessException.
            HiveCoreInitializer.initContext
        }
        set(value) {
            resourceContextField = value
            // Seeds the fallback only when it is still unset, so a context that create already
            // stored is kept.
            if (!HiveCoreInitializer.isInitContextInitialized) {
                HiveCoreInitializer.initContext = value.applicationContext
            }
        }

    private val Configuration.systemLocale: Locale
        get() {
            return locales[0]
        }

    private fun Configuration.setSystemLocale(locale: Locale) {
        setLocale(locale)
    }

    fun updateLocale(language: String): Context {
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        } else {
            resourceContext = wrap(resourceContext, language)
        }
        return resourceContext
    }

    fun wrap(context: Context, locale: Locale): Context {
        var ctx = context
        // Works on a copy, so the passed context's own configuration stays unchanged; a new
        // context is created only when the locale actually differs.
        val configuration = Configuration(context.resources.configuration)
        if (configuration.systemLocale != locale) {
            configuration.setSystemLocale(locale)
            ctx = context.createConfigurationContext(configuration)
        }
        return ctx
    }

    fun wrap(context: Context, language: String): Context {
        // The two script tags map to fixed locales; for example "zh-hant" gives
        // TRADITIONAL_CHINESE, while a plain tag such as "fr" goes to Locale("fr").
        return if (language == "zh-hans") {
            wrap(context, Locale.SIMPLIFIED_CHINESE)
        } else if (language == "zh-hant") {
            wrap(context, Locale.TRADITIONAL_CHINESE)
        } else {
            wrap(context, Locale(language))
        }
    }
}
