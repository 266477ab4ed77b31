/*
 * Relays the Activity callbacks a host activity passes to these static methods to every registered
 * OnActivityLifecycle listener, logging each call first. Some calls also notify
 * AnalyticsProviderAdapter or AnalyticsImpl, and onCreate, onRestart, onStart and onResume store
 * the activity in recentActivity. onCreate also applies the Hive theme style and registers one
 * app-wide callbacks object, which turns concurrent-user logging on at any activity start and off
 * when the process leaves the foreground. Listeners are kept in one shared set that callers add to
 * and remove from.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import androidx.emoji2.text.EmojiCompat
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

/**
 * HiveActivity
 * This object forwards the callbacks of an Activity to the registered OnActivityLifecycle listeners.
 */
@SuppressLint("StaticFieldLeak")
object HiveActivity {
    /**
     * the recent launched activity
     */
    lateinit var recentActivity: Activity

    /**
     * A set, so a listener registered twice still receives each callback once; mutableSetOf keeps
     * insertion order, which is the order listeners are called.
     */
    private val onActivityLifecycleList: MutableSet<OnActivityLifecycle> = mutableSetOf()

    /**
     * A single instance, so the unregister call in onCreate finds and removes the earlier
     * registration.
     */
    private val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks = HiveActivityLifecycleCallbacks()

    @JvmStatic
    @Deprecated(message = "24.3.0")
    fun attachBaseContext(newBase:Context): ContextWrapper {
        // Only the first call stores a context; later calls leave initContext as it is. The
        // application context is stored, not newBase itself.
        if(!HiveCoreInitializer.isInitContextInitialized) {
            HiveCoreInitializer.initContext = newBase.applicationContext
        }
        // A plain wrapper around newBase that adds no behavior of its own.
        return ContextWrapper(newBase)
    }

    @JvmStatic
    fun onActivityResult(activity:Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[HiveActivity] onActivityResult")
        for (l in onActivityLifecycleList) {
            l.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    @JvmStatic
    fun onConfigurationChanged(activity:Activity, newConfig: Configuration) {
        Logger.d("[HiveActivity] onConfigurationChanged")
        for (l in onActivityLifecycleList) {
            l.onConfigurationChanged(activity, newConfig)
        }
        // Sent only after every listener has handled the new configuration.
        AnalyticsImpl.sendDeviceInfoLog()
    }

    @JvmStatic
    fun onCreate(activity:Activity, savedInstanceState: Bundle?) {
        Logger.d("[HiveActivity] onCreate")
        // Set before the style and listeners run, so a listener reading recentActivity during
        // onCreate gets this activity.
        recentActivity = activity
        val hiveStyleId = Resource.getHiveStyleId(activity)
        // With force = true, attributes in the Hive style replace ones the activity's theme
        // already sets.
        activity.theme.applyStyle(hiveStyleId, true)
        // These app-wide callbacks switch concurrent-user logging on and off for every activity,
        // not only this one. One instance, registered once however many times onCreate runs.
        activity.application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        activity.application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        // The analytics adapter sees the launch intent before any listener runs.
        AnalyticsProviderAdapter.onCreate(activity.intent)

        for (l in onActivityLifecycleList) {
            l.onCreate(activity, savedInstanceState)
        }

        // Initialize EmojiCompat only when the emoji2 library is present
        runCatching {
            val emojiCompatClass = EmojiCompat::class.java
        }.onSuccess {
            // Runs only when the class reference above resolved; an exception thrown by init
            // itself is not caught, since onSuccess runs outside runCatching.
            EmojiCompat.init(activity.applicationContext)
        }
    }

    @JvmStatic
    fun onDestroy(activity: Activity) {
        Logger.d("[HiveActivity] onDestroy")
        for (l in onActivityLifecycleList) {
            l.onDestroy(activity)
        }
    }

    @JvmStatic
    fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: Configuration) {
        Logger.d("[HiveActivity] onMultiWindowModeChanged")
        for (l in onActivityLifecycleList) {
            l.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
        }
    }

    @JvmStatic
    fun onNewIntent(activity:Activity, intent: Intent?) {
        Logger.d("[HiveActivity] onNewIntent")
        // The analytics adapter receives the new intent before the listeners do.
        AnalyticsProviderAdapter.onNewIntent(intent)
        for (l in onActivityLifecycleList) {
            l.onNewIntent(activity, intent)
        }
    }

    @JvmStatic
    fun onPause(activity:Activity) {
        Logger.d("[HiveActivity] onPause")
        // Analytics is told first, then listeners; onResume follows the same order with onResumed.
        AnalyticsProviderAdapter.onPaused()
        for (l in onActivityLifecycleList) {
            l.onPause(activity)
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.d("[HiveActivity] onRequestPermissionsResult")
        for (l in onActivityLifecycleList) {
            l.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        }
    }

    @JvmStatic
    fun onRestart(activity:Activity) {
        Logger.d("[HiveActivity] onRestart")
        // recentActivity is replaced only in onCreate, onRestart, onStart and onResume; onPause,
        // onStop and onDestroy leave it pointing at the last activity given.
        recentActivity = activity

        for (l in onActivityLifecycleList) {
            l.onRestart(activity)
        }
    }

    @JvmStatic
    fun onRestoreInstanceState(
        activity:Activity, savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        Logger.d("[HiveActivity] onRestoreInstanceState")
        for (l in onActivityLifecycleList) {
            l.onRestoreInstanceState(activity, savedInstanceState, persistentState)
        }
    }

    @JvmStatic
    fun onResume(activity:Activity) {
        Logger.d("[HiveActivity] onResume")
        AnalyticsProviderAdapter.onResumed()
        recentActivity = activity
        for (l in onActivityLifecycleList) {
            l.onResume(activity)
        }
    }

    @JvmStatic
    fun onSaveInstanceState(activity:Activity, outState: Bundle) {
        Logger.d("[HiveActivity] onSaveInstanceState")
        for (l in onActivityLifecycleList) {
            l.onSaveInstanceState(activity, outState)
        }
    }

    @JvmStatic
    fun onStart(activity:Activity) {
        Logger.d("[HiveActivity] onStart")

        recentActivity = activity
        for (l in onActivityLifecycleList) {
            l.onStart(activity)
        }
    }

    @JvmStatic
    fun onStop(activity:Activity) {
        Logger.d("[HiveActivity] onStop")
        for (l in onActivityLifecycleList) {
            l.onStop(activity)
        }
    }

    @JvmStatic
    fun onWindowFocusChanged(activity:Activity, hasFocus: Boolean) {
        Logger.d("[HiveActivity] onWindowFocusChanged")
        for (l in onActivityLifecycleList) {
            l.onWindowFocusChanged(activity, hasFocus)
        }
    }

    /**
     * Register hive activity life cycle listeners
     *
     * @param listener
     */
    @JvmStatic
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Adding a listener that is already present changes nothing.
        onActivityLifecycleList.add(listener)
    }

    /**
     * Unregister hive activity life cycle listeners
     *
     * @param listener
     */
    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Removing a listener that was never added changes nothing.
        onActivityLifecycleList.remove(listener)
    }

