package com.galvivo.permission

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.GameActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.PostRecordingWebView
import com.galvivo.auth.await
import com.galvivo.auth.initialize
import com.galvivo.auth.initializing
import com.galvivo.auth.posted
import com.galvivo.auth.pending
import com.galvivo.auth.resetAuth
import com.galvivo.auth.screen
import com.galvivo.base.Property
import com.galvivo.idleUntil
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.CheckNamePopupDialog
import com.galvivo.standIn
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
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class PermissionAndSocialTest {
    private lateinit var server: StandInServer
    private lateinit var game: ActivityController<GameActivity>
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server = standIn()
        resetAuth()
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        // the game's manifest asks for the camera and the microphone, neither granted yet
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    @After fun stop() {
        game.pause().stop().destroy()
        server.stop()
    }

    @Test fun permissionViewDataExplainsTheGroupsNotGranted() {
        val (result, data) = pending<Pair<ResultAPI, Permission.PermissionViewData?>> { done ->
            Auth.requestPermissionViewData(object : Permission.PermissionViewDataListener {
                override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) = done(result to data)
            })
        }.await()
        assertTrue(result.isSuccess())
        assertEquals("Permissions used by this app", data!!.title)
        // Compared as sets, so the order of the groups does not matter, and the set holds only the
        // two groups denied in start().
        assertEquals(setOf("Camera" to Permission.PermissionCategory.Camera, "Microphone" to Permission.PermissionCategory.Microphone),
            data.permissions.map { it.title to it.permissionCategory }.toSet())
        assertEquals(listOf(Permission.PermissionCategory.Common), data.commons.map { it.permissionCategory })
        // Granting the camera and asking again shows that the data is worked out from the grants
        // at call time, which leaves only Microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(listOf("Microphone"), PermissionImpl.getPermissionViewData(com.galvivo.core.configuration.HiveLanguage.getEnum("en"))!!.permissions.map { it.title })
    }

    @Test fun initializeShowsThePermissionPopupOnceWhenItIsOn() {
        // a first start whose v1 stores (the once-only flag among them) were migrated already
        Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")
        Property.INSTANCE.removeValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN)
        Configuration.setHivePermissionViewOn(false)
        initialize()
        Configuration.setHivePermissionViewOn(true)
        val result = initializing()
        val popup = screen()
        val rows = popup.get().findViewById<LinearLayout>(R.id.hive_permission_scroll_content_linear)
        // Two rows are expected, as many as the groups denied in start().
        assertEquals(2, rows.childCount)
        assertTrue(rows.getChildAt(0).findViewById<TextView>(R.id.hive_permission_string_text_view).text.isNotBlank())
        // Clicking the main button lets the pending start finish with success and closes the
        // popup.
        popup.get().findViewById<View>(R.id.hive_permission_dialog_main_button).performClick()
        assertTrue(result.await().first!!.isSuccess())
        assertTrue(popup.get().isFinishing)
        // A further initialize with the view still on must start no activity, which shows that the
        // popup appears once.
        initialize()
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    /**
     * Opens a social dialog of the given type with optional JSON info and yields the listener's
     * result and JSON as a pending pair, so callers await it only when they need the answer.
     */
    private fun socialDialog(type: SocialHive.HiveDialogType, info: String? = null) = pending<Pair<ResultAPI, JSONObject?>> { done ->
        SocialHive.showHiveDialog(type, info, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonObject: JSONObject?) = done(result to jsonObject)
        })
    }

    @Test fun inquiryPageOpensAndItsCloseButtonEndsIt() {
        val result = socialDialog(SocialHive.HiveDialogType.MYINQUIRY)
        val page = screen()
        val webView = page.get().findViewById<WebView>(R.id.webView)
        // The post happens after the page is set up, so the test waits until the recording shadow
        // holds something.
        idleUntil { webView.posted != null }
        val (url, body) = webView.posted!!
        assertEquals(UrlManager.CustomerCenter.inquiry, url)
        assertEquals("INQUIRIES", body.getString("anchor"))
        page.get().findViewById<View>(R.id.closeButton).performClick()
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed, result.await().first.code)
        assertTrue(page.get().isFinishing)
    }

    @Test fun chatbotPageTurnsPortraitAndTheBackKeyClosesIt() {
        val result = socialDialog(SocialHive.HiveDialogType.CHATBOT, """{"topic":"billing"}""")
        val page = screen()
        val webView = page.get().findViewById<WebView>(R.id.webView)
        idleUntil { webView.posted != null }
        assertEquals(UrlManager.SocialWeb.undefinedRequest + "chatbot", webView.posted!!.first)
        // The chatbot field holds the info as a JSON string nested under param, so it is parsed a
        // second time to reach topic.
        assertEquals("billing", JSONObject(webView.posted!!.second.getString("chatbot")).getJSONObject("param").getString("topic"))
        // Starting a chat page, even one with a query string, turns the activity to portrait.
        shadowOf(webView).webViewClient.onPageStarted(webView, UrlManager.Chatbot.chat + "?q=1", null)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.get().requestedOrientation)
        // The back key ends the dialog with error code -6, not with the close code that the
        // inquiry test sees.
        page.get().onBackPressed()
        assertEquals(-6, result.await().first.errorCode)
    }

    @Test fun pageSchemesOpenThePictureAndTheBrowser() {
        socialDialog(SocialHive.HiveDialogType.INQUIRY)
        val page = screen()
        val webView = page.get().findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // An ordinary https address returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sandbox.socialweb.hive.invalid/next"))
        // The openbrowser scheme is handled by the page, which hands its url parameter to an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "c2shub://openbrowser?url=http://example.invalid/help"))
        val browser = shadowOf(page.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://example.invalid/help", browser.dataString)
        // The getpicture scheme opens a separate picker activity, which in turn starts a PICK
        // intent for a result.
        assertTrue(client.shouldOverrideUrlLoading(webView, "c2shub://getpicture?type=gallery&maxLongSize=200"))
        val picker = screen()
        idleUntil { shadowOf(picker.get()).peekNextStartedActivityForResult() != null }
        assertTrue(shadowOf(picker.get()).nextStartedActivityForResult.intent.action.orEmpty().contains("PICK"))
    }

    @Test fun checkNamePopupAnswersRetryAndExit() {
        val answers = mutableListOf<String>()
        val popup = CheckNamePopupDialog(game.get(), object : CheckNamePopupDialog.CheckNameListener {
            override fun onRetry() { answers += "retry" }
            override fun onExit() { answers += "exit" }
        })
        popup.show()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Could not check your name. Try again?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Showing again reuses the same AlertDialog, which is why the earlier reference is awaited
        // and clicked.
        popup.show()
        idleUntil { dialog.isShowing }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        popup.show()
        // Cancelling the dialog answers retry, the same as the positive button, as the third
        // expected entry shows.
        popup.cancel()
        // Answers can arrive after the clicks return, so the test waits for all three before
        // comparing.
        idleUntil { answers.size == 3 }
        assertEquals(listOf("retry", "exit", "retry"), answers)
    }
}
