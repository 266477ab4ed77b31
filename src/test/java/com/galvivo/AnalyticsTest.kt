/*
 * Exercises the analytics path under Robolectric: heartbeats and log batches sent to a local test
 * server, provider adapters registered through HiveModuleManager, the install referrer, and the
 * consent-mode screen. Each test starts with a fixed signed-in account and no stored consent, and
 * stop puts back the account and the queue and send settings that tests lower. Log tests call
 * drain first so entries queued by earlier tests stay out of their assertions. Consent tests start
 * a consent call, drive the HiveUiNonClearActivity it opens by clicking its views, then read the
 * listener's answer.
 */
package com.galvivo

import android.app.ActivityManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration as AndroidConfiguration
import android.os.Process
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsNetwork
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.guest
import com.galvivo.auth.resetAuth
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveTime
import com.galvivo.core.Product
import com.galvivo.core.Response
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer
import com.galvivo.module.interfaces.analytics.ProviderFirebase
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiNonClearActivity
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import com.galvivo.core.Configuration as CoreConfiguration

/**
 * Robolectric runs the activities, shadows and main looper inside the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val consentStore get() = Property("analytics_consent_mode.dat")
    /**
     * The account in place before the tests, put back in stop so later tests see it unchanged.
     */
    private val account = HiveLifecycle.account

    @Before fun start() {
        // Turned off before each test: the heartbeat test expects exactly one heartbeat after its
        // first start, and a start while a heartbeat still runs sends none, as that test itself
        // shows.
        AnalyticsImpl.deactivateConcurrentUserLog()
        server = standIn()
        // Every consent test starts as on a first run; the close test also checks the value is
        // still absent after closing.
        consentStore.removeValue("ConsentStatus")
        // a signed-in player, with the numeric ids the servers issue
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "5001"; did = "6001"; uid = "7001" }
    }

    @After fun stop() {
        HiveLifecycle.account = account
        // Puts back the queue, batch and cycle settings that drain and the log tests change.
        Configuration.analyticsQueueLimit = 50
        Configuration.analyticsSendLimit = 5
        Configuration.analyticsSendCycleSeconds = 1f
        server.stop()
    }

    /** Sets how the process stands to Android: in the foreground or in the background. */
    private fun foreground(inForeground: Boolean) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            // Only this process is listed, so its importance alone sets whether the app counts as
            // in front.
            importance = if (inForeground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        })
    )

    @Test fun gameStartSendsTheHeartbeatUntilTheAppLeavesTheForeground() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        // The heartbeat is sent off the test thread, so the test waits until the server has
        // recorded one.
        idleUntil { server.analytics.heartbeats.isNotEmpty() }
        val beat = server.analytics.heartbeats.single()
        assertFalse(beat.standby)
        assertNull(beat.activeStatus)
        assertEquals(CoreConfiguration.serverId, beat.serverId)
        assertEquals(CoreConfiguration.sessionId, beat.sessionId)
        assertEquals(CoreConfiguration.appindex.toLong(), beat.appIndex)
        // The ids set in start as strings arrive in the heartbeat as numbers.
        assertEquals(listOf(5001L, 6001L, 7001L), listOf(beat.vid, beat.did, beat.uid))
        // Zero on a beat that reached the active host; the standby test shows the retry filling it
        // in.
        assertEquals(0L, beat.standbyTimestampMillis)
        assertTrue(Math.abs(beat.timestampMillis - System.currentTimeMillis()) < 60_000)
        // dateTime is the same moment in seconds, allowing one second either way: timestampMillis
        // 12_345_678 allows dateTime 12_344 to 12_346.
        assertTrue(Math.abs(beat.dateTime - beat.timestampMillis / 1000) <= 1)

        // a stop while the app stays in front keeps the heartbeat running: the next start sends none
        game.pause().stop()
        val next = Robolectric.buildActivity(GameActivity::class.java).setup()
        // Gives the second start time to send, so a count of one means it sent nothing rather than
        // not yet.
        Thread.sleep(300)
        assertEquals(1, server.analytics.heartbeats.size)

        // once the app leaves the foreground the heartbeat stops, and the next start sends at once
        try {
            foreground(false)
            next.pause().stop()
        } finally {
            foreground(true)
        }
        // This start follows a stop made in the background, so it sends a new, non-standby
        // heartbeat.
        Robolectric.buildActivity(GameActivity::class.java).setup()
        idleUntil { server.analytics.heartbeats.size == 2 }
        assertFalse(server.analytics.heartbeats[1].standby)
    }

    @Test fun heartbeatGoesToTheStandbyHostWhenTheActiveHostFails() {
        // the active host answers an error status
        server.analytics.activeStatus = 503
        // The four numbers come back as activeTime, playTime, playOutTime and prevLatency, in that
        // order, as the retry's assertions show.
        val answered = answer<Response> { done -> AnalyticsNetwork.concurrent(5, 7, 3, 11) { done(it) } }
        // The callback gets the standby host's 200, not the active host's 503.
        assertEquals(200, answered.httpStatusCode)
        val (first, retry) = server.analytics.heartbeats
        assertFalse(first.standby)
        assertTrue(retry.standby)
        assertEquals("503", retry.activeStatus)
        assertEquals(0L, first.standbyTimestampMillis)
        assertTrue(retry.standbyTimestampMillis >= first.timestampMillis)
        assertEquals(listOf(5L, 7L, 3L, 11L), listOf(retry.activeTime, retry.playTime, retry.playOutTime, retry.prevLatency))
        // Apart from the standby flag, the failed host's status and the standby timestamp, the
        // retry repeats the first beat field for field.
        assertEquals(first.copy(standby = true, activeStatus = "503", standbyTimestampMillis = retry.standbyTimestampMillis), retry)

        // the active host cannot be reached: the header carries the error
        server.analytics.heartbeats.clear()
        // Host plus path of the active URL, the key the mirror table replaces.
        val activeHost = URL(UrlManager.ActiveCcu.ccu).let { it.host + it.path }
        // Points that key at a local port nothing listens on, so the connection itself fails and
        // no HTTP status exists.
        UrlManager.setMirrorUrl(server.mirror().put(activeHost, "127.0.0.1:1/ccu3"))
        answer<Response> { done -> AnalyticsNetwork.concurrent(0, 0, 0, 0) { done(it) } }
        val unreached = server.analytics.heartbeats.single()
        assertTrue(unreached.standby)
        // With no status to report, the header carries the exception's text instead.
        assertTrue(unreached.activeStatus!!.contains("Exception"))
    }

    /** Sends whatever earlier tests left queued, then forgets it. */
    private fun drain() {
        // A short cycle makes the queued logs go out quickly.
        Configuration.analyticsSendCycleSeconds = 0.05f
        // A marker log sent last; once it reaches the server, the logs queued ahead of it have
        // been sent too.
        AnalyticsImpl.sendUserEntryFunnelsLogs("drain", null)
        idleUntil { server.analytics.logs().any { it.optString("funnel_track") == "drain" } }
        // Forgets the recorded requests so the test sees only its own logs.
        server.analytics.logRequests.clear()
    }

    @Test fun logsReachTheLogServerInSendsOfTheSendLimit() {
        drain()
        // Three logs per request, so the seven logs below need at least three requests.
        Configuration.analyticsSendLimit = 3
        Configuration.analyticsSendCycleSeconds = 0.2f
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // A configuration change makes the SDK send device_info, the first of the seven logs.
        game.onConfigurationChanged(AndroidConfiguration(game.resources.configuration))
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)
        AnalyticsImpl.sendClientEmulatorBaseDataLog("ExampleEmulator", "cpu")
        AnalyticsImpl.sendLoginServerSelectLog()
        AnalyticsImpl.sendRevenueEvent(Analytics.AnalyticsRevenue(0.99, 1.19, "USD"))
        AnalyticsImpl.sendReviewClick("review")
        AnalyticsImpl.sendStandardEvent(StandardEventType.SIGN_IN)
        // Six calls give seven logs: device_info from the configuration change plus one per call,
        // the review click and the standard event each as a standard_event.
        idleUntil { server.analytics.logs().size == 7 }

        val logs = server.analytics.logs()
        assertEquals(
            listOf("device_info", "user_entry_funnels", "client_emulator_base_data", "login_server_select", "revenue", "standard_event", "standard_event"),
            logs.map { it.getString("category") }
        )
        // No request carries more logs than the send limit of three.
        assertTrue(server.analytics.logRequests.all { it.getJSONArray("logs").length() <= 3 })
        val body = server.analytics.logRequests.first()
        assertEquals(CoreConfiguration.serverId, body.getString("server_id"))
        assertEquals(CoreConfiguration.sdkVersion, body.getString("sdk_version"))
        logs.forEach {
            assertEquals(CoreConfiguration.appId, it.getString("appid"))
            assertEquals(CoreConfiguration.sessionId, it.getLong("session_id"))
            assertEquals(listOf("5001", "6001", "7001"), listOf(it.getString("vid"), it.getString("did"), it.getString("uid")))
        }
        // The orientation sent is the system configuration's, from Resources.getSystem().
        assertEquals(android.content.res.Resources.getSystem().configuration.orientation, logs[0].getInt("orientation"))
        assertEquals("SDK_BEGIN", logs[1].getString("funnel_track"))
        assertEquals("ExampleEmulator", logs[2].getString("emulator"))
        assertEquals(CoreConfiguration.serverId, logs[3].getString("server_id"))
        assertEquals(listOf(0.99, 1.19), listOf(logs[4].getDouble("revenue"), logs[4].getDouble("price")))
        assertEquals("review", logs[5].getJSONObject("attributes").getString("type_button"))
        // The review click is sent as the standard event Review, with the button type in its
        // attributes.
        assertEquals(listOf("Review", "SignIn"), listOf(logs[5].getString("event"), logs[6].getString("event")))
    }

    @Test fun aFullQueueDropsItsOldestLogs() {
        drain()
        // With a limit of two, queuing a, b and c before the 0.3 second cycle fires pushes out a.
        Configuration.analyticsQueueLimit = 2
        Configuration.analyticsSendCycleSeconds = 0.3f
        listOf("a", "b", "c").forEach { AnalyticsImpl.sendUserEntryFunnelsLogs(it, null) }
        idleUntil { server.analytics.logRequests.isNotEmpty() }
        // Only b and c are sent: the oldest log was dropped.
        assertEquals(listOf("b", "c"), server.analytics.logs().map { it.getString("funnel_track") })
    }

    @Test fun refusedLogsWaitAtTheHeadOfTheQueueForTheNextLog() {
        drain()
        // Counts earlier sends so the test looks only at its own.
        val sends = server.callsTo("/v1/recv").size
        server.analytics.acceptLogs = false
        AnalyticsImpl.sendUserEntryFunnelsLogs("a", null)
        // a is sent once and refused.
        idleUntil { server.callsTo("/v1/recv").size == sends + 1 }
        // The extra wait shows that a refusal brings no retry on the cycle alone.
        Thread.sleep(200)
        assertEquals(sends + 1, server.callsTo("/v1/recv").size)

        server.analytics.acceptLogs = true
        // The next log triggers a new send, with the refused a still ahead of b.
        AnalyticsImpl.sendUserEntryFunnelsLogs("b", null)
        idleUntil { server.analytics.logRequests.isNotEmpty() }
        assertEquals(listOf("a", "b"), server.analytics.logs().map { it.getString("funnel_track") })
    }

    /** A provider adapter as a provider module would hand it out, recording what reaches it. */
    class RecordingAdapter(
        type: AnalyticsProviderType = AnalyticsProviderType.APPSFLYER
    ) : AnalyticsProviderAdapter(type) {
        /**
         * Each callback adds one line in call order, so tests compare the whole sequence.
         */
        val calls = mutableListOf<String>()
        /**
         * Reports a successful init after noting the did and analytics id it was given.
         */
        override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?) = true.also {
            calls += "init $did $analyticsId"
        }
        override fun onResume() { calls += "resume" }
        override fun onPause() { calls += "pause" }
        override fun setCustomUserId(userId: String?) { calls += "player $userId" }
        /**
         * Records the intent's action and its referrer extra, which the referrer test checks.
         */
        override fun onReferrerReceive(context: Context?, intent: Intent?) { calls += "referrer ${intent?.action} ${intent?.getStringExtra("referrer")}" }
        override fun sendEvent(eventName: String?) { calls += "event $eventName" }
        override fun sendRevenueEvent(eventName: String?, analyticsRevenue: Analytics.AnalyticsRevenue?) { calls += "revenue $eventName" }
        override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue?) { calls += "ad revenue" }
        override fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>?) { calls += "standard ${standardEventType.value} $attributes" }
        override fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {
            calls += "standard revenue ${standardEventType.value} ${analyticsRevenue.revenue} ${analyticsRevenue.currency}"
        }
        override fun setConsent(settings: Map<String, String>) { calls += "consent $settings" }
    }

    /** Registers a provider module with a recording adapter, as a provider library would. */
    private fun provider(): RecordingAdapter = RecordingAdapter().also { adapter ->
        HiveModuleManager.discover(object : ProviderAppsFlyer {
            // The adapter the SDK takes from the module, so every call the SDK makes on it is
            // recorded.
            override val providerModuleInstance = adapter
        })
    }

    @Test fun aProviderStartsAtTheEndOfInitializeAndHearsTheLifecycleAndThePlayer() {
        // Clears any stored sign-in so the guest sign-in below makes the player whose vid the
        // adapter must hear.
        resetAuth()
        val adapter = provider()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        val vid = guest().vid
        game.pause()
        // signs the player out again: later tests expect no stored player
        HiveLifecycle.onSignOut()
        // The did is read after sign-out and must match the one init got, so sign-out leaves it
        // stored.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // Resume comes first, then init with the stored did and analytics id, then the signed-in
        // player, then pause.
        val expected = listOf("resume", "init $did ${CoreConfiguration.analyticsId}", "player $vid", "pause")
        assertEquals(expected, adapter.calls)
    }

    @Test fun eventsRevenueAndConsentFanOutToTheProviderAdapters() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Registered after the activity is set up; the events sent afterwards still reach it.
        val adapter = provider()
        AnalyticsImpl.sendStandardEvent(StandardEventType.SHARE, mapOf("channel" to "sms"))
        // A plain revenue event reaches providers as the standard PurchaseFinish revenue event.
        AnalyticsImpl.sendRevenueEvent(Analytics.AnalyticsRevenue(0.99, 1.19, "USD"))
        // Registered only after the events, so it records just the consent.
        val firebase = RecordingAdapter(AnalyticsProviderType.FIREBASE).also {
            HiveModuleManager.discover(object : ProviderFirebase { override val providerModuleInstance = it })
        }
        val dismissed = consentAnswer { Analytics.showConsentMode(game, null, it) }
        // The sub button selects all, then the main button confirms and closes the screen.
        consentScreen().apply { click(R.id.hive_consent_mode_sub_button); click(R.id.hive_consent_mode_main_button) }
        val (_, statuses) = dismissed()
        // The returned statuses include the appsflyer provider, granted in full.
        assertTrue(statuses!!.any { it.providerName == "appsflyer" && it.isGrantedAll })
        assertEquals(
            listOf("standard Share {channel=sms}", "standard revenue PurchaseFinish 0.99 USD",
                "consent {consentForDataUsage=granted, consentForPersonalization=granted}"),
            adapter.calls
        )
        // the SDK's own "google" form is the Firebase provider's consent
        assertEquals(listOf("consent {consentForDataUsage=granted, consentForPersonalization=granted}"), firebase.calls)
    }

    @Test fun installReferrerWithoutThePlayStoreAnswersNone() {
        // this machine has no Play services: the referrer is none
        assertNull(answer<String?> { done -> AnalyticsReferrerSender.playServiceReferrerStart(app) { done(it) } })

        // with Play services but no Play Store, the install-referrer library itself answers: not supported here
        val googleBase = HiveModuleManager.getHiveModule(GoogleBase::class.java.name)!!
        // A GoogleBase that always reports Play services as available.
        HiveModuleManager.discover(object : GoogleBase {
            override fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int) = true
        })
        try {
            ShadowLog.clear()
            assertNull(answer<String?> { done -> AnalyticsReferrerSender.playServiceReferrerStart(app) { done(it) } })
            // The logged response shows the null came from the install-referrer library, not from
            // the Play services check.
            assertTrue(ShadowLog.getLogs().any { it.msg.contains("InstallReferrerClient response FAILED (2)") })
        } finally {
            HiveModuleManager.discover(googleBase)
        }
    }

    @Test fun storedReferrerGoesToTheProvidersOnceAndIntoTheRequests() {
        val adapter = provider()
        Property.INSTANCE.setValue("auth.referrer", "utm_source=example")
        // Marks the stored referrer as not yet passed to providers.
        Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "false")
        try {
            AnalyticsReferrerSender.sendToThirdParty(app)
            // Called twice; the flag set by the first call keeps the second from sending again.
            AnalyticsReferrerSender.sendToThirdParty(app)
            assertEquals(listOf("referrer com.android.vending.INSTALL_REFERRER utm_source=example"), adapter.calls)
            assertEquals("true", Property.INSTANCE.getValue("auth.is_sent_referrer_to_third_party"))
            // The stored referrer also goes into the body of the provisioning download request.
            assertEquals("utm_source=example", AuthV4Network.Provision.addDownload().protocolRequest.jsonBody.getString("referrer"))
        } finally {
            // Removes both values so later tests find no stored referrer.
            Property.INSTANCE.removeValue("auth.referrer")
            Property.INSTANCE.removeValue("auth.is_sent_referrer_to_third_party")
        }
    }

    /** Starts a consent call and hands back a wait for its answer. */
    private fun consentAnswer(call: (Analytics.ConsentModeListener) -> Unit): () -> Pair<ResultAPI, List<Analytics.ConsentMode.ConsentStatus>?> {
        // Set by the listener; null until the consent call answers.
        var answer: Pair<ResultAPI, List<Analytics.ConsentMode.ConsentStatus>?>? = null
        call(object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: ResultAPI, consentStatus: List<Analytics.ConsentMode.ConsentStatus>?) {
                answer = result to consentStatus
            }
        })
        // The returned wait lets a test drive the screen first and read the answer afterwards,
        // since the answer comes only once the screen closes.
        return { idleUntil { answer != null }; answer!! }
    }

    /**
     * The consent call opens its screen in HiveUiNonClearActivity.
     */
    private fun consentScreen() = startedActivity(HiveUiNonClearActivity::class.java)

    /**
     * Idles the main looper after the click so handlers it posts have run before the test looks.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The row of the form at position. */
    private fun Activity.form(position: Int): View {
        // Lays the list out at a fixed 1000 by 2000 px so its view holders exist; without a layout
        // findViewHolderForAdapterPosition finds none.
        val list = findViewById<RecyclerView>(R.id.hive_consent_mode_recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.check(id: Int) = findViewById<CheckBox>(id)

    @Test fun showConsentModeStoresAndReturnsTheChoices() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // No mode is given, so the SDK's own forms and texts are shown.
        val dismissed = consentAnswer { Analytics.showConsentMode(game, null, it) }
        val screen = consentScreen()
        // no company name is configured: the app's name stands in the SDK's own texts
        assertEquals(screen.getString(R.string.hive_consent_mode_text_title).replace("[companyName]", Product.applicationName!!), screen.text(R.id.hive_consent_mode_title))
        assertEquals(screen.getString(R.string.hive_consent_mode_text_click_all), screen.text(R.id.hive_consent_mode_sub_button))
        // The sub button selects every choice and then reads as cancel all.
        screen.click(R.id.hive_consent_mode_sub_button)
        assertEquals(screen.getString(R.string.hive_consent_mode_text_cancel_all), screen.text(R.id.hive_consent_mode_sub_button))
        screen.click(R.id.hive_consent_mode_main_button)
        val (result, statuses) = dismissed()
        assertTrue(result.isSuccess())
        assertTrue(screen.isFinishing)
        val main = statuses!!.first { it.providerName == "main" }
        assertTrue(main.isGrantedAll)
        // Confirming gives the choice an expiry time in the future.
        assertTrue(main.expireTime > System.currentTimeMillis())

        // the stored choices hold: asking only if required answers at once with them
        val (again, kept) = consentAnswer { Analytics.showConsentModeIfRequire(game, false, null, it) }()
        assertTrue(again.isSuccess())
        // The same choices come back, compared by their text form.
        assertEquals(statuses.map { it.toString() }, kept!!.map { it.toString() })
    }

    @Test fun eachFormIsGrantedOrDeniedOnItsOwnAndTheMainFormRulesThemAll() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The title's [companyName] becomes the given company name; main and google keep their
        // choices for 12 and 6 in the unit setRetentionPeriod takes.
        val mode = Analytics.ConsentMode.Builder().setTitle("Consent of [companyName]").setCompanyName("Example Games")
            .setPrivacyPolicy("https://privacy.example/policy")
            .setMainForm(Analytics.ConsentMode.ConsentForm("main").setRetentionPeriod(12).apply { dataUsageTitle = "Our use" })
            .addConsentForm(Analytics.ConsentMode.ConsentForm("google").setRetentionPeriod(6).apply {
                dataUsageTitle = "Google's use"
                personalizationTitle = "Google's ads"
                personalizationDescription = "Ads <b>chosen</b> for you"
            })
            .build()
        val dismissed = consentAnswer { Analytics.showConsentMode(game, mode, it) }
        val screen = consentScreen()
        assertEquals("Consent of Example Games", screen.text(R.id.hive_consent_mode_title))
        // The main form has no personalization title, so its personalization row is hidden.
        assertEquals(View.GONE, screen.form(0).findViewById<View>(R.id.hive_consent_mode_form_personalization).visibility)
        // a form's title opens its description
        screen.form(1).findViewById<View>(R.id.hive_consent_mode_form_personalization_title).performClick()
        val detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The dialog shows the description with its HTML tags dropped.
        assertEquals(listOf("Google's ads", "Ads chosen for you"), listOf(detail.title.toString(), detail.message.toString()))

        // main data usage brings its personalization; google's data usage alone leaves its personalization denied
        screen.form(0).check(R.id.hive_consent_mode_form_data_usage_check).performClick()
        screen.form(1).check(R.id.hive_consent_mode_form_data_usage_check).performClick()
        assertTrue(screen.form(0).check(R.id.hive_consent_mode_form_data_usage_check).isChecked)
        assertFalse(screen.form(1).check(R.id.hive_consent_mode_form_personalization_check).isChecked)
        screen.form(1).check(R.id.hive_consent_mode_form_personalization_check).performClick()
        // Once every box is checked the sub button offers to cancel all.
        assertEquals(screen.getString(R.string.hive_consent_mode_text_cancel_all), screen.text(R.id.hive_consent_mode_sub_button))
        // withdrawing google's data usage withdraws its personalization too
        screen.form(1).check(R.id.hive_consent_mode_form_data_usage_check).performClick()
        assertFalse(screen.form(1).check(R.id.hive_consent_mode_form_personalization_check).isChecked)
        // withdrawing the main form's data usage denies every form
        screen.form(1).check(R.id.hive_consent_mode_form_data_usage_check).performClick()
        screen.form(0).check(R.id.hive_consent_mode_form_data_usage_check).performClick()
        // Main was unchecked while google was checked; google ends unchecked too.
        assertFalse(screen.form(1).check(R.id.hive_consent_mode_form_data_usage_check).isChecked)
        // Rechecks google's data usage alone, the state confirmed below: main denied on both,
        // google granted and denied.
        screen.form(1).check(R.id.hive_consent_mode_form_data_usage_check).performClick()
        screen.click(R.id.hive_consent_mode_main_button)

        val (_, statuses) = dismissed()
        assertEquals(listOf("main denied denied", "google granted denied"),
            statuses!!.map { "${it.providerName} ${it.consentForDataUsage} ${it.consentForPersonalization}" })
        // The stored value is a JSON array whose objects print the same as the returned statuses.
        val stored = JSONArray(consentStore.getValue("ConsentStatus"))
        assertEquals(statuses.map { it.toString() }, List(stored.length()) { stored.getJSONObject(it).toString() })
    }

    @Test fun closeReturnsNothingAndThePrivacyPolicyLinkOpens() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val mode = Analytics.ConsentMode.Builder().setPrivacyPolicy("https://privacy.example/policy")
            .setMainForm(Analytics.ConsentMode.ConsentForm("main")).build()
        val dismissed = consentAnswer { Analytics.showConsentMode(game, mode, it) }
        val screen = consentScreen()
        screen.click(R.id.hive_consent_mode_privacy_policy)
        // The privacy policy opens as an ACTION_VIEW intent started from the game activity.
        val link = shadowOf(game).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://privacy.example/policy"), listOf(link.action, link.dataString))
        screen.click(R.id.hive_consent_mode_button_close)
        val (result, statuses) = dismissed()
        // Closing answers failure with an empty list and stores nothing.
        assertFalse(result.isSuccess())
        assertTrue(statuses!!.isEmpty())
        assertNull(consentStore.getValue("ConsentStatus"))
    }

    @Test fun showConsentModeIfRequireAsksOnlyForExpiredOrMissingChoices() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The expiry times below sit a minute either side of the SDK's clock.
        val now = HiveTime.hiveTime.time
        val mode = Analytics.ConsentMode.Builder().setTitle("t").setCompanyName("c")
            .setMainForm(Analytics.ConsentMode.ConsentForm("main").setRetentionPeriod(12))
            .addConsentForm(Analytics.ConsentMode.ConsentForm("google").setRetentionPeriod(6).apply { personalizationTitle = "ads" })
            .build()
        // main's choice holds, google's ran out
        consentStore.setValue("ConsentStatus", JSONArray()
            .put(JSONObject().put("providerName", "main").put("consentForDataUsage", "granted").put("consentForPersonalization", "granted").put("expireTime", now + 60_000))
            .put(JSONObject().put("providerName", "google").put("consentForDataUsage", "granted").put("consentForPersonalization", "denied").put("expireTime", now - 60_000))
            .toString())
        val dismissed = consentAnswer { Analytics.showConsentModeIfRequire(game, false, mode, it) }
        val screen = consentScreen()
        // the required screen has no close, and back does not leave it
        assertEquals(View.GONE, screen.findViewById<View>(R.id.hive_consent_mode_button_close).visibility)
        // Back is ignored while choices are required.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        // only google's form is asked, showing its last choice
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.hive_consent_mode_recycler_view).adapter!!.itemCount)
        // Its data usage box starts checked from the stored granted choice.
        assertTrue(screen.form(0).check(R.id.hive_consent_mode_form_data_usage_check).isChecked)
        screen.click(R.id.hive_consent_mode_main_button)
        val (result, statuses) = dismissed()
        assertTrue(result.isSuccess())
        // The answer still holds both forms, with main's kept choice first.
        assertEquals(listOf("main", "google"), statuses!!.map { it.providerName })
        // Confirming gives google a new expiry past now.
        assertTrue(statuses[1].expireTime > now)
    }

    @Test fun cmpChoicesAnswerWithoutTheScreen() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // the CMP's choices, in the default preferences of the app the SDK runs in
        val prefs = PreferenceManager.getDefaultSharedPreferences(HiveCoreInitializer.initContext)
        prefs.edit().putString("IABTCF_PurposeConsents", "1011").putString("IABTCF_AddtlConsent", "2~2577.9~dv.1").commit()
        try {
            val mode = Analytics.ConsentMode.Builder().setMainForm(Analytics.ConsentMode.ConsentForm("main"))
                .addConsentForm(Analytics.ConsentMode.ConsentForm("appsflyer")).build()
            // With these values stored, the call answers at once.
            val (result, statuses) = consentAnswer { Analytics.showConsentModeIfRequire(game, true, mode, it) }()
            assertTrue(result.isSuccess())
            assertEquals(listOf("main true", "appsflyer true"), statuses!!.map { "${it.providerName} ${it.isGrantedAll}" })
            // No activity was started: the consent screen never opened.
            assertNull(shadowOf(app).peekNextStartedActivity())
        } finally {
            // Clears the preferences so later tests find no CMP values.
            prefs.edit().clear().commit()
        }
    }
}
