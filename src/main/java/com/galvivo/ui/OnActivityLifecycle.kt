/*
 * Callback base that HiveUiActivity stores per launch and calls from its matching lifecycle
 * methods, passing itself as the activity. Every method does nothing by default, so subclasses
 * override only what they need. Both flags are written by the activity: isCalledFinish in finish,
 * and isRecreated in recreate, cleared in onCreate and read in onDestroy.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

abstract class OnActivityLifecycle {
    var isCalledFinish: Boolean = false
    var isRecreated: Boolean = false

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    /**
     * Returning true marks the back press as handled, while the default false leaves it to the
     * activity's normal handling.
     */
    open fun onBackPressed(): Boolean { return false }
    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onDestroy(activity: Activity) {}
    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {}
    open fun onNewIntent(activity: Activity, intent: Intent?) {}
    open fun onPause(activity: Activity) {}
    open fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {}
    open fun onRestart(activity: Activity) {}
    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}
    open fun onResume(activity: Activity) {}
    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
    open fun onStart(activity: Activity) {}
    open fun onStop(activity: Activity) {}
    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
}
