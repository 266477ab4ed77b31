/*
 * Drives the device-management screens and the account-conflict view under Robolectric, checking
 * what each one reports to its listener and how its buttons, timers and texts change. Each UI
 * object is built on a GameActivity and its show() starts a HiveUiActivity, which the tests take
 * from the application shadow and drive with the click, type and pick helpers. Each of those
 * helpers drains the main looper, so posted work has run before the next assertion. One Calls
 * object serves as every listener and keeps the reported events as strings, so order and payload
 * are compared as one list. The conflict tests instead put AuthV4HelperConflictView's view into
 * the game and collect the ResultAPI values it answers with.
 */
package com.galvivo

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.A1_SubscriptionGuideUi
import com.galvivo.authv4.devicemanagement.ui.A2_CollectionPersonalInformationUi
import com.galvivo.authv4.devicemanagement.ui.A3_VerifyIdentityUi
import com.galvivo.authv4.devicemanagement.ui.C12_ChangeMobilePhoneNo3Ui
import com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.authv4.devicemanagement.ui.model.OnPersonalInfoListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityListener
import com.galvivo.authv4.helper.AuthV4HelperConflictView
import com.galvivo.core.Configuration as CoreConfiguration
import com.galvivo.ui.HiveUiActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    /**
     * Carried through setup() once per test method, since JUnit makes a new instance of the class
     * for each test; every screen below is launched from this activity.
     */
    private val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
    /**
     * googleLegacySupport is a static flag that the legacy Google test turns on, so it is reset
     * after every test to keep the other conflict titles unchanged.
     */
    @After fun restore() { CoreConfiguration.googleLegacySupport = false }

    /** Records what a screen reports to its listener, in order. */
    class Calls : OnPersonalInfoListener, OnVerifyIdentityListener, OnChangeMobilePhoneNo3Listener {
        /**
         * Each entry is the callback name, plus the bundle values for active and send, so one list
         * equality checks both order and payload; a send with +81 and 9012345678 becomes "send +81
         * 9012345678".
         */
        val calls = mutableListOf<String>()
        override fun onClose() { calls += "close" }
        override fun onCancel() { calls += "cancel" }
        /**
         * keyValue may be null, and the template then yields "active null", which is what the
         * subscription guide and consent screens report.
         */
        override fun onActive(keyValue: Bundle?) { calls += "active ${keyValue?.getString("code")}" }
        override fun onMore() { calls += "more" }
        override fun onSend(keyValue: Bundle) { calls += "send ${keyValue.getString("phoneCode")} ${keyValue.getString("phoneNumber")}" }
    }

    /**
     * Runs every task that is due now on the paused main looper without moving the clock, so timed
     * work such as the verification countdown stays queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the looper clock forward and runs whatever falls due, which is how the tests reach the
     * 30-second and 3-minute marks without real waiting.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun HiveUiActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun HiveUiActivity.type(id: Int, text: String) { findViewById<EditText>(id).setText(text); idle() }
    /**
     * Gives null for a view that is not VISIBLE, so assertNull on it checks that an error line is
     * hidden, whatever text that line still holds.
     */
    private fun HiveUiActivity.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
    /**
     * Selects the spinner entry whose adapter item equals code; first() throws when no entry
     * matches, so a missing country code fails the test at once.
     */
    private fun HiveUiActivity.pick(code: String) = findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner).run {
        setSelection((0 until adapter.count).first { adapter.getItem(it) == code }); idle()
    }
    private fun HiveUiActivity.enabled(id: Int) = findViewById<View>(id).isEnabled
    private fun screen(): HiveUiActivity = startedActivity(HiveUiActivity::class.java)
    /**
     * Waits until an activity start is queued, then pops that intent and builds a new
     * HiveUiActivity controller from it, so the test can drive its lifecycle down to destroy.
     */
    private fun nextScreen() = idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }.let { Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup() }

    @Test fun subscriptionGuideAnswersCloseCancelActiveAndBack() {
        val calls = Calls()
        val ui = A1_SubscriptionGuideUi(game)
        ui.show(calls)
        val screen = screen()
        assertTrue(ui.isShowing)
        // a second show while the screen is up opens nothing
        ui.show(calls)
        idle()
        // peekNextStartedActivity only looks and does not pop, so null here shows that the second
        // show() queued no new start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        screen.click(R.id.hive_device_management_button_close)
        screen.click(R.id.hive_device_management_cancel_button)
        screen.click(R.id.hive_device_management_active_button)
        // the question mark opens the explanation; back closes it before it cancels the screen
        val board = screen.findViewById<View>(R.id.hive_device_management_popup_board)
        // The question button makes the explanation board visible on the same activity; it is not
        // a new screen.
        screen.click(R.id.hive_device_management_button_question)
        assertEquals(View.VISIBLE, board.visibility)
        screen.onBackPressed()
        idle()
        assertEquals(View.GONE, board.visibility)
        screen.onBackPressed()
        idle()
        // Four entries: the three buttons in order, then the second back press as cancel, because
        // the first back press only hid the board and reported nothing.
        assertEquals(listOf("close", "cancel", "active null", "cancel"), calls.calls)
        // with a listener, the listener decides whether the screen closes
        assertFalse(screen.isFinishing)
    }

    @Test fun screenClosesItselfWithoutListenerAndReportsASystemDestroyAsClose() {
        // show(null) leaves no listener, so the cancel button must finish the screen by itself.
        A1_SubscriptionGuideUi(game).show(null)
        val alone = screen()
        alone.click(R.id.hive_device_management_cancel_button)
        assertTrue(alone.isFinishing)

        val calls = Calls()
        val ui = A1_SubscriptionGuideUi(game)
        ui.show(calls)
        // Destroying the screen with no click is reported as close and clears isShowing on the UI
        // object.
        nextScreen().pause().stop().destroy()
        idle()
        assertEquals(listOf("close"), calls.calls)
        assertFalse(ui.isShowing)

        // the game closing the screen itself is no close by the player
        val closed = Calls()
        val again = A1_SubscriptionGuideUi(game)
        again.show(closed)
        val finished = nextScreen()
        // The UI object's finish() comes before the screen is destroyed, and the empty list below
        // shows that this order reports no close.
        again.finish()
        finished.pause().stop().destroy()
        idle()
        assertEquals(emptyList<String>(), closed.calls)
    }

    @Test fun personalInformationNeedsTheConsentBeforeActive() {
        val calls = Calls()
        val ui = A2_CollectionPersonalInformationUi(game)
        ui.show(calls)
        val screen = screen()
        // Active starts disabled and waits for consent.
        assertFalse(screen.enabled(R.id.hive_device_management_active_button))
        // The check layout flips isChecked on the UI object as well as the active button's enabled
        // state.
        screen.click(R.id.hive_device_management_check_layout)
        assertTrue(ui.isChecked)
        assertTrue(screen.enabled(R.id.hive_device_management_active_button))
        // the check icon and the consent text toggle the same consent
        screen.click(R.id.hive_device_management_btn_check)
        assertFalse(screen.enabled(R.id.hive_device_management_active_button))
        // The subtitle turns consent back on after the icon turned it off, so both views flip one
        // shared state.
        screen.click(R.id.hive_device_management_sub_title)
        assertTrue(screen.enabled(R.id.hive_device_management_active_button))
        screen.click(R.id.hive_device_management_btn_more)
        screen.click(R.id.hive_device_management_active_button)
        screen.click(R.id.hive_device_management_button_close)
        // Only more, active and close are reported; the consent toggles report nothing, and
        // active's bundle carries no code here.
        assertEquals(listOf("more", "active null", "close"), calls.calls)
    }

    @Test fun verifyIdentitySendsTheNumberThenTheCodeWithinTheTimeLimit() {
        val calls = Calls()
        val ui = A3_VerifyIdentityUi(game)
        ui.show(calls)
        val screen = screen()
        val send = R.id.hive_device_management_send_verification_code_button
        val code = R.id.hive_device_management_button_input_2
        // The number field is still empty, so send stays disabled even after a country code is
        // picked.
        screen.pick("+81")
        assertFalse(screen.enabled(send))
        screen.type(R.id.hive_device_management_button_input_1, "9012345678")
        assertTrue(screen.enabled(send))
        screen.click(send)
        // After a send, the send button and the number field stay locked until the UI object is
        // told the result through setSendError.
        assertFalse(screen.enabled(send) || screen.enabled(R.id.hive_device_management_button_input_1))

        // a failed send shows its reason and lets the player send again
        ui.setSendError(true, "number refused")
        assertEquals("number refused", screen.text(R.id.hive_device_management_error_message_1))
        assertTrue(screen.enabled(send))
        screen.click(send)
        // setSendError(false) hides the first error line and unlocks the code field, yet active
        // stays disabled while the code field is empty.
        ui.setSendError(false)
        assertNull(screen.text(R.id.hive_device_management_error_message_1))
        assertTrue(screen.enabled(code))
        assertFalse(screen.enabled(R.id.hive_device_management_active_button))
        // Typing the code lets active be clicked, and its bundle reports the digits under "code",
        // giving "active 123456".
        screen.type(code, "123456")
        screen.click(R.id.hive_device_management_active_button)
        // setVerifyError(true) with no message shows the string resource
        // hive_device_management_130 in the second error line.
        ui.setVerifyError(true)
        assertEquals(screen.getString(R.string.hive_device_management_130), screen.text(R.id.hive_device_management_error_message_2))

        // 30 seconds on, another code may be asked for; at 3 minutes the code expires
        advance(20)
        assertFalse(screen.enabled(send))
        // Twenty seconds into a 180-second limit leaves 160 s, shown as 02:40; the pattern accepts
        // 02:30 to 02:49.
        assertTrue(screen.text(R.id.hive_device_management_time_limit)!!.matches(Regex("02:[34]\\d")))
        // The total is now 31 s, past the 30 s mark, so send is enabled again.
        advance(11)
        assertTrue(screen.enabled(send))
        // The total is now 181 s, past 3 minutes: the time line shows resource 122, the second
        // error line shows resource 147, and the code field is disabled and emptied.
        advance(150)
        assertEquals(screen.getString(R.string.hive_device_management_122), screen.text(R.id.hive_device_management_time_limit))
        assertEquals(screen.getString(R.string.hive_device_management_147), screen.text(R.id.hive_device_management_error_message_2))
        assertFalse(screen.enabled(code))
        assertEquals("", screen.findViewById<EditText>(code).text.toString())
        // The refused send and the retry carry the same number, and the single active carries the
        // typed code.
        assertEquals(listOf("send +81 9012345678", "send +81 9012345678", "active 123456"), calls.calls)
    }

    @Test fun changeMobilePhoneNeedsCodeAndConsentAndExpires() {
        val calls = Calls()
        // The masked current number is passed in and shown unchanged in the non-editable view.
        val ui = C12_ChangeMobilePhoneNo3Ui(game, "+82 10-****-5678")
        ui.show(calls)
        val screen = screen()
        val active = R.id.hive_device_management_active_button
        val code = R.id.hive_device_management_button_input_2
        assertEquals("+82 10-****-5678", screen.text(R.id.hive_device_management_non_editable))
        screen.pick("+1")
        screen.type(R.id.hive_device_management_button_input_1, "2025550100")
        screen.click(R.id.hive_device_management_send_verification_code_button)
        ui.setSendError(false)
        screen.type(code, "654321")
        // A code alone is not enough on this screen, because active also waits for the consent
        // check.
        assertFalse(screen.enabled(active))
        screen.click(R.id.hive_device_management_check_layout)
        assertTrue(screen.enabled(active))
        screen.click(R.id.hive_device_management_btn_more)
        screen.click(active)
        // setChangeError shows its message in the second error line, the same line the verify
        // screen uses for code errors.
        ui.setChangeError(true, "code refused")
        assertEquals("code refused", screen.text(R.id.hive_device_management_error_message_2))
        screen.click(R.id.hive_device_management_cancel_button)

        // 181 s after the send the code expires: the expiry text replaces the change error, and
        // both the code field and active are disabled.
        advance(181)
        assertEquals(screen.getString(R.string.hive_device_management_147), screen.text(R.id.hive_device_management_error_message_2))
        assertFalse(screen.enabled(code))
        assertFalse(screen.enabled(active))
        assertEquals(listOf("send +1 2025550100", "more", "active 654321", "cancel"), calls.calls)
    }

    @Test fun aPlayerInTheNetherlandsGetsItsCodePreselectedOnBothPhoneScreens() {
        // the country the servers told first holds for the whole process: this test sets it in place
        val country = CoreConfiguration::class.java.getDeclaredField("hiveCountry").apply { isAccessible = true }
        // The current value is kept so that finally can restore it for later tests in the same
        // process.
        val told = country.get(CoreConfiguration)
        country.set(CoreConfiguration, "NL")
        try {
            // Each call reads the spinner of the screen that the latest show() started, so it
            // always reads the screen just opened.
            val code = { screen().findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner).selectedItem }
            A3_VerifyIdentityUi(game).show(Calls())
            // The NL country gives +31 on the verify screen, and again on the change screen below.
            assertEquals("+31", code())
            C12_ChangeMobilePhoneNo3Ui(game, "+31 6-****-5678").show(Calls())
            assertEquals("+31", code())
        } finally {
            country.set(CoreConfiguration, told)
        }
    }

    /**
     * Builds a conflict view for the given provider and guest flag, records every listener answer
     * into results, and sets the view as the game's content so that clicks run on an attached
     * view.
     */
    private fun conflict(type: AuthV4.ProviderType, guest: Boolean, results: MutableList<ResultAPI>) =
        AuthV4HelperConflictView(game, type, guest, object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { results += result }
        }).also { game.setContentView(it.getView()) }

    private fun View.button(id: Int) = findViewById<View>(id)
    /**
     * These ids come from the service module's R, not from the device-management R imported above.
     */
    private val title = com.galvivo.service.R.id.hive_helper_conflict_dialog_title
    private val main = com.galvivo.service.R.id.hive_helper_conflict_dialog_main_button
    private val sub = com.galvivo.service.R.id.hive_helper_conflict_dialog_sub_button

    @Test fun conflictViewAnswersOkCancelAndBackOnce() {
        val results = mutableListOf<ResultAPI>()
        val ok = conflict(AuthV4.ProviderType.FACEBOOK, false, results).getView()
        assertEquals("This Facebook account is already signed in with another player. Switch to that player?",
            ok.findViewById<TextView>(title).text.toString())
        ok.button(main).performClick()
        // only the first answer reaches the listener
        ok.button(sub).performClick()
        // single() throws if the sub click added a second result, so this line also checks that
        // the listener fired only once.
        assertEquals(-15, results.single().errorCode)
        assertEquals(ResultAPI.Code.AuthV4PlayerChange, results.single().code)

        results.clear()
        // Sub on one view and back on a new view each add one result, and both results are
        // successes.
        conflict(AuthV4.ProviderType.GOOGLE, false, results).getView().button(sub).performClick()
        // onBackPressed returns true, so the view consumes the back press itself.
        assertTrue(conflict(AuthV4.ProviderType.GOOGLE, false, results).onBackPressed())
        assertEquals(2, results.size)
        assertTrue(results.all { it.isSuccess() })
    }

    @Test fun guestConflictOnlyClosesAndLegacyGoogleShowsAsPlayGames() {
        // restore() puts this back to false after the test.
        CoreConfiguration.googleLegacySupport = true
        val results = mutableListOf<ResultAPI>()
        val view = conflict(AuthV4.ProviderType.GOOGLE, true, results).getView()
        assertEquals("This Google Play Games account is already signed in with another player.",
            view.findViewById<TextView>(title).text.toString())
        // A guest conflict hides the sub button, which leaves main as the only answer, and main
        // reports success.
        assertEquals(View.GONE, view.button(sub).visibility)
        view.button(main).performClick()
        assertTrue(results.single().isSuccess())
    }
}