    /**
     * False until one of onCreate, onRestart, onStart or onResume has run; check it before reading
     * recentActivity, which throws while still unset.
     */
    @JvmStatic
    val isActivityInitialized: Boolean
        get() = HiveActivity::recentActivity.isInitialized

    /**
     * Registered on the Application, so it hears every activity in the app, not only those routed
     * through HiveActivity; only the started and stopped callbacks do any work.
     */
    private class HiveActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        /**
         * This function calls when activity created
         *
         * @param activity
         * @param savedInstanceState
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        /**
         * This function calls when activity destroyed
         *
         * @param activity
         */
        override fun onActivityDestroyed(activity: Activity) {

        }

        /**
         * This function calls when activity paused
         *
         * @param activity
         */
        override fun onActivityPaused(activity: Activity) {

        }

        /**
         * This function calls when activity resumed
         *
         * @param activity
         */
        override fun onActivityResumed(activity: Activity) {

        }

        /**
         * This function calls when activity state is saved
         *
         * @param activity
         * @param outState
         */
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        /**
         * This function calls when activity started.
         * Also activates concurrent user logging.
         *
         * @param activity
         */
        override fun onActivityStarted(activity: Activity) {
            // Called on each activity start anywhere in the app, so logging is switched on again
            // whenever the app returns to view.
            AnalyticsImpl.activateConCurrentUserLog()
        }

        /**
         * This function calls when activity stopped.
         * Deactivates concurrent user logging when the app process is no longer in the foreground.
         *
         * @param activity
         */
        override fun onActivityStopped(activity: Activity) {
            // getMyMemoryState fills this object in place with the current process's state,
            // including its importance.
            val myProcess = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(myProcess)
            // leave & finish app
            if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // When the app moves from one of its activities to another, the process normally
                // stays at foreground importance, so logging is switched off only once no activity
                // of the app is in front.
                AnalyticsImpl.deactivateConcurrentUserLog()
            }
        }
    }
}
