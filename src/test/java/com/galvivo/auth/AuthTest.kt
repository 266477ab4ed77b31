/*
 * Tests Auth v1 end to end under Robolectric against a test server that records dids, sessions,
 * account bindings, agreement logs and maintenance notices. Each test resets all stored and
 * in-memory Auth state, creates a GameActivity, and destroys it and stops the server afterwards.
 * pending starts an Auth call and returns a holder that its listener fills, and await idles the
 * main looper until the holder is set. Between the two, screen builds the activity the SDK
 * started, and pageAnswers plays that activity's web page by feeding a URL to the web view client.
 * PostRecordingWebView keeps what a web view posts, so dialog contents can be checked.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.util.Base64
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.Auth
import com.galvivo.GameActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.idleUntil
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.SocialKeys
import com.galvivo.standIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import standin.StandInServer

/**
 * Every WebView in these tests gets the recording shadow, so posted bodies can be read through
 * posted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class AuthTest {
    private lateinit var server: StandInServer
    /**
     * Kept so that stop can pause, stop and destroy the activity, and GameActivity forwards each
     * of those calls to HiveActivity.
     */
    private lateinit var game: ActivityController<GameActivity>

    @Before fun start() {
        server = standIn()
        // Runs after standIn has loaded the configuration and before the activity exists, so the
        // activity starts with no login or agreement state from an earlier test.
        resetAuth()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    @After fun stop() {
        game.pause().stop().destroy()
        server.stop()
    }

    /**
     * Holds the four listener arguments of one login answer; the listener requires result to be
     * non-null.
     */
    private class Login(val result: ResultAPI, val type: Auth.LoginType?, val current: Auth.Account?, val used: Auth.Account?)

    private fun loginListener(done: (Login) -> Unit) = object : Auth.AuthLoginListener {
        override fun onAuthLogin(result: ResultAPI?, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) =
            done(Login(result!!, loginType, currentAccount, usedAccount))
    }

    /**
     * Returns at once with the holder, so a test can work through the screens the login opens
     * before it awaits the answer.
     */
    private fun logging(type: Auth.LoginType) = pending<Login> { Auth.login(type, loginListener(it)) }

    /** Signs the account [uid] in on the account login screen. */
    private fun accountLogin(uid: String): Login {
        val login = logging(Auth.LoginType.ACCOUNT)
        screen().get().pageAnswers("hive://login?uid=$uid&uid_sessionkey=${server.authV1.signIn(uid)}")
        return login.await()
    }

    @Test fun initializeShowsTheAgreementObtainsTheDidAndEnds() {
        // With an agreement version above 0 the server has an agreement to show.
        server.authV1.agreementVersion = 1
        val result = initializing()
        val agreement = screen()
        assertTrue(agreement.get() is UserAgreeDialog)
        assertTrue(agreement.get().window.hasFeature(Window.FEATURE_NO_TITLE))
        // The page hands back the choice as Base64 of this JSON, in the agreement parameter.
        val choice = Base64.encodeToString("""{"item":{"push":true,"night_push":false}}""".toByteArray(), Base64.NO_WRAP)
        agreement.get().pageAnswers("hive://agreement?agreement=$choice")
        val (api, info) = result.await()
        assertTrue(api.toString(), api!!.isSuccess())
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // The did stored by initialize is one the server handed out, and it is also what the init
        // result reports.
        assertTrue(did in server.authV1.dids)
        assertEquals(did, info!!.did)
        assertEquals("1", Property.INSTANCE.getValue(AuthKeys.AGREEMENT_VERSION))
        assertEquals(AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE, Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE))
        assertTrue(agreement.get().isFinishing)
        // The domain whitelist is fetched once in this initialize.
        assertEquals(1, server.callsTo("/gateway.php").count { it.body.optString("api") == "get_whitelist_domain" })
    }

    @Test fun agreementIsLoggedOncePerVidAndNotAskedAgain() {
        server.authV1.agreementVersion = 1
        val result = initializing()
        // An answer with no items still completes the agreement.
        screen().get().pageAnswers("hive://agreement?agreement=" + Base64.encodeToString("{}".toByteArray(), Base64.NO_WRAP))
        assertTrue(result.await().first!!.isSuccess())
        val vid = logging(Auth.LoginType.GUEST).await().current!!.vid
        // The agreement is logged under the vid once a player signs in; the later AUTO login logs
        // nothing more.
        idleUntil { server.authV1.agreementLogs.any { it.optString("vid") == vid } }
        assertEquals("1", server.authV1.agreementLogs.last().getString("agreement_version"))
        assertTrue(logging(Auth.LoginType.AUTO).await().result.isSuccess())
        assertEquals(1, server.authV1.agreementLogs.count { it.optString("vid") == vid })
        assertTrue(initializing().await().first!!.isSuccess())
        // A third initialize starts no screen, so a version already answered is not asked again.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }

    @Test fun anUnansweredAgreementIsAskedAgainAfterAFailedOrKilledStart() {
        server.authV1.agreementVersion = 1
        // failing maps an API name to the error code the server answers that API with.
        server.authV1.failing["get_whitelist_domain"] = -5
        // The failed start leaves the agreement unanswered, so the next initialize shows it again.
        assertEquals(ResultAPI.Code.AuthFailPref, initializing().await().first!!.code)
        server.authV1.failing.clear()
        initializing()
        assertTrue(screen().get() is UserAgreeDialog)
        AuthImpl.isInProgressInitialize = false // the app is killed while the agreement shows
        initializing()
        assertTrue(screen().get() is UserAgreeDialog)
        // Nothing was answered, so nothing was logged.
        assertTrue(server.authV1.agreementLogs.isEmpty())
    }

    @Test fun anAnswerIsLoggedOnceOnTheNextStartAndOnlyANewerVersionIsAskedAgain() {
        server.authV1.agreementVersion = 1
        val result = initializing()
        val answer = "hive://agreement?agreement=" + Base64.encodeToString("{}".toByteArray(), Base64.NO_WRAP)
        screen().get().pageAnswers(answer)
        assertTrue(result.await().first!!.isSuccess())
        // The next initialize logs the answer once, under version 1; raising the version to 2
        // brings the screen back.
        initialize()
        assertEquals(listOf("1"), server.authV1.agreementLogs.map { it.getString("agreement_version") })
        server.authV1.agreementVersion = 2
        initializing()
        assertTrue(screen().get() is UserAgreeDialog)
    }

    @Test fun theDidIsKeptUntilTheAppVersionChanges() {
        initialize()
        initialize()
        // Counts calls to the download API, which is what issues a did.
        val downloads = { server.callsTo("/gateway.php").count { it.body.optString("api") == "download" } }
        assertEquals(1, downloads())
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // A stored app version different from the running one makes initialize download again, yet
        // the did stays the same.
        Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, "0.0.1")
        initialize()
        assertEquals(2, downloads())
        assertEquals(did, Property.INSTANCE.getValue(AuthKeys.DID))
    }

    @Test fun aNewInstallReferrerIsSentOnceByInitialize() {
        // Initialize sends a referrer that is stored and marked unsent, then marks it sent, so the
        // second initialize sends nothing.
        Property.INSTANCE.setValue("auth.referrer", "utm_source=stand-in")
        Property.INSTANCE.setValue("auth.is_sent_referrer", "false")
        initialize()
        idleUntil { Property.INSTANCE.getValue("auth.is_sent_referrer") == "true" }
        initialize()
        assertEquals(listOf("utm_source=stand-in"), server.authV1.referrers)
    }

    @Test fun initializeInProgressAndServerErrorsGiveTheirCodes() {
        // a second call while the first waits for the player's agreement
        server.authV1.agreementVersion = 1
        val first = initializing()
        val agreement = screen()
        // A second initialize while the first waits on the agreement is answered at once with
        // AuthInProgressInitialize, and the first one still completes.
        assertEquals(ResultAPI.Code.AuthInProgressInitialize, initializing().await().first!!.code)
        // An empty agreement parameter also ends the agreement screen.
        agreement.get().pageAnswers("hive://agreement?agreement=")
        assertTrue(first.await().first!!.isSuccess())
        server.authV1.agreementVersion = 0
        server.authV1.failing["get_whitelist_domain"] = -5
        val (api, info) = initializing().await()
        // A whitelist failure reaches the listener as AuthFailPref with errorCode -13 and no init
        // result.
        assertEquals(-13, api!!.errorCode)
        assertEquals(ResultAPI.Code.AuthFailPref, api.code)
        assertNull(info)
        server.authV1.failing.clear()
        server.authV1.failing["download"] = -1
        // With the did removed, initialize has to download one; when the download fails, no did is
        // stored.
        Property.INSTANCE.removeValue(AuthKeys.DID)
        assertEquals(ResultAPI.Code.CannotGetAuthServerInfo, initializing().await().first!!.code)
        assertNull(Property.INSTANCE.getValue(AuthKeys.DID))
        server.authV1.failing.clear()
        server.authV1.failing["get_agreement"] = -1
        // A failing agreement fetch ends in AuthAgreementFail_DoExit.
        assertEquals(ResultAPI.Code.AuthAgreementFail_DoExit, initializing().await().first!!.code)
    }

    @Test fun closingTheAccountPageCancelsTheLogin() {
        guest()
        val login = logging(Auth.LoginType.ACCOUNT)
        val page = screen()
        // Closing and destroying the page answers AuthCanceled, and an account login right after
        // still succeeds.
        page.get().findViewById<View>(R.id.hive_close_button).performClick()
        page.destroy()
        assertEquals(ResultAPI.Code.AuthCanceled, login.await().result.code)
        assertTrue(accountLogin("7008").result.isSuccess())
    }

    @Test fun guestLoginIssuesAVidThatAutoResumes() {
        // Login before initialize is refused.
        assertEquals(ResultAPI.Code.AuthNotInitialized, logging(Auth.LoginType.GUEST).await().result.code)
        initialize()
        val guest = logging(Auth.LoginType.GUEST)
        // An AUTO login while the GUEST login is still running gets AuthInProgressLoginLogout.
        assertEquals(ResultAPI.Code.AuthInProgressLoginLogout, logging(Auth.LoginType.AUTO).await().result.code)
        val login = guest.await()
        assertTrue(login.result.toString(), login.result.isSuccess())
        val vid = login.current!!.vid!!
        // The server keeps each session under its access token, and this one points at the new
        // vid.
        assertEquals(vid, server.authV1.sessions[login.current.accessToken])
        assertEquals(Auth.LoginType.GUEST, Auth.getLoginType())
        assertEquals(vid, Auth.getAccount()!!.vid)
        // A second GUEST login while one is signed in gets AuthInvalidParamVID; AUTO then resumes
        // the same vid.
        assertEquals(ResultAPI.Code.AuthInvalidParamVID, logging(Auth.LoginType.GUEST).await().result.code)
        val auto = logging(Auth.LoginType.AUTO).await()
        assertTrue(auto.result.isSuccess())
        assertEquals(vid, auto.current!!.vid)
    }

    @Test fun accountLoginTakesTheGuestVidThenLogsOut() {
        val guestVid = guest().vid
        val login = accountLogin("7001")
        assertTrue(login.result.toString(), login.result.isSuccess())
        assertEquals(Auth.LoginType.ACCOUNT, login.type)
        // An account with no vid of its own takes the guest's vid, and the server binds uid 7001
        // to it.
        assertEquals(guestVid, login.current!!.vid)
        assertEquals("7001", login.current.uid)
        assertEquals(guestVid, server.authV1.accounts["7001"])
        val logout = pending<ResultAPI> { done -> Auth.logout(object : Auth.AuthLogoutListener { override fun onAuthLogout(result: ResultAPI?) = done(result!!) }) }
        assertTrue(logout.await().isSuccess())
        // Logout drops the account session key and the login type; AUTO afterwards falls back to
        // the guest and its vid.
        assertNull(Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY))
        assertNull(Auth.getLoginType())
        val auto = logging(Auth.LoginType.AUTO).await()
        assertEquals(Auth.LoginType.GUEST, auto.type)
        assertEquals(guestVid, auto.current!!.vid)
    }

    @Test fun accountOfAnotherVidSelectsOnTheSelectionPageAndBinds() {
        val guestVid = guest().vid!!
        // uid 7002 is already bound to vid 5555, so the login ends in SELECT, with the guest as
        // current and 5555 as used.
        server.authV1.accounts["7002"] = "5555"
        val login = accountLogin("7002")
        assertEquals(Auth.LoginType.SELECT, login.type)
        assertEquals(guestVid, login.current!!.vid)
        assertEquals("5555", login.used!!.vid)
        val selection = pending<Login> { Auth.showLoginSelection(mapOf("vid" to guestVid), mapOf("vid" to "5555"), loginListener(it)) }
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val webView = dialog.findViewById<WebView>(R.id.social_HiveWebview)
        // The selection dialog posts both accounts to its page; the server names the profile after
        // the uid.
        assertEquals("player 7002", webView.posted!!.second.getJSONObject("profile").getString("nickname"))
        assertEquals("5555", webView.posted!!.second.getJSONObject("used").getString("vid"))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "c2s://logincenter?vid=5555")
        val bound = selection.await()
        assertTrue(bound.result.toString(), bound.result.isSuccess())
        assertEquals("5555", bound.current!!.vid)
        assertEquals(Auth.LoginType.ACCOUNT, Auth.getLoginType())
        assertEquals("5555", server.authV1.sessions[Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)])
    }

    @Test fun closingTheSelectionPageCancelsTheLogin() {
        val guestVid = guest().vid!!
        server.authV1.accounts["7009"] = "5558"
        accountLogin("7009")
        val selection = pending<Login> { Auth.showLoginSelection(mapOf("vid" to guestVid), mapOf("vid" to "5558"), loginListener(it)) }
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val close = ShadowDialog.getLatestDialog().findViewById<View>(R.id.social_BackToGame)
        val time = SystemClock.uptimeMillis()
        // Sends a touch down and up on the back button instead of performClick; idleFor lets the
        // delayed handling run.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { close.dispatchTouchEvent(MotionEvent.obtain(time, time, it, 1f, 1f, 0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(ResultAPI.Code.AuthCanceled, selection.await().result.code)
        // Cancelling keeps the guest vid and stores no account vid.
        assertEquals(guestVid, Property.INSTANCE.getValue(AuthKeys.GUEST_VID))
        assertNull(Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID))
    }

    @Test fun bindLoginUpdatesToTheSelectedVid() {
        initialize()
        // bindLogin before any account login gets AuthInvalidSelectedAccountURL.
        assertEquals(ResultAPI.Code.AuthInvalidSelectedAccountURL, pending<Login> { Auth.bindLogin("5556", loginListener(it)) }.await().result.code)
        logging(Auth.LoginType.GUEST).await()
        server.authV1.accounts["7003"] = "5556"
        accountLogin("7003")
        val bound = pending<Login> { Auth.bindLogin("5556", loginListener(it)) }.await()
        assertTrue(bound.result.isSuccess())
        // After the bind, the server has uid 7003 on vid 5556.
        assertEquals("5556", server.authV1.accounts["7003"])
        assertEquals("5556", bound.current!!.vid)
    }

    @Test fun autoAfterAnAccountSignInFinishesAsThatAccount() {
        guest()
        server.authV1.accounts["7010"] = "5559"
        accountLogin("7010")
        assertTrue(pending<Login> { Auth.bindLogin("5559", loginListener(it)) }.await().result.isSuccess())
        val auto = logging(Auth.LoginType.AUTO)
        // AUTO opens a screen before it answers; building that screen lets the login go on, and it
        // ends as the bound account.
        screen()
        val login = auto.await()
        assertEquals(Auth.LoginType.ACCOUNT, login.type)
        assertEquals("5559", login.current!!.vid)
    }

    @Test fun blockedAccountGetsTheBlacklistPopup() {
        guest()
        server.authV1.accounts["7004"] = "5557"
        // The vid bound to uid 7004 is on the server's block list.
        server.authV1.blocked += "5557"
        val login = logging(Auth.LoginType.ACCOUNT)
        screen().get().pageAnswers("hive://login?uid=7004&uid_sessionkey=${server.authV1.signIn("7004")}")
        val popup = screen()
        assertEquals("This player is blocked.", popup.get().findViewById<TextView>(R.id.hive_maintenance_message).text.toString())
        // The blacklist popup's Exit button ends the login with
        // AuthUserInBlacklistActionExit_DoExit and errorCode -17.
        popup.get().button("Exit").performClick()
        val result = login.await().result
        assertEquals(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, result.code)
        assertEquals(-17, result.errorCode)
    }

    @Test fun invalidAccountSessionShowsTheLogoutDialog() {
        guest()
        accountLogin("7005")
        val token = server.authV1.uidSessions["7005"]
        // The server no longer accepts the stored uid session, so the account login finds it
        // invalid.
        server.authV1.uidSessions["7005"] = "revoked"
        val login = logging(Auth.LoginType.ACCOUNT)
        // The login opens two screens in turn; each is built so the flow can reach the logout
        // dialog.
        screen()
        screen()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val (url, body) = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.social_HiveWebview).posted!!
        assertEquals(UrlManager.SocialWeb.logout, url)
        // The dialog posts the uid and its old session key to the social logout page.
        assertEquals("7005" to token, body.getString("uid") to body.getString("sessionkey"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.social_BackToGame).performClick()
        val result = login.await().result
        assertEquals(ResultAPI.Code.AuthInvalidAccountSession, result.code)
        // Closing the dialog answers AuthInvalidAccountSession and forgets the uid session token.
        assertNull(Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
    }

    /**
     * Runs checkMaintenance with [isShow] and returns a holder for its result and info.
     */
    private fun maintenance(isShow: Boolean) = pending<Pair<ResultAPI, Auth.AuthMaintenanceInfo?>> { done ->
        Auth.checkMaintenance(isShow, object : Auth.AuthMaintenanceListener {
            override fun onAuthMaintenance(result: ResultAPI?, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) = done(result!! to authMaintenanceInfo)
        })
    }

    private fun Activity.button(text: String): Button {
        val buttons = findViewById<LinearLayout>(R.id.hive_maintenance_buttons)
        // The popup's buttons are the children of hive_maintenance_buttons; first throws when no
        // button has [text].
        return (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.first { it.text == text }
    }

    @Test fun checkMaintenanceShowsTheNoticeAndAnswersPerButton() {
        // With no notice, the check succeeds with no info.
        val (none, noInfo) = maintenance(true).await()
        assertTrue(none.isSuccess())
        assertNull(noInfo)
        // A notice with 90 s left, shown as 00:01:30, plus one extra button whose action 3 the SDK
        // reports as DONE.
        server.authV1.notice = JSONObject().put("title", "Maintenance").put("message", "Back soon").put("button", "Quit").put("action", 2)
            .put("remaining_time", 90).put("button_list", JSONArray().put(JSONObject().put("action", 3).put("button", "Play on")))
        // With isShow false, the info comes back without a popup.
        val quiet = maintenance(false).await()
        assertEquals("Back soon", quiet.second!!.message)
        assertEquals(Auth.AuthMaintenanceActionType.DONE, quiet.second!!.exButtons!![0]!!.action)
        val exit = maintenance(true)
        var popup = screen()
        assertEquals("Maintenance", popup.get().findViewById<TextView>(R.id.hive_maintenance_title).text.toString())
        assertTrue(popup.get().findViewById<TextView>(R.id.hive_maintenance_time).text.contains("00:01:30"))
        popup.get().button("Quit").performClick()
        // The main button, with action 2, answers AuthMaintenanceActionExit_DoExit.
        assertEquals(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, exit.await().first.code)
        val done = maintenance(true)
        popup = screen()
        popup.get().button("Play on").performClick()
        assertEquals(ResultAPI.Code.AuthMaintenanceActionDone, done.await().first.code)
        // With action 1 and a url, the same button answers AuthMaintenanceActionOpenURL_DoExit and
        // starts an activity for the url.
        server.authV1.notice!!.put("action", 1).put("url", "http://sandbox.customercenter.hive.invalid/notice")
        val open = maintenance(true)
        popup = screen()
        popup.get().button("Quit").performClick()
        assertEquals(ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, open.await().first.code)
        assertEquals("http://sandbox.customercenter.hive.invalid/notice", shadowOf(popup.get()).nextStartedActivity.dataString)
    }

    @Test fun theBackKeyClosesTheMaintenancePopupWithSuccess() {
        server.authV1.notice = JSONObject().put("title", "Maintenance").put("message", "Back soon").put("action", 2)
        val result = maintenance(true)
        val popup = screen()
        // Pressing and releasing the back key closes the popup with Success and the notice's info.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { popup.get().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        val (api, info) = result.await()
        assertEquals(ResultAPI.Code.Success, api.code)
        assertEquals("Back soon", info!!.message)
        assertTrue(popup.get().isFinishing)
    }

    @Test fun maintenanceCountdownEndsInTimeover() {
        server.authV1.notice = JSONObject().put("title", "Maintenance").put("message", "Back soon").put("action", 2).put("remaining_time", 3)
        val result = maintenance(true)
        val popup = screen()
        // With 3 s left, the countdown reads 00:00:01 after 2 s, and 3 s more run it out to
        // AuthMaintenanceTimeover_DoExit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(popup.get().findViewById<TextView>(R.id.hive_maintenance_time).text.contains("00:00:01"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(ResultAPI.Code.AuthMaintenanceTimeover_DoExit, result.await().first.code)
    }

    @Test fun adultConfirmAsksTheServerWhenItsPageCloses() {
        guest()
        accountLogin("7006")
        fun confirm(): ResultAPI {
            val result = pending<ResultAPI> { done -> Auth.showAdultConfirm(object : Auth.AuthAdultConfirmListener { override fun onAuthAdultConfirm(result: ResultAPI?) = done(result!!) }) }
            val page = screen()
            page.get().pageAnswers("hive://adult_confirm")
            page.destroy()
            return result.await()
        }
        // uid 7006 is not on the server's adult list until the test adds it.
        assertEquals(ResultAPI.Code.AuthInvalidUser, confirm().code)
        server.authV1.adults += "7006"
        assertTrue(confirm().isSuccess())
    }

    @Test fun termsScreenClosesWithSuccessAndRefusesASecondCall() {
        val terms = { pending<ResultAPI> { done -> Auth.showTerms(object : Auth.AuthShowTermsListener { override fun onAuthShowTerms(result: ResultAPI?) = done(result!!) }) } }
        // Terms before initialize is refused.
        assertEquals(ResultAPI.Code.AuthNotInitialized, terms().await().code)
        initialize()
        val first = terms()
        val page = screen()
        // A second call while the terms page is open is answered AuthCanceled; the page shows the
        // terms URL.
        assertEquals(ResultAPI.Code.AuthCanceled, terms().await().code)
        assertEquals("http://sandbox.activeuser.hive.invalid/terms", shadowOf(page.get().findViewById<WebView>(R.id.hive_authv4_webview)).lastLoadedUrl)
        page.get().findViewById<View>(R.id.hive_authv4_close_button).performClick()
        page.destroy()
        // Closing and destroying the page answers the first call with success.
        assertTrue(first.await().isSuccess())
    }

    @Test fun emergencyModeNeedsAStoredSessionOrAUid() {
        // With nothing stored, emergency mode is refused.
        assertFalse(Auth.setEmergencyMode())
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "6001")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "session-6001")
        // A stored guest vid and session key are enough, and the current account takes that vid.
        assertTrue(Auth.setEmergencyMode())
        assertEquals("6001", AuthImpl.currentAccount!!.vid)
        // With a uid, a stored did is needed as well; the account then has the uid and no vid.
        assertFalse(Auth.setEmergencyModeWithUid("7007"))
        Property.INSTANCE.setValue(AuthKeys.DID, "d-1")
        assertTrue(Auth.setEmergencyModeWithUid("7007"))
        assertEquals("7007", AuthImpl.currentAccount!!.uid)
        assertNull(AuthImpl.currentAccount!!.vid)
    }
}

