/*
 * Tests the promotion feature end to end: PromotionNetwork's requests and their bodies, the
 * game-facing promotion facade, PromotionDialog and the views it stacks, the custom banner and
 * custom review screens, the invitation share dialog, the news screens and the in-app review
 * module. HistoryWebView replaces Robolectric's WebView shadow for the whole class, so history
 * steps and posted bodies can be checked. start() brings up the server, a GameActivity and an
 * account with vid 1001 and did did-v1, and removes stored promotion properties, so hides and open
 * counts from one test never reach the next; stop() clears the account and stops the server.
 * Dialog tests read the top view of mMainLayout and close views with onBackPressed, while
 * DialogListener and ViewListener record what happened as strings.
 */
package com.galvivo

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daldavel.module.hivepromotion.Promotion as GamePromotion
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.promotion.PromotionBadgeManager
import com.galvivo.promotion.PromotionDialog
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.PromotionUAShareButton
import com.galvivo.promotion.PromotionUAShareDialog
import com.galvivo.promotion.R
import com.galvivo.promotion.google.inappreview.InAppReview
import com.galvivo.promotion.ui.PromotionCustomViewBanner
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.promotion.ui.customreview.CustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.promotion.ui.news.NewsV2BannerFragment
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.webview.HiveSchemeHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import standin.StandInServer

/** Robolectric's web view, with the history steps and the POST that its own shadow leaves out. */
@Implements(WebView::class)
class HistoryWebView : ShadowWebView() {
    /**
     * The body of the last postUrl call; stays null for pages loaded with loadUrl.
     */
    var postData: ByteArray? = null

    /**
     * True when moving by steps stays inside the history. With index 2 in a history of 3 entries,
     * steps +1 gives 3, which is outside 0 until 3, so false; steps -2 gives 0, so true.
     */
    @Implementation protected fun canGoBackOrForward(steps: Int): Boolean = copyBackForwardList().let { it.currentIndex + steps in 0 until it.size }

    @Implementation protected fun postUrl(url: String, data: ByteArray) {
        // The body is kept before loading, so lastLoadedUrl also records posted pages, as it does
        // for loadUrl.
        postData = data
        loadUrl(url)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HistoryWebView::class])
class PromotionTest {
    private lateinit var server: StandInServer
    private lateinit var game: GameActivity
    private val notice = Promotion.PromotionWebviewType.NOTICE
    private val banner = Promotion.PromotionWebviewType.BANNER
    /**
     * The error page that the custom banner views' prev and next buttons step over in their
     * history.
     */
    private val errorPage = "file:///android_res/raw/hive_error_embed.html?lang=en"

