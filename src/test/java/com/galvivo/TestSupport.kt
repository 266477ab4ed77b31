package com.galvivo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration as AndroidConfiguration
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.protocol.UrlManager
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The game's app: as Android does at start, it creates the manifest's startup provider, which runs the SDK's initializers. */
class GameApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}

/** A game's activity as the SDK expects it: every lifecycle call forwarded to HiveActivity. */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); HiveActivity.onCreate(this, savedInstanceState) }
    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    override fun onPause() { HiveActivity.onPause(this); super.onPause() }
    override fun onStop() { HiveActivity.onStop(this); super.onStop() }
    override fun onDestroy() { HiveActivity.onDestroy(this); super.onDestroy() }
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    override fun onConfigurationChanged(newConfig: AndroidConfiguration) { super.onConfigurationChanged(newConfig); HiveActivity.onConfigurationChanged(this, newConfig) }
}

/** Runs the main looper until [done] holds, for callbacks that come from worker threads. */
fun idleUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(10)
    }
}

/** Calls [call] with a callback and waits for its answer. */
fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    val result = AtomicReference<Any?>(Unset)
    call { result.set(it) }
    idleUntil { result.get() !== Unset }
    @Suppress("UNCHECKED_CAST") return result.get() as T
}

private object Unset

/** The stand-in server, with the SDK's configuration file loaded and its mirror setting pointing there. */
fun standIn(): StandInServer = StandInServer().start().also {
    ConfigurationImpl.parseXmlConfigurationFile()
    UrlManager.setMirrorUrl(it.mirror())
}

/** Builds the activity that the SDK last started, through its whole start. */
fun <A : Activity> startedActivity(type: Class<A>): A {
    idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
}
