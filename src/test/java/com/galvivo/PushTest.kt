/*
 * Exercises the push module under Robolectric against a test server that records FCM settings,
 * tokens and agreements. Each test starts with a fresh server, the test application handed to
 * HiveCoreInitializer, a started GameActivity and no stored push keys. Teardown undoes the
 * sign-in, the local pushes and the keys again. Remote messages go straight into MessagingService
 * as intents. Local pushes are checked through the shadowed AlarmManager and NotificationManager
 * and the hive_local_push preferences. Most work finishes off the main thread, so checks wait with
 * idleUntil, and settle is used where the check is that something did not happen.
 */
package com.galvivo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.google.fcm.Fcm
import com.galvivo.push.google.fcm.GoogleFcmInitializer
import com.galvivo.push.google.fcm.MessagingService
import com.galvivo.push.local.LocalMessaging
import com.galvivo.push.local.LocalPushReceiver
import com.galvivo.push.local.PushResource
import com.galvivo.push.local.PushResourceHandler
import com.galvivo.standalone.HiveLifecycle
import com.google.firebase.FirebaseApp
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
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: StandInServer
    /**
     * These are getters, not stored values, so every access reads the application and system
     * services of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The test server serves FCM settings for this package at this path, and the tests count the
     * calls made to it.
     */
    private val fcmInfo = "/push/apps/fcm/info/com.galvivo.example"

    @Before fun start() {
        server = standIn()
        // the startup provider initializes once per run, so each test's app is given as this start's
        HiveCoreInitializer.initContext = app
        // Gives the SDK a resumed activity to work with; Robolectric's setup runs create, start
        // and resume, and GameActivity forwards each of them to HiveActivity.
        HiveActivity.recentActivity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Drops any FirebaseApp instances left by an earlier test, so Fcm can create its named app
        // again from this test's settings.
        FirebaseApp.clearInstancesForTest()
        clearKeys()
    }

    @After fun stop() {
        // Signs out, cancels every local push with its stored copy, then clears the keys, so no
        // alarm, preference or player carries into the next test.
        HiveLifecycle.onSignOut()
        PushImpl.unregisterAllLocalPush()
        clearKeys()
        server.stop()
    }

    /**
     * Removes every push key from Property, so each test starts with no stored token, sender,
     * consent or on/off switch.
     */
    private fun clearKeys() = listOf(PushKeys.REGID_FCM, PushKeys.FCM_SENDER_ID, PushKeys.IS_AGREE_NOTICE, PushKeys.IS_AGREE_NIGHT,
        PushKeys.USE_PUSH, PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, PushKeys.IS_LOCAL_ENABLED_ON_RUNNING).forEach { Property.INSTANCE.removeValue(it) }

    /**
     * Builds a new account on every read; tests check that vid 5001 and did 4001 come back in what
     * the server received.
     */
    private val player get() = HiveLifecycle.HiveAccount().apply { vid = "5001"; did = "4001" }

    /** Lets answers on their way arrive, for checks that nothing followed them. */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /**
     * Returns the token object the server filed under [value]; throws a null pointer exception
     * when nothing was registered under that key.
     */
    private fun token(value: String) = server.push.tokens[value]!!.getJSONObject("token")

    @Test fun startRegistersFcmWhoseTokenTheServerKeeps() {
        // The startup provider that GameApplication runs is expected to have installed
        // GoogleFcmInitializer for the GoogleFcm module.
        assertTrue(HiveModuleManager.getHiveModule(GoogleFcm::class.java.name) is GoogleFcmInitializer)
        // what Auth v1's initialize ends with
        val v1 = HiveLifecycle.isInitializeSdkV1
        HiveLifecycle.onInitializeFinished(ConfigurationImpl.getProvidersFromHiveConfig(), "4001", true)
        // The flag is put back in finally, even when the wait times out, so its value does not
        // leak into later tests.
        try { idleUntil { server.push.tokens.isNotEmpty() } } finally { HiveLifecycle.isInitializeSdkV1 = v1 }
        assertTrue(server.callsTo(fcmInfo).isNotEmpty())
        // The token FCM handed out is stored under REGID_FCM, and it is also the key the server
        // filed the registration under.
        val stored = Property.INSTANCE.getValue(PushKeys.REGID_FCM)!!
        assertEquals("100200300400", Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID))
        assertEquals("fcm", token(stored).getString("type"))
        assertEquals("100200300400", token(stored).getString("senderId"))
        // did 4001 is the value passed to onInitializeFinished above.
        assertEquals(4001, server.push.tokens[stored]!!.getJSONObject("identifier").getLong("did"))
        assertEquals("com.galvivo.example", server.push.tokens[stored]!!.getJSONObject("app").getString("appid"))
    }

    @Test fun theNextStartRegistersTheStoredTokenForThePlayerWhoSignsIn() {
        // as the last start stored them
        Property.INSTANCE.setValue(PushKeys.REGID_FCM, "stored-token")
        Property.INSTANCE.setValue(PushKeys.FCM_SENDER_ID, "stored-sender")
        // Sign-in alone registers the stored token, with no FCM settings call needed.
        HiveLifecycle.onSignIn(player)
        idleUntil { server.push.tokens.containsKey("stored-token") }
        assertEquals("stored-sender", token("stored-token").getString("senderId"))
        assertEquals(5001, server.push.tokens["stored-token"]!!.getJSONObject("identifier").getLong("vid"))
    }

    @Test fun fcmSettingsDecideWhetherATokenIsAsked() {
        // The app's settings are removed so the first initialize finds no app on the server; the
        // removed copy is kept to build the variants below from.
        val settings = server.push.apps.remove("com.galvivo.example")!!
        val fcm = Fcm(app, PushImpl.RemotePushType.FCM)
        fun initialize(calls: Int) {
            fcm.initialize(null)
            // Waits for settings call number [calls], then settles so that any token request
            // following it would already have arrived before the checks run.
            idleUntil { server.callsTo(fcmInfo).size == calls }
            settle()
        }
        // the server does not know the app
        initialize(1)
        // neither a project nor a sender
        server.push.apps["com.galvivo.example"] = JSONObject(settings.toString()).put("projectId", "").put("senderId", "")
        initialize(2)
        // With no app, and again with an empty project and sender, no token is asked for: nothing
        // reaches the server and nothing is stored.
        assertTrue(server.push.tokens.isEmpty())
        assertNull(Property.INSTANCE.getValue(PushKeys.REGID_FCM))
        // the sender is optional
        server.push.apps["com.galvivo.example"] = JSONObject(settings.toString()).put("senderId", "")
        // With the project kept and only the sender emptied, a token is still registered, carrying
        // an empty senderId.
        fcm.initialize(null)
        idleUntil { server.push.tokens.isNotEmpty() }
        assertEquals("", token(Property.INSTANCE.getValue(PushKeys.REGID_FCM)!!).getString("senderId"))
        // The Firebase options are built from the server's settings; the sender is empty, so
        // gcmSenderId stays null.
        val options = FirebaseApp.getInstance("hivesdkfcm").options
        assertEquals(listOf("galvivo-example", "example-api-key", settings.getString("applicationId"), null),
            listOf(options.projectId, options.apiKey, options.applicationId, options.gcmSenderId))
    }

    /**
     * Each pair becomes a string extra of a MESSAGING_EVENT intent, which is how the messaging
     * service receives a message's data; startCommand hands the intent to the service at once.
     */
    private fun message(vararg data: Pair<String, String>) = Robolectric.buildService(MessagingService::class.java,
        Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "100200300400").apply { data.forEach { putExtra(it.first, it.second) } })
        .create().startCommand(0, 1)

    @Test fun remoteMessageShowsItsNotificationAndSendsItsBroadcast() {
        message("noticeID" to "42", "title" to "Raid", "msg" to "The boss is up", "broadcastAction" to "com.galvivo.example.PUSH")
        // The notification id is taken from noticeID.
        val notification = shadowOf(notifications.getNotification(42))
        assertEquals("Raid", notification.contentTitle)
        assertEquals("The boss is up", notification.contentText)
        // single fails unless exactly one broadcast has this action; that broadcast carries
        // noticeID and marks the push as remote.
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "com.galvivo.example.PUSH" }
        assertEquals(42, broadcast.getIntExtra("noticeID", 0))
        assertTrue(broadcast.getBooleanExtra("isRemotePush", false))
    }

    @Test fun remoteMessagesThatShowNothing() {
        // Each of the four messages shows nothing for its own reason: an uninstall-tracking
        // message, a title with no msg, a message sent while IS_REMOTE_ENABLED_ON_RUNNING is
        // false, and one sent with USE_PUSH set to 0.
        message("af-uinstall-tracking" to "true", "msg" to "tracking", "broadcastAction" to "com.galvivo.example.PUSH")
        message("noticeID" to "43", "title" to "Raid")
        // the player turned off pushes while the game runs
        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
        message("noticeID" to "44", "msg" to "while running")
        Property.INSTANCE.setValue(PushKeys.USE_PUSH, "0")
        message("noticeID" to "45", "msg" to "pushes are off")
        assertEquals(0, notifications.size())
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "com.galvivo.example.PUSH" })
    }

    @Test fun remoteMessageWithoutTitleOrIdGetsTheAppsNameAndAnId() {
        message("msg" to "Daily reward")
        val shown = notifications.activeNotifications.single()
        // With no noticeID the service still picks an id other than 0, and with no title it uses
        // the application's label.
        assertTrue(shown.id != 0)
        assertEquals(app.applicationInfo.loadLabel(app.packageManager), shadowOf(shown.notification).contentTitle)
    }

    /**
     * Finds the alarm whose pending intent carries [noticeID]; returns null when no alarm, or more
     * than one, matches.
     */
    private fun alarmOf(noticeID: Int) = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.getIntExtra("noticeID", 0) == noticeID }

    /**
     * Local pushes are kept in these preferences, keyed by their noticeID as text.
     */
    private val storedPushes get() = app.getSharedPreferences("hive_local_push", Context.MODE_PRIVATE).all.keys

    @Test fun localPushesSetAndCancelTheirAlarms() {
        // Read before registering: push 12 is due after 12 * 60 = 720 s, so its alarm is expected
        // at now + 720 000 ms, which holds only while the elapsed clock does not move in between.
        val now = SystemClock.elapsedRealtime()
        (11..14).forEach { PushImpl.registerLocalPush(Push.LocalPush(it, "Energy", "Energy $it is full", it * 60L, "com.galvivo.example.LOCAL")) }
        idleUntil { alarms.scheduledAlarms.size == 4 }
        val alarm = alarmOf(12)!!
        // An elapsed-realtime alarm, so changing the wall clock does not move it.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(now + 720_000, alarm.triggerAtMs)
        assertEquals(LocalPushReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertEquals(setOf("11", "12", "13", "14"), storedPushes)
        PushImpl.unregisterLocalPush(11)
        // Cancelling one push by id and several by list both remove the alarm and the stored copy,
        // which leaves only 14.
        PushImpl.unregisterLocalPushes(arrayListOf(12, 13))
        idleUntil { alarms.scheduledAlarms.size == 1 }
        assertEquals(setOf("14"), storedPushes)
        // all, even one registered just before: the calls keep their order
        PushImpl.registerLocalPush(Push.LocalPush(15, "Energy", "Energy 15 is full", 60))
        PushImpl.unregisterAllLocalPush()
        PushImpl.registerLocalPush(Push.LocalPush(16, "Energy", "Energy 16 is full", 60))
        idleUntil { alarmOf(16) != null }
        // Only 16 is left, so unregisterAllLocalPush ran after 15 was registered and before 16.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(setOf("16"), storedPushes)
    }

    @Test fun firedAlarmShowsTheLocalPushAndForgetsIt() {
        PushImpl.registerLocalPush(Push.LocalPush(21, "Energy", "Your energy is full", 60, "com.galvivo.example.LOCAL"))
        idleUntil { alarmOf(21) != null }
        // fireAlarm delivers the pending intent to LocalPushReceiver, as the system would.
        alarms.fireAlarm(alarmOf(21)!!)
        idleUntil { notifications.getNotification(21) != null }
        assertEquals("Your energy is full", shadowOf(notifications.getNotification(21)).contentText)
        // A shown push is removed from storage, and its broadcastAction is sent as well.
        assertFalse("21" in storedPushes)
        idleUntil { shadowOf(app).broadcastIntents.any { it.action == "com.galvivo.example.LOCAL" } }
        // turned off while the game runs: forgotten all the same, not shown
        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        PushImpl.registerLocalPush(Push.LocalPush(22, "Energy", "Still full", 60))
        idleUntil { alarmOf(22) != null }
        alarms.fireAlarm(alarmOf(22)!!)
        // Waits for the removal, then settles so that any notification following it would already
        // be posted.
        idleUntil { "22" !in storedPushes }
        settle()
        assertNull(notifications.getNotification(22))
    }

    @Test fun agreementReachesTheServerWhenAnsweredOrChanged() {
        // Signing in first gives the agreement an identifier; the server files agreements by did
        // 4001.
        HiveLifecycle.onSignIn(player)
        // the player has just answered Auth's agreement
        PushImpl.onAgreement(true, Push.RemotePush(isAgreeNotice = true, isAgreeNight = false))
        idleUntil { server.push.agreements[4001] != null }
        // isAgreeNight false is sent as night 0.
        assertEquals(0, server.push.agreements[4001]!!.getJSONObject("agreement").getInt("night"))
        assertEquals(5001, server.push.agreements[4001]!!.getJSONObject("identifier").getLong("vid"))
        assertEquals("true", Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE))
        // the stored consent again: nothing to send; a changed one: sent
        PushImpl.onAgreement(false, Push.RemotePush(isAgreeNotice = true, isAgreeNight = false))
        PushImpl.onAgreement(false, Push.RemotePush(isAgreeNotice = true, isAgreeNight = true))
        idleUntil { server.push.agreements[4001]!!.getJSONObject("agreement").getInt("night") == 1 }
        settle()
        // There are two calls in all: the first answer and the one that changed night; the
        // unchanged repeat sent nothing.
        assertEquals(2, server.callsTo("/push/agreement").size)
    }

    @Test fun languageAndServerChangesRegisterTheTokenAgain() {
        // Configuration keeps these values for the whole run, so both are saved here and restored
        // in finally.
        val (language, serverId) = Configuration.gameLanguage to Configuration.serverId
        Property.INSTANCE.setValue(PushKeys.REGID_FCM, "stored-token")
        try {
            Configuration.updateGameLanguage("ja")
            // optString gives an empty string while the field is missing, so the wait ends only
            // once the language has reached the server.
            idleUntil { server.push.tokens["stored-token"]?.optString("game_language") == "ja" }
            Configuration.updateServerId("server_9")
            idleUntil { server.push.tokens["stored-token"]?.optString("server_id") == "server_9" }
        } finally {
            Configuration.gameLanguage = language
            Configuration.serverId = serverId
        }
    }

    // A stored local push armed again by a new process, after a reboot

    @Test fun storedLocalPushIsArmedAgainFromTheClockOfItsRegistration() {
        // registered 10 s ago, in a boot that had run for a day
        val stored = PushResource(app.packageName, 86_400_000, System.currentTimeMillis() - 10_000, 60_000)
        // data holds the push that the stored resource fires.
        stored.data = Push.LocalPush(31, "Energy", "Energy is full", 60)
        PushResourceHandler.add(app, 31, stored)
        // loadConfig is not public, so it is called by reflection on the LocalMessaging object, as
        // a new process would on start.
        LocalMessaging::class.java.getDeclaredMethod("loadConfig").apply { isAccessible = true }.invoke(LocalMessaging)
        val delay = alarmOf(31)!!.triggerAtMs - SystemClock.elapsedRealtime()
        // With 60 s to wait from a registration 10 s ago, about 50 s remain; the range allows up
        // to 10 s for the load itself.
        assertTrue("$delay", delay in 40_000..50_000)
    }
}
