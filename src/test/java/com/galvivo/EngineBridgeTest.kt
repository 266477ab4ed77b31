/*
 * Acts as the game engine against the SDK's bridge classes (promotion, Hub over Peppermint,
 * offerwall, active user, the v1 data migration, and the Logger and PlatformHelper bridges), with
 * the server that standIn() returns. Answers are read back as UnityPlayer messages or ICallEngine
 * calls. Before each test the session keys and the message list are cleared and a GameActivity is
 * set up; after each test the shared flags and keys are reset, the game is destroyed and the
 * server is stopped. unity() and hub() consume UnityPlayer.messages in order through one cursor,
 * so each assertion takes the next answer, and an answer left unread shifts every later one.
 * screen() and dialog() wait for the next started screen or shown dialog so the test can answer on
 * it, and server-side effects are checked through server.callsTo and the server's engine and
 * promotion state.
 */
package com.galvivo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import com.daldavel.module.activeuser.plugin.ActiveUserPlugin
import com.daldavel.module.hivepromotion.plugin.PromotionUnityPlugin
import com.daldavel.module.offerwall.unityplugin.OfferwallUnityPlugin
import com.daldavel.module.push.PropertyUtil
import com.daldavel.peppermint.unityplugin.HubUnityController
import com.daldavel.peppermint.util.PeppermintUtilManager
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Logger as CoreLogger
import com.galvivo.core.PropertyManager
import com.galvivo.plugin.ICallEngine
import com.galvivo.plugin.Logger as LoggerBridge
import com.galvivo.plugin.PlatformHelper as PlatformHelperBridge
import com.galvivo.promotion.PromotionBadgeManager
import com.galvivo.promotion.PromotionDialog
import com.galvivo.push.PushKeys
import com.galvivo.service.R
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.HiveUiNonClearActivity
import com.unity3d.player.UnityPlayer
import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** Plays Unity's part: calls the bridges and reads what they send back through UnityPlayer and ICallEngine. */
@RunWith(RobolectricTestRunner::class)
class EngineBridgeTest {
    private lateinit var server: StandInServer
    private lateinit var game: ActivityController<GameActivity>
    /**
     * Index of the next UnityPlayer message that unity() returns; it starts at 0 because the
     * message list is cleared in start().
     */
    private var read = 0
    /**
     * Session values that a sign-in stores in Property.INSTANCE; they are removed before and after
     * each test so that no test starts signed in from an earlier one.
     */
    private val sessionKeys = listOf(SocialKeys.UID, SocialKeys.UID_SESSION_TOKEN, SocialKeys.PEPPERMINT, SocialKeys.PEPPERMINT_GUEST)

    @Before fun start() {
        server = standIn()
        // Removed before the game is built, so nothing done during setup sees an earlier test's
        // session.
        sessionKeys.forEach { Property.INSTANCE.removeValue(it) }
        // messages is a static list shared by every test, so it is cleared to keep the read cursor
        // aligned from 0.
        UnityPlayer.messages.clear()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    @After fun stop() {
        // Static flags that some tests turn on (PGS auto login and the clear auth dialog) are put
        // back to false.
        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(false)
        SocialHiveImpl.setAuthDialogClear(false)
        sessionKeys.forEach { Property.INSTANCE.removeValue(it) }
        // The game is destroyed before the server stops.
        game.pause().stop().destroy()
        server.stop()
    }

    /** The next message a bridge sent Unity, as "object.method: message". */
    private fun unity(): String {
        // Waits on the looper until a message past the cursor exists; each message is an array of
        // object name, method name and text.
        idleUntil { UnityPlayer.messages.size > read }
        // read++ consumes the message, so [Promo, setUnityPromotionBannerHandler, -8 and a tab]
        // becomes "Promo.setUnityPromotionBannerHandler: -8" followed by the tab.
        return UnityPlayer.messages[read++].let { "${it[0]}.${it[1]}: ${it[2]}" }
    }

    /** The next Peppermint answer sent to Hub.OnResult. */
    private fun hub(): JSONObject = unity().let {
        // The message is also the failure text, so a wrong target shows what actually arrived.
        assertTrue(it, it.startsWith("Hub.OnResult: "))
        JSONObject(it.removePrefix("Hub.OnResult: "))
    }

    /** Builds the SDK screen started next (passing over the system's own intents). */
    private fun screen(): ActivityController<Activity> {
        var intent: Intent? = null
        // Started intents without a component, such as a chooser, are popped and dropped, and the
        // wait continues until one with a component appears.
        idleUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.takeIf { it.component != null }; intent != null }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
    }

