/*
 * Checks the Google-backed modules under Robolectric, where Play services and the Play Store are
 * absent: the base module's availability check, the sign-in provider, in-app update, and how a
 * maintenance notice maps to an update type. Modules are looked up by interface name through
 * HiveModuleManager. Tests that need Play services to look present register the Available object
 * with discover, and restore() afterwards re-registers the module captured at construction, so the
 * next test starts with the real check again. Callback-style calls are wrapped in answer, so a
 * test receives the callback's values as a plain return value. idle() runs work the code posts to
 * the main looper.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.google.inappupdate.HiveModuleInAppUpdate
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlebase.HiveModuleGoogleBase
import com.galvivo.module.googlesignin.HiveModuleGoogleSignIn
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GoogleModulesTest {
    /**
     * Built and set up when the test instance is constructed, so each test has a resumed activity
     * to pass as context to the availability check.
     */
    private val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
    /**
     * Captured before any test swaps in Available; restore() puts this instance back. The not-null
     * assertion fails construction if no GoogleBase module is registered.
     */
    private val googleBase = HiveModuleManager.getHiveModule(GoogleBase::class.java.name)!!
    /**
     * The cast fails when the test class is constructed if no GoogleInAppUpdate module is
     * registered.
     */
    private val inAppUpdate = HiveModuleManager.getHiveModule(GoogleInAppUpdate::class.java.name) as GoogleInAppUpdate
    /**
     * A getter rather than a stored value, so each read takes whatever ProviderGoogleSignIn module
     * is registered at that moment.
     */
    private val signIn get() = HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as ProviderGoogleSignIn

    /**
     * Parses the XML configuration before each test; the sign-in test then reads the server client
     * id and app id from the module.
     */
    @Before fun load() { ConfigurationImpl.parseXmlConfigurationFile() }

    /**
     * Two tests replace the GoogleBase module with Available. Without re-registering the captured
     * module, later tests would see Play services as present.
     */
    @After fun restore() {
        HiveModuleManager.discover(googleBase)
    }

    /** Google Play services as a device that has them would answer the availability check. */
    private object Available : GoogleBase {
        /**
         * Answers true whatever the context, show flag or minimum version, so no error dialog is
         * ever requested through this module.
         */
        override fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int) = true
    }

    /**
     * Runs everything queued on the main looper, such as the error dialog that the availability
     * check posts when asked to show it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * This helper shares its name with the signIn property: inside the lambda, signIn.signIn calls
     * the provider, while signIn() elsewhere in the tests calls this helper.
     */
    private fun signIn() = answer<Triple<Boolean, String?, ProviderGoogleSignIn.GoogleAccount?>> { done -> signIn.signIn { ok, status, account -> done(Triple(ok, status, account)) } }
    private fun silentSignIn() = answer<Triple<Boolean, String?, ProviderGoogleSignIn.GoogleAccount?>> { done -> signIn.silentSignIn { ok, status, account -> done(Triple(ok, status, account)) } }
    /**
     * signOut's callback has no account, so only the success flag and status are paired.
     */
    private fun signOut() = answer<Pair<Boolean, String?>> { done -> signIn.signOut { ok, status -> done(ok to status) } }

    @Test fun googleBaseAnswersAndroidsAvailabilityAndShowsGooglesDialogWhenAsked() {
        assertTrue(googleBase is HiveModuleGoogleBase)
        // no Play services here: Google's library answers SERVICE_INVALID
        assertFalse(Android.isGooglePlayServicesAvailable(game))
        // The one-argument check is expected to have left no dialog behind.
        assertNull(ShadowDialog.getLatestDialog())
        // With show set to true, the check still answers false but also asks for Google's
        // resolution dialog.
        assertFalse(Android.isGooglePlayServicesAvailable(game, true))
        idle()
        // The dialog is looked for only after idle(), because the check posts it to the main
        // looper.
        assertNotNull(ShadowDialog.getLatestDialog())
        // Android.isGooglePlayServicesAvailable goes through whichever GoogleBase module is
        // registered, so after this call it answers true.
        HiveModuleManager.discover(Available)
        assertTrue(Android.isGooglePlayServicesAvailable(game))
    }

    @Test fun signInModuleAnswersThatPlayServicesAreMissing() {
        assertTrue(signIn is HiveModuleGoogleSignIn)
        assertEquals("example-server-client-id", signIn.getGoogleServerClientId())
        assertEquals("example-play-app-id", signIn.googleAppId)
        // The same status text is expected for signIn, silentSignIn and signOut whenever the base
        // module reports Play services missing. In each case the account stays null.
        val missing = "Google Play Services not available."
        assertEquals(Triple(false, missing, null), signIn())
        assertEquals(Triple(false, missing, null), silentSignIn())
        assertEquals(false to missing, signOut())
        assertNull(signIn.getCurrentAccount())
    }

    @Test fun withPlayServicesTheLibraryAnswersEachCall() {
        // Available makes the sign-in module pass its availability check, so each call below
        // reaches Google's library instead of answering the missing-services message.
        HiveModuleManager.discover(Available)
        // androidx.startup ran the initializers once for the whole run: the module that opens screens needs this test's app
        GoogleSignInInitializer().create(RuntimeEnvironment.getApplication())
        // the library reaches no Play services process here: API_NOT_CONNECTED
        assertEquals(Triple(false, "API_NOT_CONNECTED", null), silentSignIn())
        assertEquals(false to "API_NOT_CONNECTED", signOut())
        assertNull(signIn.getCurrentAccount())

        // signIn opens Google's sign-in screen for a result; the player cancels it
        var answer: Triple<Boolean, String?, ProviderGoogleSignIn.GoogleAccount?>? = null
        // The callback fills a local variable instead of going through answer, because the test
        // has to act on the opened screens before the answer can arrive.
        signIn.signIn { ok, status, account -> answer = Triple(ok, status, account) }
        // The module first opens its own HiveUiActivity, and that screen then starts Google's
        // sign-in screen, which is the next intent taken from the application.
        val screen = startedActivity(HiveUiActivity::class.java)
        val google = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Delivering RESULT_CANCELED with no data to the module's screen makes it answer
        // INTERNAL_ERROR and finish itself.
        shadowOf(screen).receiveResult(google, Activity.RESULT_CANCELED, null)
        idleUntil { answer != null }
        assertEquals(Triple(false, "INTERNAL_ERROR", null), answer)
        assertTrue(screen.isFinishing)

        // a sign-in screen closed without a result still answers
        answer = null
        signIn.signIn { ok, status, account -> answer = Triple(ok, status, account) }
        // Waits until the HiveUiActivity intent is queued, then builds that screen and drives it
        // through destroy without ever delivering a result.
        idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().pause().stop().destroy()
        idleUntil { answer != null }
        assertEquals(Triple(false, "GoogleSignIn Activity Destroyed.", null), answer)
    }

    @Test fun inAppUpdateAnswersNotAvailableWithoutThePlayStore() {
        assertTrue(inAppUpdate is HiveModuleInAppUpdate)
        // Each listener callback answers with its own word. Without the Play Store, only
        // onNotAvailable is expected to fire.
        val flow = answer<String> { done ->
            inAppUpdate.launchAppUpdateFlow(AppUpdateType.IMMEDIATE, object : GoogleInAppUpdate.UpdateFlowListener {
                override fun onDownloading() = done("downloading")
                override fun onDownloaded() = done("downloaded")
                override fun onDeveloperTriggered() = done("developer triggered")
                override fun onCanceled() = done("canceled")
                override fun onNotAvailable() = done("not available")
            })
        }
        assertEquals("not available", flow)
        // completeUpdate answers false because no update was downloaded through the Play Store.
        assertEquals(false, answer<Boolean> { done -> inAppUpdate.completeUpdate(done) })
        // The AppUpdate facade wraps the same module: FLEXIBLE flows and completion both answer
        // false here.
        assertEquals(false, answer<Boolean> { done -> AppUpdate.launchAppUpdateFlow(AppUpdateType.FLEXIBLE, done) })
        assertEquals(false, answer<Boolean> { done -> AppUpdate.completeUpdate(done) })
    }

    /**
     * Builds a maintenance notice whose main action is OPEN_URL with the given URL, plus one extra
     * button for each given action type, in the order given.
     */
    private fun notice(url: String, vararg extra: Auth.AuthMaintenanceActionType) = Auth.AuthMaintenanceInfo().apply {
        action = Auth.AuthMaintenanceActionType.OPEN_URL
        this.url = url
        exButtons = extra.map { Auth.AuthMaintenanceExtraButton().apply { action = it } }.toMutableList()
    }

    @Test fun anUpdateNoticeOfThisAppPicksTheUpdateType() {
        // A market URL naming this app's own package; only such notices pick an update type.
        val store = "market://details?id=${Android.packageName}"
        // EXIT as an extra button picks IMMEDIATE, and DONE picks FLEXIBLE.
        assertEquals(AppUpdateType.IMMEDIATE, AppUpdate.appUpdateType(notice(store, Auth.AuthMaintenanceActionType.EXIT)))
        assertEquals(AppUpdateType.FLEXIBLE, AppUpdate.appUpdateType(notice(store, Auth.AuthMaintenanceActionType.DONE)))
        // A store URL for another package gives NONE.
        assertEquals(AppUpdate.NONE, AppUpdate.appUpdateType(notice("market://details?id=other.game")))
        // A main action other than OPEN_URL gives NONE, even when the URL names this app. A null
        // notice also gives NONE.
        assertEquals(AppUpdate.NONE, AppUpdate.appUpdateType(notice(store).apply { action = Auth.AuthMaintenanceActionType.EXIT }))
        assertEquals(AppUpdate.NONE, AppUpdate.appUpdateType(null))
    }
}