/**
 * Starts initialize and returns, without waiting, a holder for its result and init result.
 */
internal fun initializing() = pending<Pair<ResultAPI?, Auth.AuthInitResult?>> { done ->
    Auth.initialize(object : Auth.AuthInitializeListener {
        override fun onAuthInitialize(result: ResultAPI?, authInitResult: Auth.AuthInitResult?) = done(result to authInitResult)
    })
}

/** Initializes, with no agreement to show. */
internal fun initialize() = assertTrue(initializing().await().first!!.isSuccess())

/** Initializes and logs a new guest in; its account. */
internal fun guest(): Auth.Account {
    // Fails the test if initialize does not succeed, then returns the account that the GUEST login
    // answers with.
    initialize()
    return pending<Auth.Account> { done ->
        Auth.login(Auth.LoginType.GUEST, object : Auth.AuthLoginListener {
            override fun onAuthLogin(result: ResultAPI?, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) = done(currentAccount!!)
        })
    }.await()
}

/** Starts [call] and returns a holder that its listener fills. */
internal fun <T> pending(call: ((T) -> Unit) -> Unit): AtomicReference<T?> = AtomicReference<T?>().also { ref -> call { ref.set(it) } }

/**
 * Idles until the listener has filled the holder; a null answer cannot end the wait, so idleUntil
 * fails once its time limit passes.
 */