    /** The screen's web page opens [url], as its answer. */
    private fun Activity.pageAnswers(url: String) {
        val webView = findViewById<WebView>(R.id.hive_webview)
        // Calling the WebViewClient directly hands url to the SDK's page handler without loading
        // anything into the WebView.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    private fun dialog(): android.app.Dialog {
        // isShowing must be true, so an older dialog that was already dismissed is not returned
        // again.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    // --- PromotionUnityPlugin

    @Test fun promotionPluginAnswersUnityWithTheServersData() {
        val plugin = PromotionUnityPlugin(game.get()).apply { init() }
        assertEquals(com.galvivo.core.Configuration.sdkVersion, PromotionUnityPlugin.getVersion())
        // The additional info set here goes out on the next badge request as game.additionalinfo,
        // as the server call checked below shows.
        plugin.setAdditionalInfo("""{"level":3}""")
        plugin.getBadgeInfo(null, "Promo")
        val badges = unity()
        // Answers have the form code, tab, payload; here the code is 0 and the payload is the
        // badge JSON array.
        assertTrue(badges, badges.startsWith("Promo.setUnityPromotionBadgeHandler: 0\t"))
        assertEquals("notice_101", JSONArray(badges.substringAfter('\t')).getJSONObject(0).getString("content_key"))
        assertEquals("""{"level":3}""", server.callsTo("/api/getbadge").last().body.getJSONObject("game").getString("additionalinfo"))
        plugin.getBannerInfo("notice", "great", null, "Promo")
        val banners = unity()
        assertEquals(listOf(301, 302), JSONArray(banners.substringAfter('\t')).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("pid") } })
        // A campaign added to the server's promotion list is what getViewInfo then returns, as pid
        // 501.
        server.promotion.campaigns += JSONObject().put("pid", 501).put("type_webview", "view").put("style", "fullscreen").put("url", "http://127.0.0.1/page/501")
        plugin.getViewInfo(0, "", "off", "Promo")
        val views = unity()
        assertTrue(views, views.startsWith("Promo.setUnityPromotionInfoHandler: 0\t"))
        assertEquals(501, JSONArray(views.substringAfter('\t')).getJSONObject(0).getInt("pid"))
        // The init request body carries the view type that the plugin sent, here "view".
        assertEquals("view", server.callsTo("/api/init").last().body.getJSONObject("promotion").getString("type_webview"))
        plugin.getAppInvitationData("http://invite", "", "Promo")
        val invitation = unity()
        assertTrue(invitation, invitation.startsWith("Promo.setUnityPromotionAppInvitationDataHandler: 0\t"))
        assertTrue(JSONObject(invitation.substringAfter('\t')).getString("invite_message").startsWith("Play com.galvivo.example"))
        assertEquals("http://invite", JSONObject(server.callsTo("/ua/user").last().body.getJSONObject("promotion").getString("invite_user_info")).getString("invite_url"))
        // badgeList is cleared so that the wait below can see the refresh land, and the call count
        // shows exactly one new badge request.
        PromotionBadgeManager.badgeList = null
        val asked = server.callsTo("/api/getbadge").size
        plugin.updatePromotionData()
        idleUntil { PromotionBadgeManager.badgeList != null }
        assertEquals(asked + 1, server.callsTo("/api/getbadge").size)
        // a failing server gives its error code and an empty payload
        server.stop()
        plugin.getBannerInfo("notice", "great", null, "Promo")
        assertEquals("Promo.setUnityPromotionBannerHandler: -8\t", unity())
    }

    @Test fun promotionPluginViewsSendTheirOpenAndCloseCodes() {
        val plugin = PromotionUnityPlugin(game.get()).apply { init() }
        plugin.showPromotion(2, 0, null, "Promo")
        // Each view answers an open code at once and a close code after back: 4 then 5 for
        // showPromotion, 12 then 13 for custom contents, 17 then 18 for the offerwall.
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t4", unity())
        (dialog() as PromotionDialog).onBackPressed()
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t5", unity())
        server.promotion.campaigns += JSONObject().put("pid", 601).put("type_webview", "direct").put("style", "fullscreen").put("url", "http://127.0.0.1/page/601")
        plugin.showCustomContents(3, "", "on", "Promo")
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t12", unity())
        // The "on" given to showCustomContents reaches the init request as promotion.forced.
        assertEquals("on", server.callsTo("/api/init").last().body.getJSONObject("promotion").getString("forced"))
        (dialog() as PromotionDialog).onBackPressed()
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t13", unity())
        plugin.showOfferwall("", "Promo")
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t17", unity())
        (dialog() as PromotionDialog).onBackPressed()
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t18", unity())
        plugin.showExit(null, "Promo")
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t14", unity())
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t16", unity())
        // The server-side click is awaited apart from the Unity answer, so both are checked.
        idleUntil { server.promotion.counts["/api/moregames/click:exit"] == 1 }
        plugin.showReview(null, "Promo")
        // Review opens as an activity rather than a dialog, so it is taken with screen() before
        // its open code is read.
        val review = screen()
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t19", unity())
        review.get().findViewById<View>(com.galvivo.promotion.R.id.close_imageView).performClick()
        assertEquals("Promo.setUnityPromotionViewHandler: 0\t20", unity())
        idleUntil { server.promotion.counts["/api/review/click:cancel"] == 1 }
        plugin.showUAShare("Join me", "http://127.0.0.1/invite", "Promo")
        // Dismissing the share dialog answers with a code only, with no tab and no payload.
        dialog().dismiss()
        assertEquals("Promo.setUnityPromotionShareHandler: 0", unity())
        // the native review answers Unity nothing, and an unknown view type closes at once
        plugin.showNativeReview(null)
        plugin.showPromotion(7, 0, null, "Promo")
        // The cursor still points past the exit and review answers, so this message is the reply
        // to view type 7.
        assertEquals("Promo.setUnityPromotionViewHandler: -1\t1", unity())
    }

    // --- HubUnityController through Peppermint

    @Test fun hubCallsBeforeInitializeExAndWithBadJsonAreRefused() {
        val hub = HubUnityController(game.get())
        // Before InitializeEx, these calls return -16 and send nothing to Unity.
        assertEquals(-16, hub.Auth("Hub", "OnResult"))
        assertEquals(-16, hub.AsyncRequest("aca_user_quit_request", "{}", "Hub", "OnResult"))
        assertEquals(-16, hub.SetAuthDialogClear())
        // Text that does not parse as JSON returns 1201, while an empty object is enough for
        // InitializeEx to return 0.
        assertEquals(1201, hub.InitializeEx("not json", 0))
        assertEquals(0, hub.InitializeEx("{}", 0))
        // Once initialized, bad arguments return 1201 at once: broken JSON, a plain word where
        // JSON is expected, an array as the social session, an empty request type, empty guest
        // values and the dialog name "help".
        assertEquals(1201, hub.AsyncRequest("aca_user_quit_request", "{bad", "Hub", "OnResult"))
        assertEquals(1201, hub.AuthWithParam("guest", "Hub", "OnResult"))
        assertEquals(1201, hub.SocialRequest("wall/write", "hi", "[1]", "Hub", "OnResult"))
        assertEquals(1201, hub.AsyncRequest("", "{}", "Hub", "OnResult"))
        assertEquals(1201, hub.GuestBind("", "", "Hub", "OnResult"))
        assertEquals(1201, hub.ShowDialog("help", "Hub", "OnResult"))
        assertEquals(0, hub.SetAuthDialogClear())
        assertTrue(SocialHiveImpl.getAuthDialogClear())
        // None of the refused calls reached Unity, so the cursor never moves in this test.
        assertTrue(UnityPlayer.messages.isEmpty())
    }

    @Test fun hubSignsInOnTheWebPageAndCancelAnswersMinus6() {
        val hub = HubUnityController(game.get()).apply { InitializeEx("""{"appid":"com.galvivo.example"}""", 0) }
        assertEquals(0, hub.Auth("Hub", "OnResult"))
        val page = screen().get()
        // an opaque sign-in screen, until the game asks for a clear one
        assertTrue(page is HiveUiNonClearActivity)
        // The URL from server.engine.signIn is handed to the page, which completes the sign-in for
        // uid 9001.
        page.pageAnswers(server.engine.signIn("9001"))
        val auth = hub()
        assertEquals("auth" to 0, auth.getString("type") to auth.getInt("error_code"))
        assertEquals("9001", auth.getString("uid"))
        assertEquals(server.engine.sessions["9001"], auth.getString("sessionkey"))
        // The Peppermint value the server issued is stored locally, and the session type becomes
        // peppermint.
        assertEquals(server.engine.peppermints["9001"], Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        assertEquals("peppermint", PeppermintUtilManager.getInstance().peppermintSessionType)
        // After SetAuthDialogClear, the next sign-in opens a plain HiveUiActivity.
        hub.SetAuthDialogClear()
        hub.AuthWithParam("""{"mode":"login"}""", "Hub", "OnResult")
        val clear = screen()
        assertEquals(HiveUiActivity::class.java, clear.get().javaClass)
        // Destroying the page without any answer reports -6 under type auth.
        clear.destroy()
        val cancel = hub()
        assertEquals("auth" to -6, cancel.getString("type") to cancel.getInt("error_code"))
    }

    @Test fun hubGuestAcquiresAUidThenBindsIt() {
        val hub = HubUnityController(game.get()).apply { InitializeEx("{}", 0) }
        // A device id is stored first; the end of the test shows the guest request is refused
        // without it.
        Property.INSTANCE.setValue(AuthKeys.DID, "70003")
        hub.GuestAcquireUid("Hub", "OnResult")
        val guest = hub()
        assertEquals("guest/create" to 0, guest.getString("type") to guest.getInt("error_code"))
        val uid = guest.getString("uid")
        assertTrue(uid in server.engine.guests)
        // The generate request is sent as text/plain.
        assertEquals("text/plain", server.callsTo("/guest/generate").single().headers["CONTENT-TYPE"])
        assertEquals("peppermint_guest", PeppermintUtilManager.getInstance().peppermintSessionType)
        hub.GuestBind(uid, guest.getString("sessionkey"), "Hub", "OnResult")
        // Binding opens a page, and the URL from bindGuest moves the uid out of the server's guest
        // set and the session type back to peppermint.
        screen().get().pageAnswers(server.engine.bindGuest(uid, guest.getString("sessionkey")))
        val bound = hub()
        assertEquals("guest/bind" to uid, bound.getString("type") to bound.getString("uid"))
        assertFalse(uid in server.engine.guests)
        assertEquals("peppermint", PeppermintUtilManager.getInstance().peppermintSessionType)
        // without a device id the key request is refused and the server's error reaches Unity
        Property.INSTANCE.removeValue(AuthKeys.DID)
        hub.GuestAcquireUid("Hub", "OnResult")
        assertEquals(1201, hub().getInt("error_code"))
    }

    /**
     * Signs in on the page for uid and returns the auth answer, which holds the session key that
     * later requests need.
     */
    private fun signedIn(hub: HubUnityController, uid: String): JSONObject {
        hub.Auth("Hub", "OnResult")
        screen().get().pageAnswers(server.engine.signIn(uid))
        return hub()
    }

    @Test fun hubRequestsReachTheSocialApi() {
        val hub = HubUnityController(game.get()).apply { InitializeEx("{}", 0) }
        val account = signedIn(hub, "9002")
        // session is the JSON given to SocialRequest as its session argument: the uid and the key
        // from the sign-in.
        val session = JSONObject().put("uid", "9002").put("sessionkey", account.getString("sessionkey"))
        hub.SocialRequest("wall/write", "hello", session.toString(), "Hub", "OnResult")
        val wall = hub()
        assertEquals("wall/write" to 1, wall.getString("type") to wall.getInt("count"))
        assertEquals(listOf("hello"), server.engine.walls["9002"])
        // Links the player id g-7 to the stored Peppermint value; a PGS login with g-7 then
        // returns uid 9002's session, while the unlinked g-8 gets 2404.
        val link = JSONObject().put("google_player_id", "g-7").put("peppermint", Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))
        hub.AsyncRequest("aca_login_play_games_service_set", link.toString(), "Hub", "OnResult")
        assertEquals("g-7", hub().getString("google_player_id"))
        hub.AsyncRequest("aca_login_play_games_service", """{"google_player_id":"g-7","did":"d-1"}""", "Hub", "OnResult")
        val pgs = hub()
        assertEquals("9002" to server.engine.sessions["9002"], pgs.getString("uid") to pgs.getString("sessionkey"))
        hub.AsyncRequest("aca_login_play_games_service", """{"google_player_id":"g-8"}""", "Hub", "OnResult")
        assertEquals(2404, hub().getInt("error_code"))
    }

    @Test fun hubUserDeleteAndLogoutEndTheSession() {
        val hub = HubUnityController(game.get()).apply { InitializeEx("{}", 0) }
        signedIn(hub, "9003")
        hub.UserDelete("Hub", "OnResult")
        val deleted = hub()
        assertEquals("aca_user_quit_request" to 0, deleted.getString("type") to deleted.getInt("error_code"))
        // The quit removes both the server's session and the local UID.
        assertNull(server.engine.sessions["9003"])
        assertNull(Property.INSTANCE.getValue(SocialKeys.UID))
        hub.UserDelete("Hub", "OnResult")
        // A second delete, made with no session, answers 3.
        assertEquals(3, hub().getInt("error_code"))
        signedIn(hub, "9004")
        hub.Logout("Hub", "OnResult")
        // The logout answer only comes after the dialog's social_BackToGame button is clicked.
        dialog().findViewById<View>(R.id.social_BackToGame).performClick()
        val logout = hub()
        assertEquals("auth/logout" to 0, logout.getString("type") to logout.getInt("error_code"))
        // Logout clears the Peppermint session type.
        assertNull(PeppermintUtilManager.getInstance().peppermintSessionType)
    }

    @Test fun hubSocialDialogsAnswerWhenClosed() {
        val hub = HubUnityController(game.get()).apply { InitializeEx("{}", 0) }
        hub.ShowDialog("inquiry", "Hub", "OnResult")
        screen().get().onBackPressed()
        val inquiry = hub()
        // Closing the inquiry screen with back answers -6 under type dialog/inquiry; the chatbot
        // screen answers under dialog/chatbot.
        assertEquals("dialog/inquiry" to -6, inquiry.getString("type") to inquiry.getInt("error_code"))
        hub.ShowDialogForChatbot("""{"topic":"billing"}""", "Hub", "OnResult")
        screen().get().onBackPressed()
        assertEquals("dialog/chatbot", hub().getString("type"))
    }

    @Test fun pgsAutoLoginFollowsTheServerAndTheStoredSession() {
        val hub = HubUnityController(game.get()).apply { InitializeEx("{}", 0) }
        hub.SetPgsAuthLoginWithCB("Hub", "OnResult")
        val off = hub()
        // While this app is missing from the server's PGS list, the answer is 2000 with loginType
        // hive and auto login stays off.
        assertEquals(listOf("pgs/check_login", 2000, "hive"), listOf(off.getString("type"), off.getInt("error_code"), off.getString("loginType")))
        assertFalse(PeppermintUtilManager.getInstance().enablePGSAutoLogin)
        // With the app id added, a stored guest Peppermint value gives 2402 and auto_guest, and
        // without one the answer is 2401 and hive.
        server.engine.pgsGames += ConfigurationImpl.appId
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "guest-cookie")
        hub.SetPgsAuthLoginWithCB("Hub", "OnResult")
        val guest = hub()
        assertEquals(2402 to "auto_guest", guest.getInt("error_code") to guest.getString("loginType"))
        Property.INSTANCE.removeValue(SocialKeys.PEPPERMINT_GUEST)
        hub.SetPgsAuthLoginWithCB("Hub", "OnResult")
        val noService = hub()
        assertEquals(2401 to "hive", noService.getInt("error_code") to noService.getString("loginType"))
    }

    // --- OfferwallUnityPlugin

    @Test fun offerwallInitializeExRegistersAndHandsOutTheRewards() {
        // The UID is stored before the plugin runs because the reward request carries it.
        Property.INSTANCE.setValue(SocialKeys.UID, "8001")
        server.engine.earn("8001", "gem", 5, "c1", "bonus")
        server.engine.earn("8001", "gold", 100, "c2", "daily")
        val offerwall = OfferwallUnityPlugin(game.get())
        offerwall.initializeBridgeEx("example-keyhash", true, "Offerwall")
        assertEquals("Offerwall.offerwallCallbackBridge: 0", unity())
        // Each reward is one message: code 0, then the four values given to earn in the same
        // order, then 300 and an empty last field, all tab-separated.
        assertEquals("Offerwall.offerwallRewardCallbackBridge: 0\tgem\t5\tc1\tbonus\t300\t", unity())
        assertEquals("Offerwall.offerwallRewardCallbackBridge: 0\tgold\t100\tc2\tdaily\t300\t", unity())
        // A successful init leaves offerwallState at 0.
        assertEquals(0, PromotionUnityPlugin.getInstance().offerwallState)
        assertEquals("8001", server.callsTo("/Offerwall/api/reward").single().body.getString("uid"))
        offerwall.initializeBridgeEx("example-keyhash", false, "Offerwall")
        assertEquals("Offerwall.offerwallCallbackBridge: 0", unity())
        // With false as the second argument, one reward message still comes, but its fields are
        // empty and its amount is 0.
        assertEquals("Offerwall.offerwallRewardCallbackBridge: 0\t\t0\t\t\t300\t", unity())
    }

    @Test fun offerwallWithAnotherKeyhashFailsAndAsksNoRewards() {
        val offerwall = OfferwallUnityPlugin(game.get())
        offerwall.initializeBridgeEx("other-keyhash", false, "Offerwall")
        // A keyhash the server does not accept answers 1001 and sets offerwallState to 1.
        assertEquals("Offerwall.offerwallCallbackBridge: 1001", unity())
        assertEquals(1, PromotionUnityPlugin.getInstance().offerwallState)
        // initializeBridge answers to the Wall object with 0; the empty call list below shows that
        // neither call asked the server for rewards.
        offerwall.initializeBridge("example-keyhash", false, "Wall")
        assertEquals("Wall.offerwallCallbackBridge: 0", unity())
        assertTrue(server.callsTo("/Offerwall/api/reward").isEmpty())
        // no answer from the network refuses nothing: the state stays as the server last told it
        server.stop()
        offerwall.initializeBridge("example-keyhash", false, "Wall")
        // With the server stopped the answer is -1, and the state keeps the 0 from the call
        // before.
        assertEquals("Wall.offerwallCallbackBridge: -1", unity())
        assertEquals(0, PromotionUnityPlugin.getInstance().offerwallState)
    }

    // --- ActiveUserPlugin

    @Test fun activeUserNoticeCallsAnswerWithTheGatewaysNotice() {
        val plugin = ActiveUserPlugin(game.get())
        plugin.getUnityNoticePopupInfo("AU", "OnNotice")
        // With no notice on the server, the info answer is 0 with an empty payload, and showing it
        // answers 4.
        assertEquals("AU.OnNotice: 0\t", unity())
        plugin.showUnityNoticePopup("AU", "OnShow")
        assertEquals("AU.OnShow: 4", unity())
        // Once authV1.notice is set, the info answer becomes 1 and carries the notice JSON.
        server.authV1.notice = JSONObject().put("title", "Maintenance").put("message", "Back soon").put("button", "Quit").put("action", 2)
        plugin.getUnityNoticePopupInfo("AU", "OnNotice")
        val notice = unity()
        assertTrue(notice, notice.startsWith("AU.OnNotice: 1\t"))
        assertEquals("Back soon", JSONObject(notice.substringAfter('\t')).getString("message"))
        plugin.showUnityNoticePopup("AU", "OnShow")
        val buttons = screen().get().findViewById<LinearLayout>(R.id.hive_maintenance_buttons)
        (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.first { it.text == "Quit" }.performClick()
        assertEquals("AU.OnShow: 2", unity())
    }

    @Test fun activeUserPermissionCallsAnswerPerPermission() {
        val plugin = ActiveUserPlugin(game.get())
        plugin.getUnityPermissionViewData("AU", "OnView")
        val view = unity()
        assertTrue(view, view.startsWith("AU.OnView: {"))
        // Permissions go in as a JSON array; the request arrives on a screen activity, and its
        // result is fed in by hand.
        plugin.getUnityRequestUserPermissions("""["${Manifest.permission.CAMERA}","${Manifest.permission.RECORD_AUDIO}"]""", "AU", "OnPermission")
        val screen = screen().get()
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        val data = """{"granted":["${Manifest.permission.CAMERA}"],"denied":["${Manifest.permission.RECORD_AUDIO}"]}"""
        // One message per permission, 0 for granted and 1 for denied, each with the permission
        // name and the full granted and denied JSON.
        assertEquals("AU.OnPermission: 0\t${Manifest.permission.CAMERA}\t$data", unity())
        assertEquals("AU.OnPermission: 1\t${Manifest.permission.RECORD_AUDIO}\t$data", unity())
        plugin.getUnityRequestUserPermissions("camera", "AU", "OnPermission")
        // Input that is not a JSON array answers -1 with an empty name and the raw input.
        assertEquals("AU.OnPermission: -1\t\tcamera", unity())
    }

    /** Auth v1's initialize, where the stand-in has no agreement to show; the permission popup's flag stays as set. */
    private fun initializeAuth() {
        // Kept keys survive the reset, so a test can preset them before initializing.
        val kept = listOf(AuthKeys.DID, AuthKeys.MIGRATION_COMPLETION, AuthKeys.PERMISSION_VIEW_PAGE_SHOWN)
        // Reads every String constant of AuthKeys by reflection and removes each one that starts
        // with "auth." and is not kept.
        AuthKeys::class.java.declaredFields.filter { it.type == String::class.java }
            .map { it.isAccessible = true; it.get(AuthKeys) as String }.filter { it.startsWith("auth.") && it !in kept }
            .forEach { Property.INSTANCE.removeValue(it) }
        // Both static flags are cleared before Auth.initialize is called again in this process.
        AuthImpl.isInitialize = false
        AuthImpl.isInProgressInitialize = false
        val done = AtomicReference<ResultAPI?>()
        Auth.initialize(object : Auth.AuthInitializeListener {
            override fun onAuthInitialize(result: ResultAPI?, authInitResult: Auth.AuthInitResult?) = done.set(result)
        })
        idleUntil { done.get() != null }
        // The result's toString becomes the failure text if initialize did not succeed.
        assertTrue(done.get().toString(), done.get()!!.isSuccess())
    }

    @Test fun activeUserResultCallbacksComeFromAuthInitialize() {
        val plugin = ActiveUserPlugin(game.get())
        // The two setters are reached through getDeclaredMethod with access forced, and they get
        // the object and method names that Unity would pass.
        listOf("setUnityActiveUserCallback" to "OnActiveUser", "setUnityUserAgreeCallback" to "OnUserAgree").forEach { (setter, method) ->
            ActiveUserPlugin::class.java.getDeclaredMethod(setter, String::class.java, String::class.java).apply { isAccessible = true }.invoke(plugin, "AU", method)
        }
        // Preset and kept by initializeAuth, so the permission view counts as already shown.
        Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
        initializeAuth()
        // The messages are checked by membership, not by order.
        val messages = UnityPlayer.messages.map { "${it[0]}.${it[1]}: ${it[2]}" }
        assertTrue(messages.toString(), "AU.OnUserAgree: 0" in messages)
        assertTrue(messages.toString(), "AU.OnActiveUser: 0" in messages)
    }

    // --- the v1 data migration

    private fun v1Store(name: String, vararg entries: Pair<String, String>) =
        File(game.get().filesDir, name).outputStream().use { out -> Properties().apply { entries.forEach { setProperty(it.first, it.second) } }.store(out, null) }

    @Test fun authInitializeMigratesTheV1StoresOnce() {
        // These keys are cleared so the migration starts with MIGRATION_COMPLETION unset and
        // nothing kept from earlier runs.
        Property.INSTANCE.removeValue(AuthKeys.MIGRATION_COMPLETION)
        Property.INSTANCE.removeValue(AuthKeys.DID)
        Property.INSTANCE.removeValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN)
        Property.INSTANCE.removeValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
        // The v1 stores are written as Java properties files in filesDir before initialize reads
        // them.
        v1Store("ModuleData.properties", "common.analytics_id" to "7d4c2f0e-3b1a-4f6e-9c2d-5a8b1e0f3c47", "did_data" to "70001",
            "cookieTypePropData" to """{"peppermint":"cookie-1","peppermint_guest":"guest-1"}""", "cookieTypePropDataForPeppermint" to """{"peppermint":"cookie-2"}""")
        v1Store("ActiveUser.properties", "send_referrer" to "Y", "permission_check" to "0",
            "agreement_log_property" to "agreement_log_completed")
        // This did_data (70002) wins over ModuleData's 70001, as the gateway call checked below
        // shows.
        v1Store("ActiveUserDID.properties", "did_data" to "70002")
        v1Store("PushConfig.properties", "AmazonPushRegId" to "adm-v1", "isPush" to "2", "isSound" to "3", "isAgreeNotice" to "1", "isOperation" to "yes")
        PropertyUtil(game.get()) // the v1 push store of this run's app (its singleton outlives Robolectric's app)
        initializeAuth()
        assertEquals("true", Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))
        // The first gateway call sends the migrated did.
        assertEquals("70002", server.callsTo("/gateway.php").first().body.getString("did"))
        assertEquals("7d4c2f0e-3b1a-4f6e-9c2d-5a8b1e0f3c47", PropertyManager.getInstance("hivecoreconfig.dat").get("coreconfig.hive_analytics_id"))
        // cookie-2 from the Peppermint-specific data wins over cookie-1, while the guest value
        // comes from the general cookie data.
        assertEquals("cookie-2" to "guest-1", Property.INSTANCE.getValue(SocialKeys.PEPPERMINT) to Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST))
        // send_referrer Y becomes auth.is_sent_referrer true.
        assertEquals("true", Property.INSTANCE.getValue("auth.is_sent_referrer"))
        assertEquals("true", Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))
        assertEquals(
            AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED,
            Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
        )
        // The push values map as follows: isPush 2 to 0, isSound 3 to 1, isAgreeNotice 1 to true,
        // and isOperation yes unchanged.
        assertEquals(listOf("adm-v1", "0", "1", "true", "yes"), listOf(PushKeys.REGID_AMAZON, PushKeys.USE_PUSH, PushKeys.USE_SOUND, PushKeys.IS_AGREE_NOTICE,
            PushKeys.IS_LOCAL_ENABLED_ON_RUNNING).map { Property.INSTANCE.getValue(it) })
        // once recorded, the v1 stores are not read again
        v1Store("PushConfig.properties", "AmazonPushRegId" to "adm-later")
        // With MIGRATION_COMPLETION already true, migrateSdkv1PropData returns true and leaves
        // REGID_AMAZON as adm-v1.
        assertTrue(ConfigurationImpl.migrateSdkv1PropData())
        assertEquals("adm-v1", Property.INSTANCE.getValue(PushKeys.REGID_AMAZON))
    }

    // --- the engine Logger and PlatformHelper bridges

    private val engineCalls = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /**
     * Each engine call is recorded as its target and the parsed JSON; CopyOnWriteArrayList lets
     * the bridge append from another thread while the test reads.
     */
    private val engine = ICallEngine { target, message -> engineCalls += target to JSONObject(message) }

    /**
     * Waits until count calls have arrived and returns the count-th one, counted from 1, so
     * engineAnswer(3) is engineCalls[2].
     */
    private fun engineAnswer(count: Int): Pair<String, JSONObject> {
        idleUntil { engineCalls.size >= count }
        return engineCalls[count - 1]
    }

    @Test fun loggerBridgeLogsThroughTheSdkAndKeepsTheFilter() {
        val bridge = LoggerBridge(engine)
        val logged = CopyOnWriteArrayList<String>()
        val listener = object : CoreLogger.OnLoggerListener {
            // Only tags ending in /Game are kept, so the SDK's own log lines stay out of the list.
            override fun onLogEvent(type: CoreLogger.LogType, tag: String, message: String) { if (tag.endsWith("/Game")) logged += "$type $message" }
        }
        CoreLogger.addListener(listener)
        // The filter is static, so it is saved here and restored in finally for later tests.
        val before = Logger.getLogFilter()
        try {
            // Each of the five calls returns an empty string, and in order they log at Verbose,
            // Debug, Info, Warning and Error.
            listOf(bridge::log, bridge::d, bridge::i, bridge::w, bridge::e).forEachIndexed { i, call ->
                assertEquals("", call("Unity", JSONObject().put("tag", "Game").put("msg", "line $i")))
            }
            idleUntil { logged.size == 5 }
            assertEquals(listOf("Verbose line 0", "Debug line 1", "Info line 2", "Warning line 3", "Error line 4"), logged)
            val filter = JSONObject().put("coreLog", "Warning").put("serviceLog", "Error")
            bridge.setLogFilter("Unity", JSONObject().put("logFilter", filter))
            // getLogFilter echoes the id from its argument and returns the filter JSON exactly as
            // it was set.
            val answer = JSONObject(bridge.getLogFilter("Unity", JSONObject().put("id", 7)))
            assertEquals(7, answer.getInt("id"))
            assertEquals(filter.toString(), answer.getJSONObject("logFilter").toString())
            assertEquals(CoreLogger.LogType.Error, CoreLogger.logFilter.serviceLog)
            // a filter naming no log type leaves the filter as it was
            bridge.setLogFilter("Unity", JSONObject().put("logFilter", JSONObject().put("coreLog", "Loud").put("serviceLog", "Debug")))
            assertEquals(CoreLogger.LogType.Warning, CoreLogger.logFilter.coreLog)
        } finally {
            CoreLogger.removeListener(listener)
            Logger.setLogFilter(before)
        }
    }

    @Test fun platformHelperBridgeAnswersTheEngineThroughCallEngine() {
        val bridge = PlatformHelperBridge(engine)
        val share = JSONObject().put("shareType", 1).put("shareSubject", "Invite").put("shareText", "Play with me")
        // executeNative returns an empty string, and the result reaches the engine under the
        // target Share.
        assertEquals("", bridge.executeNative("share", "Share", share))
        val (target, shared) = engineAnswer(1)
        assertEquals("Share", target)
        assertTrue(shared.getBoolean("isSuccess"))
        assertEquals("Success", shared.getJSONObject("resultAPI").getString("code"))
        assertEquals("Play with me", shared.getString("shareText"))
        // The chooser is taken here, before screen(), which would otherwise drop it for having no
        // component.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        bridge.executeNative("requestUserPermissions", "Permissions", JSONObject().put("requests", JSONArray().put(Manifest.permission.CAMERA)))
        val screen = screen().get()
        val request = shadowOf(screen).lastRequestedPermission
        // One granted result gives a granted array holding the camera permission and an empty
        // denied array.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val permissions = engineAnswer(2).second
        assertEquals("[\"${Manifest.permission.CAMERA}\"]", permissions.getJSONArray("granted").toString())
        assertEquals(0, permissions.getJSONArray("denied").length())

        // param is a JSON string inside the JSON, not a nested object.
        bridge.executeNative("showInAppBrowser", "Browser", JSONObject().put("param", """{"url":"http://127.0.0.1:${server.port}/page"}"""))
        val browser = screen().get()
        assertEquals("http://127.0.0.1:${server.port}/page", shadowOf(browser.findViewById<WebView>(R.id.hive_webview)).lastLoadedUrl)
        browser.findViewById<View>(R.id.hive_close_button).performClick()
        // Closing the browser answers Browser with errorCode 0 as the third engine call.
        assertEquals("Browser" to 0, engineAnswer(3).let { it.first to it.second.getJSONObject("resultAPI").getInt("errorCode") })

        // completeUpdate answers the engine nothing; an unknown method and a browser param without a url are dropped
        listOf("completeUpdate" to JSONObject().put("completeState", 1), "vibrate" to JSONObject(), "showInAppBrowser" to JSONObject().put("param", "{}"))
            .forEach { (method, param) -> bridge.executeNative(method, "Engine", param) }
        // A plain idle drains the posted work without waiting on a condition that has to stay
        // false.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(3, engineCalls.size)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test fun anEmptyPermissionRequestAnswersAtOnceWithoutAskingAndroid() {
        val request = JSONObject().put("requests", JSONArray())
        PlatformHelperBridge(engine).executeNative("requestUserPermissions", "Permissions", request)
        // single() fails on more than one answer, and no idle runs first, so the answer arrives
        // during executeNative itself.
        val (target, permissions) = engineCalls.single()
        val answer = "${permissions.getJSONArray("granted")} ${permissions.getJSONArray("denied")}"
        assertEquals("Permissions" to "[] []", target to answer)
        // the ActiveUser bridge answers per permission: none here
        ActiveUserPlugin(game.get()).getUnityRequestUserPermissions("[]", "AU", "OnPermission")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(UnityPlayer.messages.isEmpty())
    }
}
