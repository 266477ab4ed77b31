/*
 * Hosts a translucent, full-screen activity whose behaviour comes from a caller-supplied
 * OnActivityLifecycle rather than from a subclass. launch or launchForResult stores the callback
 * in a shared static SparseArray under a fresh random key. The key travels in the intent extras,
 * and the start is posted to the main thread. The started instance reads the key back and forwards
 * each lifecycle call to the stored callback. The entry is removed in onDestroy, unless recreate
 * has flagged it so that the replacement instance can find it again; if onCreate finds no entry
 * for its key, the activity finishes itself.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import java.security.SecureRandom

open class HiveUiActivity : AppCompatActivity() {
    /**
     * Created in onCreate only when the resize-on-keyboard extra is true. It is started in
     * onResume and stopped in onPause, so it runs only while the activity is in front.
     */
    private var viewResizer: ViewResizer? = null
    private val tag: String by lazy { HiveUiActivity::class.java.simpleName }
    /**
     * Key into HiveUiActivityListenerArray, read once from the launching intent on first use; a
     * missing extra yields 0. Because the value is cached, a later onNewIntent does not change
     * which callback this instance talks to.
     */
    private val activityIndex: Int by lazy { intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0) }

    companion object {
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND = "hive_ui_clear_background"
        const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"
        const val HIVE_UI_ACTIVITY_CHILD_STYLE = "hive_ui_activity_child_style"
        const val HIVE_UI_ACTIVITY_WINDOW_RESIZE_ON_KEYBOARD = "hive_ui_activity_window_resize_on_keyboard"
        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"
        /**
         * Shared by every instance and every launch, it maps the index carried in each intent to
         * its callback. Writes in innerLaunchForResult and onDestroy are synchronized on the
         * array; reads in the lifecycle methods are not.
         */
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()

        /**
         * Draws random keys below the fixed bound until one has no entry, so two live callbacks
         * never share a key. It is called while the array's lock is held, so the check and the
         * append that follows cannot interleave with another launch.
         */
        private fun getUniqueIndex(): Int {
            var index: Int

            do {
                index = SecureRandom().nextInt(0x0000FFFF - 35)
                if(index < 0) {
                    index = -index
                }
            } while(HiveUiActivityListenerArray[index] != null)

            return index
        }

        private fun innerLaunchForResult(
            context: Context,
            intent: Intent?,
            requestCode: Int?,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            // Registered before the start is posted, so onCreate of the new instance can already
            // find it. Locked, as launch may run on any thread while the main thread deletes.
            val index = synchronized(HiveUiActivityListenerArray) {
                getUniqueIndex().also { HiveUiActivityListenerArray.append(it, onActivityLifecycle) }
            }
            // Works on a copy, so the caller's intent is left unmodified. With no intent, an empty
            // one is used and every extra falls back to its default.
            val activityIntent = intent?.let { Intent(it) } ?: Intent()

            // The non-clear flag picks HiveUiNonClearActivity as the target; otherwise this class
            // itself is started.
            if (activityIntent.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false)) {
                activityIntent.setClass(context, HiveUiNonClearActivity::class.java)
            } else {
                activityIntent.setClass(context, HiveUiActivity::class.java)
            }

            // A non-Activity context needs this flag to start an activity. An Activity starts it in
            // its own task, where a result can reach it.
            if (context !is Activity) {
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activityIntent.putExtra(HIVE_UI_ACTIVITY_INDEX, index)

            val existsActivity = context is Activity
            // An orientation extra supplied by the caller wins. Only when it is absent is a value
            // derived from the launching activity (or from null for other contexts) and
            // Configuration.hiveOrientation. The result is written back, so onCreate finds it.
            activityIntent.putExtra(
                HIVE_UI_ACTIVITY_ORIENTATION,
                activityIntent.getIntExtra(
                    HIVE_UI_ACTIVITY_ORIENTATION,
                    Util.getSystemScreenOrientation(
                        if (existsActivity) context as Activity else null,
                        Configuration.hiveOrientation
                    )
                )
            )

            // Only an Activity given a request code can receive a result, so that case uses
            // startActivityForResultCatching on its UI thread. Every other case, including launch
            // from an Activity, posts a plain start to the main looper.
            if (existsActivity && requestCode != null) {
                (context as Activity).runOnUiThread {
                    context.startActivityForResultCatching(activityIntent, requestCode)
                }
            } else {
                Handler(Looper.getMainLooper()).post { context.startActivityCatching(activityIntent) }
            }
        }

        /**
         * Gives Java callers a form that leaves out the intent argument.
         */
        @JvmOverloads
        fun launch(context: Context, intent: Intent? = null, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(context, intent, null, onActivityLifecycle)
        }

        /**
         * The result is delivered to the calling activity's onActivityResult under requestCode.
         * The callback's onActivityResult sees only results returned to the hosted activity
         * itself.
         */
        fun launchForResult(
            activity: Activity,
            intent: Intent? = null,
            requestCode: Int,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            innerLaunchForResult(activity, intent, requestCode, onActivityLifecycle)
        }
    }

    // Fixed orientations are relaxed to their sensor variants
    private fun setOrientation(orientation: Int) {
        // Example: SCREEN_ORIENTATION_PORTRAIT becomes SENSOR_PORTRAIT, so either upright way is
        // allowed. SCREEN_ORIENTATION_BEHIND, the default used by onCreate, passes through
        // unchanged.
        requestedOrientation = when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ->
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ->
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> orientation
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        Logger.d(tag, tag + " " + hashCode() + " - attachBaseContext()")

        // Wraps the base so that resources resolve with Configuration.gameLanguage. When newBase
        // is null, super.attachBaseContext is not called at all.
        newBase?.let {
            super.attachBaseContext(HiveContext.wrap(it, Configuration.gameLanguage))
        }
    }

    override fun finish() {
        Logger.d(tag, tag + " " + hashCode() + " - finish()")

        // Flagged before super.finish, so the callback can tell an explicit finish apart from
        // other destruction; nothing here clears the flag again.
        HiveUiActivityListenerArray[activityIndex]?.apply {
            this.isCalledFinish = true
        }

        super.finish()
        // Zero resources turn off the closing animation, matching the opening transition
        // suppressed in onCreate.
        overridePendingTransition(0, 0)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(tag, tag + " " + hashCode() + " - onActivityResult($requestCode, $resultCode, $data)")

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onActivityResult(this@HiveUiActivity, requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Logger.d(tag, tag + " " + hashCode() + " - onBackPressed()")

        // The callback returns true to consume the back press, and false falls through to the
        // default handling. With no registered callback, the press is ignored.
        HiveUiActivityListenerArray[activityIndex]?.let {
            if (!it.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.d(tag, tag + " " + hashCode() + " - onConfigurationChanged()")

        super.onConfigurationChanged(newConfig)
        // Copies the new values into this activity's resources configuration before the callback
        // runs, so lookups made inside the callback see them.
        resources.configuration.setTo(newConfig)

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onConfigurationChanged(this@HiveUiActivity, newConfig)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(tag, tag + " " + hashCode() + " - onCreate()")
        // Window flag, orientation and theme are all set before super.onCreate, so they are in
        // place when the superclass sets up the activity.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A missing orientation extra falls back to SCREEN_ORIENTATION_BEHIND.
        setOrientation(intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_BEHIND))
        overridePendingTransition(0, 0)

        val childStyle = intent.getStringExtra(HIVE_UI_ACTIVITY_CHILD_STYLE)

        setTheme(R.style.Theme_Hive_AppCompat_Translucent)
        // The child style, looked up by name through Resource.getHiveStyleId, is laid over the
        // translucent base theme, and its values replace the base values.
        theme.applyStyle(Resource.getHiveStyleId(this, childStyle), true)

        super.onCreate(savedInstanceState)

        // When no callback is stored under this index, the activity finishes at once, yet the rest
        // of onCreate still runs.
        HiveUiActivityListenerArray[activityIndex]?.apply {
            onCreate(this@HiveUiActivity, savedInstanceState)
        } ?: run { finish() }

        // Clears the flag left by recreate, so this new instance's onDestroy removes the entry
        // unless recreate is called again.
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = false

        if (
            intent.getBooleanExtra(HIVE_UI_ACTIVITY_WINDOW_RESIZE_ON_KEYBOARD, false)
        ) {
            viewResizer = ViewResizer(this)
        }

        supportActionBar?.hide()
        Util.hideSystemUI(window)
    }

    override fun onDestroy() {
        Logger.d(tag, tag + " " + hashCode() + " - onDestroy()")

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onDestroy(this@HiveUiActivity)
            // A recreating instance leaves its entry in place for the replacement, which reads the
            // same index from the same intent. Otherwise the entry is removed under the same lock
            // that innerLaunchForResult uses.
            if (!isRecreated) {
                synchronized(HiveUiActivityListenerArray) {
                    HiveUiActivityListenerArray.delete(activityIndex)
                }
            }
        }

        super.onDestroy()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        Logger.d(tag, tag + " " + hashCode() + " - onMultiWindowModeChanged()")

        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onMultiWindowModeChanged(this@HiveUiActivity, isInMultiWindowMode, newConfig)
        }
    }

    override fun onNewIntent(intent: Intent) {
        Logger.d(tag, tag + " " + hashCode() + " - onNewIntent()")

        super.onNewIntent(intent)

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onNewIntent(this@HiveUiActivity, intent)
        }
    }

    override fun onPause() {
        Logger.d(tag, tag + " " + hashCode() + " - onPause()")

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onPause(this@HiveUiActivity)
        }

        // Stops the resizer started in onResume; it is null when the resize extra was not set.
        viewResizer?.stop()

        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.d(tag, tag + " " + hashCode() + " - onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onRequestPermissionsResult(this@HiveUiActivity, requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        Logger.d(tag, tag + " " + hashCode() + " - onRestart()")
        super.onRestart()

        HiveUiActivityListenerArray[activityIndex]?.apply { onRestart(this@HiveUiActivity) }
    }

    // The screen is not persistable, so the system calls only this form; no persistent state exists.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Logger.d(tag, tag + " " + hashCode() + " - onRestoreInstanceState()")

        super.onRestoreInstanceState(savedInstanceState)

        HiveUiActivityListenerArray[activityIndex]?.apply {
            // Passes null as persistentState to the callback.
            onRestoreInstanceState(this@HiveUiActivity, savedInstanceState, null)
        }
    }

    override fun onResume() {
        Logger.d(tag, tag + " " + hashCode() + " - onResume()")

        super.onResume()

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onResume(this@HiveUiActivity)
        }

        viewResizer?.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.d(tag, tag + " " + hashCode() + " - onSaveInstanceState()")

        // The callback writes into outState before super adds its own saved state to the same
        // bundle.
        HiveUiActivityListenerArray[activityIndex]?.apply {
            onSaveInstanceState(this@HiveUiActivity, outState)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        Logger.d(tag, tag + " " + hashCode() + " - onStart()")

        super.onStart()

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onStart(this@HiveUiActivity)
        }
    }

    override fun onStop() {
        Logger.d(tag, tag + " " + hashCode() + " - onStop()")

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onStop(this@HiveUiActivity)
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.d(tag, tag + " " + hashCode() + " - onWindowFocusChanged() $hasFocus")

        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden again each time the window regains focus.
        if (hasFocus) {
            Util.hideSystemUI(window)
        }

        HiveUiActivityListenerArray[activityIndex]?.apply {
            onWindowFocusChanged(this@HiveUiActivity, hasFocus)
        }
    }

    override fun recreate() {
        Logger.d(tag, tag + " " + hashCode() + " - recreate()")

        HiveUiActivityListenerArray[activityIndex]?.apply {
            // onDestroy checks this flag, so the entry survives this instance's destruction. The
            // recreated instance reuses the entry, and its onCreate clears the flag.
            isRecreated = true
        }

        super.recreate()
    }
}