internal fun <T> AtomicReference<T?>.await(): T { idleUntil { get() != null }; return get()!! }

/** The web view an SDK screen shows answers as its page would, opening [url]. */
internal fun Activity.pageAnswers(url: String) {
    // shouldOverrideUrlLoading is the call through which the SDK's client reacts when the page
    // navigates to [url].
    val webView = findViewById<WebView>(R.id.hive_webview)
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
}

/** Builds the SDK screen last started, keeping its controller. */
internal fun screen(): ActivityController<Activity> {
    // nextStartedActivity also takes the intent off the queue, so the next call waits for the
    // screen after it.
    idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // Builds the activity class named in the intent and runs setup, which creates, starts and
    // resumes it.
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}

/** Records what the SDK's web views post, which Robolectric's web view drops. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Only the last post is kept.
     */
    var posted: Pair<String, JSONObject>? = null

    /**
     * Replaces postUrl; the body is parsed as JSON, so a post that is not JSON throws.
     */
    @Implementation
    fun postUrl(url: String, postData: ByteArray) { posted = url to JSONObject(String(postData)) }
}

/**
 * Reads the recording shadow of this web view.
 */
internal val WebView.posted get() = Shadow.extract<PostRecordingWebView>(this).posted

/**
 * Forgets every stored and in-memory login and agreement state of Auth v1; the permission popup
 * (the test app asks for READ_PHONE_STATE) counts as shown on an earlier run.
 */
internal fun resetAuth() {
    (AuthKeys::class.java.declaredFields.filter { it.type == String::class.java }
        .map { it.isAccessible = true; it.get(AuthKeys) as String }.filter { it.startsWith("auth.") } +
        listOf(SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN)).forEach { Property.INSTANCE.removeValue(it) }
    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
    // Removing Property values clears only stored state; these flags and memoryReset clear what
    // AuthImpl holds in memory, such as an initialize or terms call left running.
    AuthImpl.isInitialize = false
    AuthImpl.isInProgressInitialize = false
    AuthImpl.isInProgressTerms = false
    AuthImpl.agreementShowValue = 0
    AuthImpl.memoryReset()
}
