/*
 * Starts the Google Play in-app review flow, choosing at run time between direct calls and
 * reflection depending on which review library is on the classpath. launchReviewFlow checks Play
 * Services first, probes classes through getIncludedLibraryVersion, then runs the matching path on
 * the activity's UI thread. Both paths ask for review info asynchronously and launch the flow only
 * when that request succeeds, logging failures instead of throwing them. getVersionInfo reports
 * this module's version and, when it can be read, the review library's version.
 */
package com.galvivo.promotion.google.inappreview

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.Properties

class InAppReview : GoogleInAppReview {

    // Properties

    val TAG = "GoogleInAppReview"

    // Enums

    private enum class VERSION { LATEST, LEGACY, NONE }

    // Functions

    private fun findClassForName(className: String): Boolean {
        // Class.forName loads the class by name, so an exception here means the class is absent
        // and the method returns false.
        return try {
            Class.forName(className)
            true
        } catch (ignored: Exception) {
            false
        }
    }

    private fun getIncludedLibraryVersion(): VERSION {
        // Without the factory class there is no review library at all, so the Task probe is
        // skipped.
        if (!findClassForName("com.google.android.play.core.review.ReviewManagerFactory"))
            return VERSION.NONE

        // The legacy library ships its own Task class
        return if (findClassForName("com.google.android.play.core.tasks.Task"))
            // Example: the factory and tasks.Task are both present, giving LEGACY; the factory is
            // present and Task is absent, giving LATEST.
            VERSION.LEGACY
        else
            VERSION.LATEST
    }

    private fun reviewUsingLatestLibrary(activity: Activity) {
        try {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // The listener runs after the request finishes, and task.result holds the ReviewInfo
            // that launchReviewFlow needs, so it is read only on success.
            request.addOnCompleteListener { task ->
                LoggerImpl.d(TAG, "[reviewUsingLatestLibrary] isSuccessful : ${task.isSuccessful}")
                if (task.isSuccessful) {
                    manager.launchReviewFlow(activity, task.result)
                } else {
                    LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] reviewInfo failed : $task")
                }
            }
        } catch (exception: Exception) {
            // Only exceptions thrown while creating the manager or the request are caught here,
            // because the listener body runs later.
            LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] exception: $exception")
        }
    }

    private fun reviewUsingLegacyLibrary(activity: Activity) {
        try {
            // Create the review manager through reflection
            val create = ReviewManagerFactory::class.java.getDeclaredMethod("create", Context::class.java)
            // The receiver is null because create is called as a static factory method.
            val manager = create.invoke(null, activity)
            // Request the review flow
            val request = manager!!.javaClass.getDeclaredMethod("requestReviewFlow").invoke(manager)
            // add listener
            val listenerClass = Class.forName("com.google.android.play.core.tasks.OnCompleteListener")
            // The legacy listener type is reachable only by name, so a dynamic proxy implements it
            // and sends each interface call to the handler below.
            val listener = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(listenerClass),
                InvocationHandler { _, method, args ->
                    if (method.name == "onComplete") {
                        // Read the task's success state
                        val task = Class.forName("com.google.android.play.core.tasks.Task")
                        // args[0] is the completed task passed to onComplete.
                        val isSuccessful = task.getDeclaredMethod("isSuccessful").invoke(args[0])
                        // invoke returns a boxed value, and parseBoolean turns a null or
                        // unexpected value into false.
                        val result = java.lang.Boolean.parseBoolean(isSuccessful?.toString())
                        LoggerImpl.d(TAG, "[reviewUsingLegacyLibrary] isSuccessful : $result")
                        if (result) {
                            // Read the review info from the task
                            val reviewInfo = Class.forName("com.google.android.play.core.tasks.Task")
                                .getDeclaredMethod("getResult").invoke(args[0])
                            // Launch the review flow
                            manager.javaClass.getDeclaredMethod(
                                "launchReviewFlow",
                                Activity::class.java,
                                ReviewInfo::class.java
                            ).invoke(manager, activity, reviewInfo)
                        }
                    }
                    // The handler returns null, which matches onComplete's void return.
                    null
                }
            )
            // The proxy is registered only after it is fully built, so the callback cannot arrive
            // before the handler exists.
            request!!.javaClass.getDeclaredMethod("addOnCompleteListener", listenerClass).invoke(request, listener)
        } catch (exception: Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLegacyLibrary] exception: $exception")
        }
    }

    // Interfaces

    override fun getVersionInfo(): Map<String, String> {
        // Hive
        val versionInfo = HashMap<String, String>()
        // The module's own version is a fixed string, so the map always has at least this entry.
        versionInfo[ModuleCheckName.hive_Promotion_Google_Inappreview] = "24.4.0"
        // Google Play Review
        runCatching {
            val properties = Properties()
            val recentActivity = HiveActivity.recentActivity
            // If review.properties is missing, load fails inside runCatching and the Google Play
            // Review entry is simply left out.
            recentActivity.classLoader.getResourceAsStream("review.properties").use { properties.load(it) }
            versionInfo[ModuleCheckName.google_Play_Review] = properties.getProperty("version")
        }

        return versionInfo
    }

    override fun launchReviewFlow(activity: Activity) {
        // Check
        val isPlayServicesAvailable = Android.isGooglePlayServicesAvailable(activity, false)
        // The early return skips the library probing and the UI-thread dispatch.
        if (!isPlayServicesAvailable) {
            LoggerImpl.i(TAG, "[review] GooglePlayServices is not available")
            return
        }
        // Process
        val version = getIncludedLibraryVersion()
        LoggerImpl.i(TAG, "[review] getIncludedLibraryVersion() = ${version.name}")
        activity.runOnUiThread {
            when (version) {
                VERSION.LATEST -> reviewUsingLatestLibrary(activity)
                VERSION.LEGACY -> reviewUsingLegacyLibrary(activity)
                // When no library is found, nothing is launched and only a log line is written.
                VERSION.NONE -> LoggerImpl.i("[review] in-app review library is not included.")
            }
        }
    }
}
