package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Window
import com.galvivo.core.configuration.HiveOrientation

object Util {
    /**
     * System UI visibility flags applied to the SDK's windows. Negative until the configuration
     * sets it; zero or less leaves the window's flags alone.
     */
    var systemUI: Int = -1

    @Suppress("DEPRECATION")
    fun hideSystemUI(window: Window?) {
        if (systemUI > 0) {
            window?.decorView?.systemUiVisibility = systemUI
        }
    }

    /**
     * The screen orientation for a new SDK screen: the configured one, or else the one of the given
     * activity, or else the orientation of the activity behind.
     */
    fun getSystemScreenOrientation(activity: Activity?, hiveOrientation: HiveOrientation): Int = when (hiveOrientation) {
        HiveOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        HiveOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        HiveOrientation.ALL -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        HiveOrientation.UNDEFINED -> when {
            activity == null -> ActivityInfo.SCREEN_ORIENTATION_BEHIND
            activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED -> activity.requestedOrientation
            isLandscape(activity) -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** True on a tablet: the smallest screen width is 600dp or more. */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