    @Before fun start() {
        server = standIn()
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // These values come back in request bodies and posted pages: user.vid is expected to be
        // "1001".
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "1001"; uid = "u1"; accessToken = "token-1" }
        // did-v1 is what init and cpi bodies carry as the device id, until a test sets authv4.did.
        Property.INSTANCE.setValue("auth.did", "did-v1")
        // Removes stored promotion state: don't-show-again clicks and periods, open counts, the
        // saved date, request times, and the keys tied to pids 201 and 401 that the
        // don't-show-again test relies on.
        listOf("promotion.dont_show_again_click_pid", "promotion.dont_show_again_click_period_data", "promotion.pid_open_info",
            "promotion.dont_show_pid_list_saved_date", "promotion.time_contents_requested", "offautobanner201", "offautospot401").forEach { Property.INSTANCE.removeValue(it) }
    }

    @After fun stop() {
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        server.stop()
    }

    /**
     * The body of the latest request to path; fails if none was sent.
     */
    private fun body(path: String) = server.callsTo(path).last().body

    /**
     * Each campaign's page is served under its pid; pid 0 is the link that detail() points image
     * banners to.
     */
    private fun page(pid: Int) = "http://127.0.0.1:${server.port}/page/$pid"

    /**
     * A campaign with its pid, webview type and style, its page URL, and any extra fields, which
     * may override those set before.
     */
    private fun campaign(pid: Int, type: String, style: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("pid", pid).put("type_webview", type).put("style", style).put("url", page(pid)).apply { extra.forEach { put(it.first, it.second) } }

    /**
     * Image banner detail with no interwork URL, linking to page(0) as a webview link. Tests
     * override link or type_link to reach the other branches.
     */
    private fun detail(image: String = server.promotion.imageUrl) =
        JSONObject().put("image", image).put("interwork_url", "").put("link", page(0)).put("type_link", "webview")

    /**
     * Replaces the server's campaigns, so the next init answers only these entries.
     */
    private fun campaigns(vararg entries: JSONObject) = server.promotion.campaigns.run { clear(); addAll(entries) }

    /**
     * Calls init with no content key and answers the list, or an empty list when the callback
     * gives none.
     */
    private fun webviews(type: Promotion.PromotionWebviewType, forced: Boolean = false): ArrayList<PromotionView.WebViewInfo> =
        answer { done -> PromotionNetwork.init(null, type, forced) { _, _, list -> done(list ?: ArrayList()) } }

    /** Records what PromotionDialog tells its listener. */
    private class DialogListener : PromotionDialog.PromotionDialogListener {
        /**
         * Each entry is "show", "closed <code>", or "closed <code> <scheme>", in the order the
         * dialog called the listener.
         */
        val events = mutableListOf<String>()
        override fun onDialogShow() { events += "show" }
        /**
         * Playback callbacks are ignored; no test here plays video.
         */
        override fun onPlaybackStart(result: ResultAPI) {}
        override fun onPlaybackFinish(result: ResultAPI) {}
        override fun needDialogClosed(result: ResultAPI) { events += "closed ${result.code}" }
        override fun needDialogClosed(result: ResultAPI, scheme: String) { events += "closed ${result.code} $scheme" }
    }

    /**
     * Builds a dialog over the given entries, lets setup set builder options such as forcing or
     * periods, and shows it.
     */
    private fun dialog(list: ArrayList<PromotionView.WebViewInfo>, listener: DialogListener, setup: PromotionDialog.Builder.() -> Unit = {}) =
        PromotionDialog.Builder(game, list, listener).apply(setup).build().also { it.show() }

    /**
     * Sends one event per action, all at time 0 at point (0, 0). Taps meant to count separately
     * are spaced by advancing the system clock, as the image banner test shows.
     */
    private fun View.touch(vararg actions: Int) = actions.forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }

    /**
     * The last child of mMainLayout is the view currently on top. The cast fails if it is not a
     * PromotionView.
     */
    private fun PromotionDialog.top(): PromotionView = mMainLayout.getChildAt(mMainLayout.childCount - 1) as PromotionView

    /** Records what the game's promotion facade tells the game, as "type code". */
    private class ViewListener : GamePromotion.PromotionViewListener {
        /**
         * A copy-on-write list, so the idleUntil checks can read it while the facade's callbacks
         * add to it.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun onPromotionView(result: ResultAPI, type: GamePromotion.PromotionViewResultType) {
            events += "$type ${result.code}"
        }
    }

    /** The facade's promotion dialog, once the game was told it opened. */
    private fun shown(listener: ViewListener): PromotionDialog {
        // Waits for the first event from the facade, then takes the latest dialog. The cast fails
        // if another kind of dialog was shown last.
        idleUntil { listener.events.isNotEmpty() }
        return ShadowDialog.getLatestDialog() as PromotionDialog
    }

    /**
     * The URL last given to loadUrl on this view's web view, read through the HistoryWebView
     * shadow.
     */
    private fun PromotionView.loadedUrl() = Shadow.extract<HistoryWebView>(getWebView()).lastLoadedUrl

    /**
     * Takes the next intent started from the application, or null if none was started.
     */
    private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Pushes each URL onto the web view's history and returns the shadow, so a test can also read
     * reload counts.
     */
    private fun historyOf(view: WebView, vararg urls: String) = Shadow.extract<HistoryWebView>(view).also { shadow -> urls.forEach { shadow.pushEntryToHistory(it) } }

    // --- PromotionNetwork against the stand-in

    @Test fun initAnswersTheCampaignsOfItsTypeWithTheBaseBody() {
        // The safe area the server sends is passed through to the init callback as is.
        server.promotion.safeArea = 2
        val (init, safeArea, list) = answer { done -> PromotionNetwork.init("notice_101", notice, false) { init, area, list -> done(Triple(init, area, list)) } }
        assertTrue(init.response.isSuccess)
        assertEquals(2, safeArea)
        assertEquals(listOf(101), list!!.map { it.pid })
        assertEquals("fullscreen", list[0].style)
        val body = body("/api/init")
        assertEquals("1001", body.getJSONObject("user").getString("vid"))
        assertEquals("did-v1", body.getJSONObject("user").getString("did"))
        assertEquals("com.galvivo.example", body.getJSONObject("game").getString("appid"))
        val promotion = body.getJSONObject("promotion")
        assertEquals("notice_101", promotion.getString("content_key"))
        assertEquals("notice", promotion.getString("type_webview"))
        // A call with forced false sends forced as "off", and no show_cross_promotion field is
        // sent at all.
        assertEquals("off", promotion.getString("forced"))
        assertFalse(promotion.has("show_cross_promotion"))
    }

    @Test fun aPlayerWithoutVidIsSentAsNotDefined() {
        // A vid that is only blank space counts as missing.
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = " " }
        webviews(notice)
        assertEquals(PromotionNetwork.notDefinedVidValue, body("/api/init").getJSONObject("user").getString("vid"))
    }

    @Test fun bannersAndTheNewsNavigationComeFromTheirCalls() {
        // The banner call sends the banner type in promotion.type_banner and answers the server's
        // banners in order.
        val banners = answer { done -> PromotionNetwork.banner("notice", "great") { _, list -> done(list!!) } }
        assertEquals(listOf(301, 302), banners.map { it.pid })
        assertEquals(server.promotion.imageUrl, banners[0].imageUrl)
        assertEquals("great", body("/api/banner").getJSONObject("promotion").getString("type_banner"))
        assertEquals(listOf("frame", "fullscreen"), PromotionNetwork.bannerList("notice", "great").bannerList!!.map { it.viewType })
        // Set for the navigation call only and reset to an empty string in finally, since it is
        // shared state.
        PromotionNetwork.additionalInfo = "guild=7"
        try {
            val menu = PromotionNetwork.navigation().menuList!!.single()
            assertEquals("notice" to "great", menu.promotionType to menu.bannerType)
            val nav = body("/api/dashboard/nav")
            assertEquals("com.galvivo.example", nav.getString("appid"))
            assertEquals("1001", nav.getString("vid"))
            assertEquals("guild=7", nav.getString("additionalinfo"))
            // The navigation body is flat, with appid, vid and additionalinfo at top level and no
            // user object.
            assertFalse(nav.has("user"))
        } finally {
            PromotionNetwork.additionalInfo = ""
        }
    }

    @Test fun badgeSendsWhatWasOpenedByNavIdOrContentKey() {
        // Opened contents are stored by key. Here "7" is sent as dashboard_nav_id with an empty
        // content_key, and "banner_201" as content_key with an empty nav id. The "odd" entry,
        // which is not an object, is not among the clicks sent.
        Property.INSTANCE.setValue("promotion.time_contents_requested", JSONObject()
            .put("7", JSONObject().put("type_webview", "news")).put("banner_201", JSONObject().put("type_webview", "banner")).put("odd", "text").toString())
        val badge = answer { done -> PromotionNetwork.badge { done(it) } }
        val clicks = body("/api/getbadge").getJSONObject("promotion").getJSONArray("click_info")
        val sent = (0 until clicks.length()).map { clicks.getJSONObject(it) }.associate { it.getString("type_webview") to (it.getString("dashboard_nav_id") to it.getString("content_key")) }
        assertEquals(mapOf("news" to ("7" to ""), "banner" to ("" to "banner_201")), sent)
        assertEquals("notice_101", badge.badgeList!!.getJSONObject(0).getString("content_key"))
    }

    @Test fun invitationAndItsSender() {
        val invitation = answer { done -> PromotionNetwork.uaUser("vid-77") { _, data -> done(data!!) } }
        // The invite link and message come from the server's answer for the current player.
        assertEquals("http://127.0.0.1:${server.port}/invite?from=1001", invitation.inviteLink)
        assertTrue(invitation.inviteMessage.contains("com.galvivo.example"))
        val sender = answer { done -> PromotionNetwork.uaSenderInfo { call, info -> done(call.response.isSuccess to info) } }
        assertEquals(true to "vid-77", sender.first to sender.second!!.vid)
        // The sender lookup sends the current player as receiver_vid, along with an appindex.
        val body = body("/ua/getSenderVid")
        assertEquals("1001", body.getString("receiver_vid"))
        assertTrue(body.has("appindex"))
        // without invite_user_info the player was invited by nobody
        HiveLifecycle.account = HiveLifecycle.HiveAccount().apply { vid = "1002" }
        // A blank sender vid leaves the promotion object of the request empty.
        answer { done -> PromotionNetwork.uaUser(" ") { _, data -> done(data) } }
        assertEquals(0, body("/ua/user").getJSONObject("promotion").length())
        val none = answer { done -> PromotionNetwork.uaSenderInfo { call, info -> done(call.response.resultCode to info) } }
        // With no inviter recorded, the sender lookup answers result code 4100 and no info.
        assertEquals(4100 to null, none)
    }

    @Test fun clickAndLogCallsReachTheServer() {
        // A banner entry with bucket number 3 and group g1; the open log is expected to send both.
        val entry = PromotionNetwork.WebViewInfo(JSONObject().put("pid", 201).put("banner_detail", detail().put("bucket_number", 3)).put("group_id", "g1"))
        answer { done -> PromotionNetwork.moreGames { done(it.response.isSuccess) } }
        answer { done -> PromotionNetwork.moreGamesClick("install") { done(it) } }
        answer { done -> PromotionNetwork.review { done(it) } }
        answer { done -> PromotionNetwork.reviewClick("later") { done(it) } }
        answer { done -> PromotionNetwork.videoClose(5, "skip", "", 12) { done(it) } }
        answer { done -> PromotionNetwork.videoEnd(5) { done(it) } }
        answer { done -> PromotionNetwork.newsLogOpenAPI(entry) { done(it) } }
        answer { done -> PromotionNetwork.newsLogClickAPI(entry) { done(it) } }
        assertTrue(answer { done -> PromotionNetwork.newsLogClickAPI(202) { done(it.response.isSuccess) } })
        // increaseCount takes no callback, so the test waits for the server to count the request.
        PromotionNetwork.increaseCount(PromotionNetwork.IncreaseCountSupportType.NEWS)
        idleUntil { server.promotion.counts.containsKey("/api/invoice/increase_count:news") }
        // Every call reaches the server exactly once. Each key is the path, plus after a colon the
        // detail the call names, such as the pid or click type.
        assertEquals(mapOf("/api/moregames" to 1, "/api/moregames/click:install" to 1, "/api/review" to 1, "/api/review/click:later" to 1,
            "/video/close:5" to 1, "/video/end:5" to 1, "/news/log_open/banner_image:201" to 1, "/news/log_click/banner_image:201" to 1,
            "/news/log_click/banner_image:202" to 1, "/api/invoice/increase_count:news" to 1), server.promotion.counts.toMap())
        // moregames sends promotion as null rather than leaving it out.
        assertTrue(body("/api/moregames").isNull("promotion"))
        assertEquals("skip", body("/video/close").getJSONObject("promotion").getString("type_video_close"))
        val open = server.callsTo("/news/log_open/banner_image").last().body.getJSONObject("promotion")
        assertEquals(3 to "g1", open.getInt("bucket_number") to open.getString("group_id"))
        // is_adv_group is sent as null for an entry that does not set it.
        assertTrue(open.isNull("is_adv_group"))
        assertEquals("did-v1", body("/api/invoice/increase_count").getString("did"))
    }

    // --- the promotion module

    @Test fun authInitializeSendsCpiThroughThePromotionModule() {
        // AuthImpl hands the install report to the promotion module, which sends it to /api/cpi.
        // The server records the version under the device id.
        AuthImpl.requestPromotionDownloadInfo()
        idleUntil { server.promotion.installs["did-v1"] == "v1" }
        val cpi = body("/api/cpi")
        assertEquals("1001", cpi.getString("vid"))
        // This report sends a flat body with vid and "device" as the agreement base, and no user
        // object.
        assertEquals("device", cpi.getString("agreement_determine_base"))
        assertFalse(cpi.has("user"))
        // another sdk generation reads the AuthV4 device id
        Property.INSTANCE.setValue("authv4.did", "did-v4")
        // The v4 report reads the device id from authv4.did. With the third argument true, the
        // agreement base is "account".
        answer { done -> PromotionNetwork.cpi("v4", null, true) { done(it) } }
        assertEquals("v4", server.promotion.installs["did-v4"])
        assertEquals("account", body("/api/cpi").getString("agreement_determine_base"))
    }

    @Test fun languageAndServerChangesRefreshTheBadges() {
        // Saved so the shared configuration can be put back at the end of the test.
        val (language, serverId) = Configuration.gameLanguage to Configuration.serverId
        // Cleared so the wait below ends only when a new badge answer has arrived.
        PromotionBadgeManager.badgeList = null
        Configuration.updateGameLanguage("ja")
        idleUntil { PromotionBadgeManager.badgeList != null }
        assertEquals("ja", body("/api/getbadge").getJSONObject("user").getString("language"))
        Configuration.updateServerId("server_9")
        idleUntil { server.callsTo("/api/getbadge").size == 2 }
        // A server change triggers another badge request, with the server id sent as user.world.
        assertEquals("server_9", body("/api/getbadge").getJSONObject("user").getString("world"))
        Configuration.updateGameLanguage(language)
        Configuration.updateServerId(serverId)
        // Restoring both values triggers two more badge requests, four in all.
        idleUntil { server.callsTo("/api/getbadge").size == 4 }
    }

    // --- the game's promotion facade

    @Test fun tappingAnImageBannerOpensItsLinkInTheDialogOrItsApp() {
        val store = "market://details?id=com.galvivo.other"
        // Three image banners: one linking to a page opened in the dialog, one linking to a store,
        // and one with a blank link.
        campaigns(campaign(201, "banner", "banner", "banner_detail" to detail()),
            campaign(202, "banner", "banner", "banner_detail" to detail().put("link", store).put("type_link", "store")),
            campaign(203, "banner", "banner", "banner_detail" to detail().put("link", " ")))
        val listener = ViewListener()
        GamePromotion.init(game)
        GamePromotion.showPromotion(GamePromotion.PromotionViewType.BANNER, false, null, listener)
        val dialog = shown(listener)
        // Each tap advances the clock by one second first, so a tap is not taken as a repeat of
        // the one before.
        val tap = {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            dialog.top().findViewById<ImageView>(R.id.promotion_view_custom_imageview).touch(MotionEvent.ACTION_UP)
        }
        tap()
        // A webview link stacks a PromotionViewFullscreen that loads the banner's link.
        assertEquals("PromotionViewFullscreen" to page(0), dialog.top().run { javaClass.simpleName to loadedUrl() })
        dialog.onBackPressed()
        tap()
        // After Back, the next tap opens the store link as an intent rather than in the dialog.
        assertEquals(store, nextStarted().dataString)
        val close = dialog.top().findViewById<View>(R.id.promotion_view_banner_close_btn)
        // Closing that banner leaves the one with the blank link on top.
        close.touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // a banner without a link opens nothing
        tap()
        assertEquals("PromotionViewImageBanner", dialog.top().javaClass.simpleName)
        assertNull(nextStarted())
    }

    @Test fun pagesArePostedWithThePlayerAndTheirEntry() {
        campaigns(campaign(1, "notice", "fullscreen"), campaign(2, "notice", "frame"))
        val listener = ViewListener()
        GamePromotion.init(game)
        // forced true makes each posted page carry forced "on".
        GamePromotion.showPromotion(GamePromotion.PromotionViewType.NOTICE, true, null, listener)
        val dialog = shown(listener)
        for (pid in listOf(1, 2)) {
            // Each page is posted, not loaded: its body is JSON with the player, the game and the
            // entry's own pid.
            val posted = JSONObject(String(Shadow.extract<HistoryWebView>(dialog.top().getWebView()).postData!!))
            assertEquals("1001", posted.getJSONObject("user").getString("vid"))
            assertEquals("com.galvivo.example", posted.getJSONObject("game").getString("appid"))
            assertEquals(pid to "on", posted.getJSONObject("promotion").run { getInt("pid") to getString("forced") })
            dialog.onBackPressed()
        }
        // The facade reports OPENED when the dialog shows and CLOSED once after its last page
        // closes.
        assertEquals(listOf("OPENED Success", "CLOSED Success"), listener.events)
    }

    @Test fun customContentsShowTheAskedBoardOrAllForNone() {
        campaigns(campaign(1, "board", "fullscreen", "content_key" to "board_1"),
            campaign(2, "board", "fullscreen", "content_key" to "board_2"))
        GamePromotion.init(game)
        // A category naming a board's content key shows only that board; an empty category shows
        // every board.
        for ((category, pids) in listOf("board_2" to listOf(2), "" to listOf(1, 2))) {
            val listener = ViewListener()
            GamePromotion.showCustomContents(GamePromotion.PromotionCustomType.BOARD, category, "off", listener)
            val dialog = shown(listener)
            val urls = mutableListOf<String?>()
            // Closes views until none remain, recording each top view's URL, so the list follows
            // the order in which they are shown.
            while (dialog.mMainLayout.childCount > 0) {
                urls += dialog.top().loadedUrl()
                dialog.onBackPressed()
            }
            assertEquals(pids.map(::page), urls)
        }
    }

    @Test fun reviewAndExitShowTheServersContentAndAMissingReviewIsInvalid() {
        val listener = ViewListener()
        GamePromotion.init(game)
        GamePromotion.showReview(null, listener)
        val screen = startedActivity(HiveUiActivity::class.java)
        // The review screen shows the server's review title, and its right button opens this app's
        // store page.
        assertEquals("Enjoying the game?", screen.findViewById<TextView>(R.id.titleTextView).text)
        screen.findViewById<View>(R.id.rightButton).performClick()
        assertEquals("market://details?id=com.galvivo.example", nextStarted().dataString)
        assertEquals(listOf("OPENED Success", "CLOSED Success"), listener.events)
        // Reusing the same listener: the exit alert shows the server's exit message.
        GamePromotion.showExit(null, listener)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(server.promotion.exitMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // an answer without a review shows nothing
        server.promotion.review = null
        val missing = ViewListener()
        GamePromotion.showReview(null, missing)
        idleUntil { missing.events.isNotEmpty() }
        assertEquals(listOf("CLOSED PromotionInvalidResponseData"), missing.events)
        assertNull(nextStarted())
    }

    @Test fun reviewsCustomButtonOpensItsUrlWhenItHasOne() {
        GamePromotion.init(game)
        // Runs once with the server's URL and once with a blank one. ifBlank turns the blank case
        // into an expectation that nothing is started.
        for (url in listOf(server.promotion.review!!.getString("custom_button_url"), " ")) {
            server.promotion.review!!.put("custom_button_url", url)
            val listener = ViewListener()
            GamePromotion.showReview(null, listener)
            startedActivity(HiveUiActivity::class.java).findViewById<View>(R.id.leftButton).performClick()
            assertEquals(url.ifBlank { null }, nextStarted()?.dataString)
            assertEquals(listOf("OPENED Success", "CLOSED Success"), listener.events)
        }
    }

    // --- PromotionDialog

    @Test fun dialogShowsEachEntryInTheViewItsStyleOrAppearancePicksAndClosesThemInTurn() {
        // Which view is shown depends on style and appearance. With an empty style, appearance
        // classic gives PromotionViewFullscreen and appearance frame gives
        // PromotionCustomViewBanner. Style frame with appearance fullscreen gives
        // PromotionCustomViewFullscreen. A banner with web_banner use 1 is a PromotionViewBanner,
        // and with only banner_detail a PromotionViewImageBanner. The popup entry adds no view, so
        // eight campaigns give seven views.
        campaigns(campaign(1, "notice", "fullscreen"),
            campaign(2, "notice", "", "appearance" to JSONObject().put("type", "classic")),
            campaign(3, "notice", "frame", "appearance" to JSONObject().put("type", "fullscreen")),
            campaign(4, "notice", "", "appearance" to JSONObject().put("type", "frame")),
            campaign(5, "notice", "frame"),
            campaign(6, "notice", "banner", "web_banner" to JSONObject().put("use", 1), "banner_detail" to detail()),
            campaign(7, "notice", "banner", "banner_detail" to detail()),
            campaign(8, "notice", "popup"))
        val listener = DialogListener()
        val dialog = dialog(webviews(notice), listener)
        assertTrue(dialog.isShowing)
        val shown = mutableListOf<String>()
        // Each Back closes the top view and shows the next entry, so the recorded order follows
        // the campaign order.
        while (dialog.mMainLayout.childCount > 0) {
            shown += dialog.top().javaClass.simpleName
            dialog.onBackPressed()
        }
        assertEquals(listOf("PromotionViewFullscreen", "PromotionViewFullscreen", "PromotionCustomViewFullscreen", "PromotionCustomViewBanner",
            "PromotionViewFrame", "PromotionViewBanner", "PromotionViewImageBanner"), shown)
        // However many views there were, the listener hears "show" once and "closed" once, after
        // the last view.
        assertEquals(listOf("show", "closed Success"), listener.events)
    }

    @Test fun anInvalidEntryEndsTheDialogWithItsErrorOnce() {
        // Entry 2 has an empty style and no appearance, so it cannot be shown.
        campaigns(campaign(1, "notice", "fullscreen"), campaign(2, "notice", ""), campaign(3, "notice", "fullscreen"))
        val listener = DialogListener()
        val dialog = dialog(webviews(notice), listener)
        // Closing entry 1 reaches the invalid entry 2, which ends the whole dialog with its error:
        // entry 3 is never shown and the layout is left empty.
        dialog.onBackPressed()
        assertEquals(listOf("show", "closed PromotionInvalidResponseData"), listener.events)
        assertEquals(0, dialog.mMainLayout.childCount)
        // an entry without a url ends it before it shows
        val first = DialogListener()
        // An entry with an empty URL ends the dialog before "show" is reported.
        dialog(arrayListOf(PromotionView.WebViewInfo(campaign(4, "notice", "fullscreen").put("url", ""))), first)
        assertEquals(listOf("closed PromotionInvalidResponseData"), first.events)
    }

    @Test fun dontShowAgainHidesABannerForItsPeriodAndASpotForTheDay() {
        // A cross banner and a spot, each hidden through its own don't-show-again layout.
        campaigns(campaign(201, "banner", "banner", "banner_detail" to detail(), "type_camp" to "cross"),
            campaign(401, "spot", "banner", "web_banner" to JSONObject().put("use", 1)))
        val bannerDialog = DialogListener()
        // A period of 3 days replaces the default text of the banner's don't-show-again option.
        val shown = dialog(webviews(banner), bannerDialog) { setBannerDontShowAgainPeriod(3) }
        assertEquals("Don't show for 3 days", shown.top().findViewById<TextView>(R.id.promotion_view_banner_force_textview).text)
        shown.top().findViewById<View>(R.id.promotion_view_banner_force_layout).touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertEquals(listOf("show", "closed Success"), bannerDialog.events)
        val spotDialog = DialogListener()
        // The spot's option is clicked rather than touched; both close their dialogs.
        dialog(webviews(Promotion.PromotionWebviewType.SPOT), spotDialog).top().findViewById<View>(R.id.promotion_view_banner_force_layout).performClick()
        assertEquals(listOf("show", "closed Success"), spotDialog.events)

        // the server is told, with the cross banner's open count, and leaves them out
        assertTrue(webviews(banner).isEmpty())
        val promotion = body("/api/init").getJSONObject("promotion")
        // The next banner init sends the hidden pid 201 and the banner's open count of 1, and the
        // server leaves the banner out.
        assertEquals("[\"201\"]", promotion.getJSONArray("dont_show_again_click_pid").toString())
        assertEquals("201" to "1", promotion.getJSONArray("pid_open_info").getJSONObject(0).run { getString("pid") to getString("count") })
        assertTrue(webviews(Promotion.PromotionWebviewType.SPOT).isEmpty())
        assertEquals("[\"401\"]", body("/api/init").getJSONObject("promotion").getJSONArray("dont_show_again_click_pid").toString())
        // entries the server sends anyway stay hidden today; forcing brings back the banner, never the spot
        val hidden = DialogListener()
        // Entries the server returns anyway stay hidden today: without forcing, the dialog closes
        // without showing.
        dialog(webviews(banner, true), hidden)
        assertEquals(listOf("closed Success"), hidden.events)
        val forced = DialogListener()
        dialog(webviews(banner, true), forced) { setForced(true) }
        assertEquals("show", forced.events.single())
        val spot = DialogListener()
        // Forcing brings the banner back but not the spot.
        dialog(webviews(Promotion.PromotionWebviewType.SPOT, true), spot) { setForced(true) }
        assertEquals(listOf("closed Success"), spot.events)

        // on a later day the spot comes back, and the banner once its period has passed
        val period = JSONArray(Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")).getJSONObject(0)
        assertEquals(3, period.getInt("period"))
        period.put("clickDate", period.getLong("clickDate") - Duration.ofDays(3).toMillis())
        Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", JSONArray().put(period).toString())
        // Any saved date other than today's drops the day's hidden list, so the spot returns too.
        Property.INSTANCE.setValue("promotion.dont_show_pid_list_saved_date", "an earlier day")
        assertEquals(listOf(201), webviews(banner).map { it.pid })
        assertEquals(listOf(401), webviews(Promotion.PromotionWebviewType.SPOT).map { it.pid })
    }

    // --- the image banner and the custom banner views

    @Test fun imageBannerShowsItsImageAndAnswersTouchForceAndClose() {
        // Records the pid of each touch the banner reports, and whether its image finished
        // loading.
        val touched = mutableListOf<Int>()
        var loaded = false
        val listener = DialogListener()
        val dialog = dialog(webviews(banner), listener) {
            setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                override fun onTouch(webViewInfo: PromotionView.WebViewInfo) { touched += webViewInfo.pid }
                override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) { loaded = true }
            })
        }
        idleUntil { loaded }
        val view = dialog.top()
        assertNotNull(view.findViewById<ImageView>(R.id.promotion_view_custom_imageview).drawable)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.VISIBLE, dialog.mMainLayout.visibility)
        // The remaining time and its title come from the banner's end date in the server's answer.
        assertEquals("Ends in", view.findViewById<TextView>(R.id.remain_time_title_textView).text)
        assertEquals("2d 5h", view.findViewById<TextView>(R.id.remain_time_textView).text)
        // Without a period set on the builder, the option hides the banner for today only.
        assertEquals("Don't show again today", view.findViewById<TextView>(R.id.promotion_view_banner_force_textview).text)

        val image = view.findViewById<ImageView>(R.id.promotion_view_custom_imageview)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // DOWN, UP, UP at one clock time count as one touch; the second UP within the same second
        // is not reported.
        image.touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_UP)
        assertEquals(listOf(201), touched)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // After one more second, a lone UP counts as a new touch.
        image.touch(MotionEvent.ACTION_UP)
        assertEquals(listOf(201, 201), touched)

        val close = view.findViewById<View>(R.id.promotion_view_banner_close_btn)
        // Two presses on close still end the dialog only once.
        close.touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertEquals(listOf("show", "closed Success"), listener.events)
    }

    @Test fun anImageThatCannotLoadClosesTheBanner() {
        // The image URL points to a file the server does not have, so loading fails.
        campaigns(campaign(201, "banner", "banner", "banner_detail" to detail(server.promotion.imageUrl.replace("banner.png", "missing.png"))))
        val listener = DialogListener()
        dialog(webviews(banner), listener)
        // A failed image closes the banner without any touch, so "show" is followed by "closed".
        idleUntil { listener.events.size == 2 }
        assertEquals(listOf("show", "closed Success"), listener.events)
    }

    @Test fun customBannerViewStepsOverErrorPagesRefreshesAndCloses() {
        // Appearance frame with an empty style gives the custom banner view, which loads the page
        // of pid 4.
        campaigns(campaign(4, "notice", "", "appearance" to JSONObject().put("type", "frame").put("frame_color", "#00ff00")))
        val listener = DialogListener()
        val dialog = dialog(webviews(notice), listener)
        val view = dialog.top()
        val web = view.getWebView()
        assertEquals(page(4), Shadow.extract<HistoryWebView>(web).lastLoadedUrl)
        // History is page 1, the error page, then page 3, with page 3 current.
        val history = historyOf(web, page(1), errorPage, page(3))
        // prev skips the error page and lands on page 1. A second prev stays on page 1, as nothing
        // comes before it.
        view.findViewById<View>(R.id.promotion_customview_v2_btn_prev).performClick()
        assertEquals(page(1), web.originalUrl)
        view.findViewById<View>(R.id.promotion_customview_v2_btn_prev).performClick()
        assertEquals(page(1), web.originalUrl)
        // next also skips the error page, returning to page 3.
        view.findViewById<View>(R.id.promotion_customview_v2_btn_next).performClick()
        assertEquals(page(3), web.originalUrl)
        view.findViewById<View>(R.id.promotion_customview_v2_btn_refresh).performClick()
        assertEquals(1, history.reloadInvocations)
        // The close button ends the dialog with Success.
        view.findViewById<View>(R.id.promotion_customview_v2_btn_close).performClick()
        assertEquals(listOf("show", "closed Success"), listener.events)
    }

    @Test fun customBannerViewWithoutAppearanceUpdatesItsButtonsAfterAPageLoads() {
        // A view built with only a URL, outside any dialog.
        val view = PromotionCustomViewBanner(game, page(4))
        view.show()
        val web = view.getWebView()
        // The buttons are updated when a page finishes: with no earlier page, prev is disabled
        // while refresh is enabled.
        shadowOf(web).webViewClient.onPageFinished(web, page(4))
        assertFalse(view.findViewById<View>(R.id.promotion_customview_v2_btn_prev).isEnabled)
        assertTrue(view.findViewById<View>(R.id.promotion_customview_v2_btn_refresh).isEnabled)
    }

    @Test fun hiveCustomViewBannerPostsItsPageAndClosesOnBackOrClose() {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var closed = 0
        // Three appearance colours, the page, a body of "vid=1001" to post, and a scheme handler.
        val data = HiveCustomViewBannerData(HiveCustomViewBanner.ViewAppearance("#ff9030", "#ba9d81", "#f9f9f9"), page(9), "vid=1001", HiveSchemeHandler())
        // The lambda counts how often the view asks to be closed.
        val view = HiveCustomViewBanner(screen, data) { closed++ }
        screen.setContentView(view)
        val history = Shadow.extract<HistoryWebView>(view.webView)
        // The view posts its body with the page instead of loading the URL.
        assertEquals("vid=1001", String(history.postData!!))
        historyOf(view.webView, page(1), errorPage, page(3))
        view.findViewById<View>(R.id.promotion_customview_v2_btn_prev).performClick()
        assertEquals(page(1), view.webView.originalUrl)
        view.findViewById<View>(R.id.promotion_customview_v2_btn_next).performClick()
        assertEquals(page(3), view.webView.originalUrl)
        view.findViewById<View>(R.id.promotion_customview_v2_btn_refresh).performClick()
        assertEquals(1, history.reloadInvocations)
        // The system Back only steps back once in the history, landing on the error page that the
        // buttons skip, and does not close the view.
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(errorPage, view.webView.originalUrl)
        assertEquals(0, closed)
        // The close button calls the close callback once and finishes the hosting activity.
        view.findViewById<View>(R.id.promotion_customview_v2_btn_close).performClick()
        assertEquals(1, closed)
        assertTrue(screen.isFinishing)
    }

    // --- custom review

    @Test fun customReviewShowsItsContentAndAnswersEachButton() {
        // The image URL is given twice; the right button opens the store URL passed last.
        val review = CustomReview("Enjoying it?", "Tell us", server.promotion.imageUrl, server.promotion.imageUrl, false,
            "Later", "", "Review", "market://details?id=com.galvivo.example")
        // Pairs each button with the events expected. 0 stands for the system Back, which reports
        // next.
        val answers = listOf(R.id.rightButton to "show review", R.id.leftButton to "show custom", R.id.close_imageView to "show cancel", 0 to "show next")
        for ((button, expected) in answers) {
            val events = mutableListOf<String>()
            PromotionCustomReview(game, review).show(object : PromotionCustomReviewListener {
                override fun onDialogShow() { events += "show" }
                override fun onReview() { events += "review" }
                override fun onCustom() { events += "custom" }
                override fun onCancel() { events += "cancel" }
                override fun onNext() { events += "next" }
            })
            val screen = startedActivity(HiveUiActivity::class.java)
            assertEquals("Enjoying it?", screen.findViewById<TextView>(R.id.titleTextView).text)
            assertEquals("Tell us", screen.findViewById<TextView>(R.id.bodyTextView).text)
            idleUntil { screen.findViewById<ImageView>(R.id.imageView).drawable != null }
            // Each answer finishes the review screen, and "show" always comes before the button's
            // own event.
            if (button == 0) screen.onBackPressed() else screen.findViewById<View>(button).performClick()
            assertEquals(expected, events.joinToString(" "))
            assertTrue(screen.isFinishing)
            if (button == R.id.rightButton) {
                assertEquals("market://details?id=com.galvivo.example", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
            }
        }
    }

    // --- invitation share

    @Test fun shareDialogOffersPresentAppsAndUrlCopiesAndSharesTheLink() {
        // A launcher activity is registered for this package, so the dialog can offer the matching
        // share button.
        val kakao = ComponentName("com.kakao.talk", "com.kakao.talk.Main")
        shadowOf(game.packageManager).addActivityIfNotPresent(kakao)
        shadowOf(game.packageManager).addIntentFilterForActivity(kakao, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val link = "http://127.0.0.1:${server.port}/invite?from=1001"
        // The dialog lays its buttons out in three rows. This collects every row's buttons, keyed
        // by share type.
        fun buttons(dialog: PromotionUAShareDialog) = (1..3).flatMap { row ->
            val layout = dialog.findViewById<LinearLayout>(com.galvivo.ui.Resource.getViewId(game, "promotion_ua_share_bottom_body_row$row"))
            (0 until layout.childCount).map { layout.getChildAt(it).findViewById<PromotionUAShareButton>(R.id.promotion_ua_share_button) }
        }.associateBy { it.buttonSNSType }

        val dialog = PromotionUAShareDialog(game, "Play with me!", link).also { it.show() }
        val shown = buttons(dialog)
        // Only the share type of the registered app and URL copying are offered here.
        assertEquals(setOf(PromotionUAShareDialog.SnsType.KAKAO, PromotionUAShareDialog.SnsType.URL), shown.keys)
        shown.getValue(PromotionUAShareDialog.SnsType.URL).performClick()
        val clipboard = game.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying puts the message, a newline and the link with "&st=14" on the clipboard, then
        // shows a toast.
        assertEquals("Play with me!\n$link&st=14", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("The link was copied to the clipboard.", ShadowToast.getTextOfLatestToast())
        shown.getValue(PromotionUAShareDialog.SnsType.KAKAO).performClick()
        // The app button starts a chooser whose inner intent targets the app's package, with the
        // link marked "&st=20".
        val chooser = shadowOf(game).nextStartedActivityForResult
        val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.kakao.talk" to "Play with me!\n$link&st=20", send.`package` to send.getStringExtra(Intent.EXTRA_TEXT))
        dialog.findViewById<View>(R.id.promotion_ua_share_btn_close_image).performClick()
        assertFalse(dialog.isShowing)

        // SMS, which hive_config.xml leaves out, when the game allows it
        val unsupported = com.galvivo.core.Configuration.unsupportedUAShareType
        com.galvivo.core.Configuration.unsupportedUAShareType = null
        try {
            val sms = buttons(PromotionUAShareDialog(game, "", link, false).also { it.show() }).getValue(PromotionUAShareDialog.SnsType.SMS)
            sms.performClick()
            val intent = shadowOf(game).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_SENDTO to "sms:", intent.action to intent.dataString)
            // The SMS body is expected to be the bare link: with an empty message, no text or
            // marker comes before or after it.
            assertEquals(link, intent.getStringExtra("sms_body"))
        } finally {
            com.galvivo.core.Configuration.unsupportedUAShareType = unsupported
        }
    }

    // --- news banners

    @Test fun newsBannerListOpensEachBannerWhereItsLinkSays() {
        val clicked = mutableListOf<Int>()
        val schemes = mutableListOf<String>()
        // The listener and scheme hook are static on NewsV2Activity, so the finally block resets
        // them for other tests.
        NewsV2Activity.buttonClickedListener = object : NewsV2Activity.ButtonClickedListener {
            override fun onBanner(banner: BannerList.Banner) { clicked += banner.pid }
        }
        NewsV2Activity.schemeEventFunc = { scheme: Scheme -> schemes += scheme.toString(); true }
        try {
            val news = Robolectric.buildActivity(NewsV2Activity::class.java).setup().get()
            lateinit var list: RecyclerView
            // Waits for the banner list to appear and show two rows, keeping the list for later
            // clicks.
            idleUntil { news.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)?.also { list = it }?.childCount == 2 }
            assertEquals("great", body("/api/banner/list").getJSONObject("promotion").getString("type_banner"))
            idleUntil { (list.getChildAt(0) as ImageView).drawable != null }
            list.getChildAt(0).performClick()
            val root = list.parent as android.view.ViewGroup
            // The first banner's frame view is added as the last child of the list's parent.
            val opened = root.getChildAt(root.childCount - 1) as PromotionView
            assertEquals("PromotionViewFrame", opened.javaClass.simpleName)
            assertEquals("http://127.0.0.1:${server.port}/promotion/page/301", Shadow.extract<HistoryWebView>(opened.getWebView()).lastLoadedUrl)
            // The second banner's link is an interwork scheme, which goes to schemeEventFunc
            // instead of opening a view. Both clicks reach the listener.
            list.getChildAt(1).performClick()
            assertEquals(listOf(301, 302), clicked)
            assertEquals(listOf("interwork://event?id=302"), schemes)
            // The first Back closes the opened view; only the second finishes the screen.
            news.onBackPressed()
            assertFalse(news.isFinishing)
            news.onBackPressed()
            assertTrue(news.isFinishing)
        } finally {
            NewsV2Activity.buttonClickedListener = null
            NewsV2Activity.schemeEventFunc = { false }
        }
    }

    @Test fun newsBannerListComesBackWhenTheScreenIsRecreated() {
        val menu = PromotionNetwork.navigation().menuList!!.single()
        val banners = PromotionNetwork.bannerList(menu.promotionType, menu.bannerType).bannerList
        // Hosts the fragment in a plain FragmentActivity, so recreation goes through the fragment
        // manager.
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        screen.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, NewsV2BannerFragment(menu, banners)).commitNow()
        // After recreation, the restored fragment still shows both banners.
        screen.recreate()
        val list = screen.get().findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test fun newsScreenLogsItsOpeningAndClicksAndReachesEachMenu() {
        // A second menu, "Events", with one small banner, pid 303, so switching menus shows one
        // row.
        server.promotion.menus += JSONObject().put("id", 2).put("order", 2).put("title", "Events")
            .put("promotion_type", "notice").put("banner_type", "small")
        server.promotion.banners += JSONObject().put("pid", 303).put("image", server.promotion.imageUrl)
            .put("link", page(303)).put("view_type", "frame").put("type_camp", "notice").put("type_banner", "small")
        val news = Robolectric.buildActivity(NewsV2Activity::class.java).setup().get()
        fun list() = news.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        idleUntil { list()?.childCount == 2 }
        list().getChildAt(1).performClick()
        val menus = ArrayList<View>()
        news.window.decorView.findViewsWithText(menus, "Events", View.FIND_VIEWS_WITH_TEXT)
        menus.single().performClick()
        idleUntil { list()?.childCount == 1 }
        list().getChildAt(0).performClick()
        // Six counted calls: one news count, opens of 301 and 302 in the first list, a click on
        // 302, and an open and click of 303 after switching menus.
        idleUntil { server.promotion.counts.size == 6 }
        val (open, click) = "/news/log_open/banner_image:" to "/news/log_click/banner_image:"
        assertEquals(mapOf("/api/invoice/increase_count:news" to 1, "${open}301" to 1, "${open}302" to 1,
            "${click}302" to 1, "${open}303" to 1, "${click}303" to 1), server.promotion.counts.toMap())
        // a dashboard without menus closes the screen
        server.promotion.menus.clear()
        val empty = Robolectric.buildActivity(NewsV2Activity::class.java).setup().get()
        idleUntil { empty.isFinishing }
    }

    // --- in-app review

    private object PlayServices : GoogleBase {
        /**
         * Answers true for any context, show flag or minimum version.
         */
        override fun isGooglePlayServicesAvailable(context: Context, show: Boolean, minApkVersion: Int) = true
    }

    @Test fun inAppReviewAsksThePlayStoreWhichThisDeviceLacks() {
        val review = HiveModuleManager.getHiveModule(GoogleInAppReview::class.java.name) as GoogleInAppReview
        assertTrue(review is InAppReview)
        val logs = CopyOnWriteArrayList<String>()
        val recorder = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) { logs += message }
        }
        // Saved so the finally block can restore the real availability check for later tests.
        val base = HiveModuleManager.getHiveModule(GoogleBase::class.java.name)!!
        Logger.addListener(recorder)
        try {
            review.launchReviewFlow(game)
            // Without Play services, the review flow only logs that they are missing.
            idleUntil { logs.any { "GooglePlayServices is not available" in it } }
            // With Play services reported present, the flow asks the Play Store for review info,
            // which fails on this device and is logged.
            HiveModuleManager.discover(PlayServices)
            review.launchReviewFlow(game)
            idleUntil { logs.any { "reviewInfo failed" in it } }
            assertTrue(logs.any { "isSuccessful : false" in it })
            // A failed request starts no review screen.
            assertNull(shadowOf(game).nextStartedActivity)
        } finally {
            Logger.removeListener(recorder)
            HiveModuleManager.discover(base)
        }
    }
}
