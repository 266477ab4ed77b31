/*
 * Tests the SDK's foundation under Robolectric: startup initialization, activity lifecycle
 * forwarding, configuration file and argument parsing, stored core switches, cookies, server
 * metadata caching, AES round trips, UI screen launching and JSON or map reflection into enum
 * fields. Each test gets a fresh StandInServer from start and loses it in stop. Many tests touch
 * process-wide singletons such as HiveActivity's listener registry, ConfigurationImpl and
 * Configuration, so they restore or unregister what they change to keep later tests independent.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration as AndroidConfiguration
import android.content.res.Resources
import android.os.Bundle
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Crypto
import com.galvivo.core.Crypto.BlockType
import com.galvivo.core.Crypto.CryptoType
import com.galvivo.core.Crypto.PaddingType
import com.galvivo.core.Configuration as CoreConfiguration
import com.galvivo.core.CookieManager
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.PropertyManager
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlebase.HiveModuleGoogleBase
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    /**
     * Assigned before every test and stopped after it, so each test sees only the calls its own
     * code made to the server.
     */
    private lateinit var server: StandInServer

    @Before fun start() { server = standIn() }
    @After fun stop() = server.stop()

    /** Records the lifecycle calls that reach it. */
    class Recorder : OnActivityLifecycle() {
        // Each entry is appended in the order callbacks arrive, so comparing the whole list checks
        // both which callbacks fired and their order.
        val calls = mutableListOf<String>()
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) { calls += "create" }
        override fun onStart(activity: Activity) { calls += "start" }
        override fun onResume(activity: Activity) { calls += "resume" }
        override fun onPause(activity: Activity) { calls += "pause" }
        override fun onStop(activity: Activity) { calls += "stop" }
        override fun onDestroy(activity: Activity) { calls += "destroy" }
        // Request codes are written into the entry, so the assertion can tell that the right call
        // was forwarded.
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) { calls += "result $requestCode" }
        override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { calls += "permissions $requestCode" }
        override fun onConfigurationChanged(activity: Activity, newConfig: AndroidConfiguration) { calls += "configuration" }
    }

    @Test fun startRunsTheInitializersAndRegistersModulesByInterfaceName() {
        // Nothing is called here; initialization must already have happened by the time a test
        // runs.
        assertTrue(HiveCoreInitializer.isInitContextInitialized)
        // Modules are looked up by the interface's fully qualified class name, not by the
        // implementing class.
        assertTrue(HiveModuleManager.getHiveModule(GoogleBase::class.java.name) is HiveModuleGoogleBase)
    }

    @Test fun gameLifecycleReachesEveryListener() {
        val recorder = Recorder()
        // The registry is held on the HiveActivity class, so the listener stays registered across
        // tests unless the finally block removes it.
        HiveActivity.registerHiveActivityLifecycleListeners(recorder)
        try {
            val game = Robolectric.buildActivity(GameActivity::class.java).setup()
            // setup drives the activity through create, start and resume, after which it is the
            // recent activity.
            assertSame(game.get(), HiveActivity.recentActivity)
            game.get().onActivityResult(7, Activity.RESULT_OK, null)
            game.get().onRequestPermissionsResult(8, arrayOf("p"), intArrayOf(0))
            game.get().onConfigurationChanged(AndroidConfiguration(game.get().resources.configuration))
            game.pause().stop().destroy()
            // The expected order follows the calls above: the three setup steps, the three direct
            // calls, then pause, stop and destroy.
            assertEquals(listOf("create", "start", "resume", "result 7", "permissions 8", "configuration", "pause", "stop", "destroy"), recorder.calls)
        } finally {
            HiveActivity.unregisterHiveActivityLifecycleListeners(recorder)
        }
    }

    @Test fun configurationFileLoadsItsKeys() {
        // With no FileGame installed, this reads the example app's own configuration file.
        assertTrue(ConfigurationImpl.parseXmlConfigurationFile())
        assertEquals("com.galvivo.example", ConfigurationImpl.appId)
        assertEquals(HiveZoneType.SANDBOX, ConfigurationImpl.zone)
        // Provider attributes are read with an "@" prefix; optString would give an empty string if
        // the key were absent.
        assertEquals("example-server-client-id", ConfigurationImpl.getProviderFromHiveConfig("google").optString("@serverClientId"))
    }

    /** A game whose resources hold [file] as its configuration file. */
    class FileGame : Activity() {
        /**
         * openRawResource is overridden for every id, so any raw resource read through this
         * activity yields the text in file.
         */
        override fun getResources(): Resources = object : Resources(super.getResources().assets, super.getResources().displayMetrics, super.getResources().configuration) {
            override fun openRawResource(id: Int) = file.byteInputStream()
        }
        /**
         * Held in the companion, so it must be set before the activity is built and stays set
         * until the next parseFile.
         */
        companion object { var file = "" }
    }

    private fun parseFile(file: String): Boolean {
        FileGame.file = file
        // Making the FileGame the recent activity is what puts the given text in front of the
        // parse that follows.
        HiveActivity.recentActivity = Robolectric.buildActivity(FileGame::class.java).create().get()
        return ConfigurationImpl.parseXmlConfigurationFile()
    }

    @Test fun unknownZoneFailsTheParse() {
        // An appId alone is not enough: an unrecognized zone value such as "moon" makes the parse
        // return false.
        assertFalse(parseFile("<properties><appId>x</appId><zone>moon</zone></properties>"))
    }

    @Test fun settingsFromTheFileAndTheGameAreApplied() {
        try {
            assertTrue(parseFile("<properties><zone>sandbox</zone><ageGateU13>true</ageGateU13></properties>"))
            assertTrue(ConfigurationImpl.ageGateU13)
        } finally {
            // ageGateU13 is reset and a GameActivity is built again, so the rest of this test and
            // later tests do not run on FileGame's text.
            ConfigurationImpl.ageGateU13 = false
            Robolectric.buildActivity(GameActivity::class.java).create()
        }
        val data = JSONObject().put("permissionWriteExternalStorage", true)
        assertTrue(ConfigurationImpl.parseArgConfigurationData(RuntimeEnvironment.getApplication(), data))
        // The permission value is stored as the string "true", not as a Boolean.
        assertEquals("true", ConfigurationImpl.permissions[Configuration.HIVEPermissionType.SDWRITE])
        // Clears the permission so later tests start without it.
        ConfigurationImpl.setPermissions(mapOf(Configuration.HIVEPermissionType.SDWRITE to false))
    }

    @Test fun switchesStoredOnInAnEarlierLaunchTurnOff() {
        PropertyManager.getInstance("hivecoreconfig.dat").set("coreconfig.is_offline_mode", "true")
        PropertyManager.getInstance("hivecoreconfig.dat").set("coreconfig.is_ccu_deactivate", "true")
        // Both switches were stored as "true" under the keys above; setting them to false must win
        // over those stored values.
        CoreConfiguration.isOfflineMode = false
        CoreConfiguration.isCcuDeactivate = false
        assertFalse(CoreConfiguration.isOfflineMode)
        assertFalse(CoreConfiguration.isCcuDeactivate)
    }

    @Test fun cookiesAfterTheFirstAreFoundAndRemoved() {
        val url = "http://cookies.test"
        // a value a server set with a percent sign that starts no escape
        android.webkit.CookieManager.getInstance().setCookie(url, "rate=5%")
        CookieManager.setCookie(url, mapOf("a" to "1", "b" to "2"))
        // A named lookup returns a list of values; the map form below returns every remaining name
        // with its value.
        assertEquals(listOf("2"), CookieManager.getCookie(url, "b"))
        CookieManager.removeCookie(url, "b")
        // After removing "b", the map holds only "a" and does not include the "rate" cookie set
        // through the platform manager.
        assertEquals(mapOf("a" to "1"), CookieManager.getCookie(url))
    }

    @Test fun configurationFacadeKeepsWhatTheGameSets() {
        Configuration.serverId = "server_1"
        Configuration.updateServerId("server_2")
        Configuration.updateGameLanguage("ja")
        Configuration.hiveTheme = Configuration.HiveTheme.HiveDark
        assertEquals("server_2", Configuration.serverId)
        assertEquals("ja", Configuration.gameLanguage)
        assertEquals(Configuration.HiveTheme.HiveDark, Configuration.hiveTheme)
        // values set through the API survive a later parse of the file
        assertEquals("server_2", Configuration.configuration!!["_serverId"])
        // Resets the theme so later tests start from HiveLight.
        Configuration.hiveTheme = Configuration.HiveTheme.HiveLight
    }

    private fun metaData(key: String, forceReload: Boolean): Pair<ResultAPI?, String?> =
        answer { done -> Configuration.getMetaData(key, forceReload, object : Configuration.GetMetaDataListener {
            // The listener's result and data are handed to done as one pair, which becomes
            // metaData's return value.
            override fun onGetMetaData(result: ResultAPI?, data: String?) = done(result to data)
        }) }

    @Test fun metaDataComesFromTheServerThenFromTheCache() {
        server.provision.metadata.put("notice", "hello")
        val (result, value) = metaData("notice", true)
        assertTrue(result!!.isSuccess())
        assertEquals("hello", value)
        // A forced reload makes exactly one call to the metadata endpoint.
        assertEquals(1, server.callsTo("/provision/metadata-init-interaction").size)
        server.provision.metadata.put("notice", "changed")
        // Without forceReload the cached "hello" is returned even though the server now holds
        // "changed", and the call count stays at 1.
        assertEquals("hello", metaData("notice", false).second)
        assertEquals(1, server.callsTo("/provision/metadata-init-interaction").size)
        assertEquals("changed", metaData("notice", true).second)
        // A key absent from both cache and server yields an empty string, not null.
        assertEquals("", metaData("missing", false).second)
    }

    @Test fun aesInGcmAndEcbBlocksRoundTrips() {
        // Sixteen bytes, the key length AES-128 requires.
        val key = "0123456789abcdef".toByteArray()
        // GCM runs without padding, while ECB needs PKCS5Padding because the 5-byte "plain" must
        // be filled out to one 16-byte block.
        val modes = listOf(BlockType.GCM to PaddingType.NoPadding, BlockType.ECB to PaddingType.PKCS5Padding)
        for ((block, padding) in modes) {
            val sealed = Crypto.encrypt(CryptoType.AES128, key, "plain".toByteArray(), block, padding)
            val opened = Crypto.decrypt(CryptoType.AES128, key, sealed, block, padding)
            // A null result from decrypt turns into a null string here, so a failed decryption
            // fails the assertion.
            assertEquals("plain", opened?.toString(Charsets.UTF_8))
        }
    }

    @Test fun uiScreenHostsItsLifecycle() {
        val recorder = Recorder()
        HiveUiActivity.launch(RuntimeEnvironment.getApplication(), onActivityLifecycle = recorder)
        startedActivity(HiveUiActivity::class.java)
        // The screen is not paused or stopped in this test, so only the three startup callbacks
        // are recorded.
        assertEquals(listOf("create", "start", "resume"), recorder.calls)
    }

    @Test fun providerTypeIsFoundByItsExactName() {
        assertEquals(GameV4.ProviderType.GOOGLE, GameV4.ProviderType.getProviderType("GOOGLE"))
        // Lookup is case-sensitive: only the enum constant's exact name matches, and any other
        // spelling gives null.
        assertNull(GameV4.ProviderType.getProviderType("google"))
    }

    // Enum fields read back; a screen started for its result

    class Zoned { var zone = HiveZoneType.REAL }

    /**
     * Zoned starts at REAL, so reading back SANDBOX shows the field was set from the name in the
     * data.
     */
    @Test fun enumFieldsAreReadBackFromTheirNames() {
        val json = JSONObject().put("zone", "SANDBOX")
        assertEquals(HiveZoneType.SANDBOX, Android.fromJSON(json, Zoned::class.java)!!.zone)
        assertEquals(HiveZoneType.SANDBOX, Android.fromMap(mapOf("zone" to "SANDBOX"), Zoned::class.java)!!.zone)
    }

    @Test fun uiScreenForResultStartsInTheGamesTask() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Launched from the game activity itself, with request code 5.
        HiveUiActivity.launchForResult(game, requestCode = 5, onActivityLifecycle = Recorder())
        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(5, started.requestCode)
        // A zero result means FLAG_ACTIVITY_NEW_TASK is not set, so the screen joins the game's
        // task.
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
