/*
 * Robolectric tests of the login screen, opened as a user does from the splash's Login button.
 * They cover password login, the wrong-password dialog, the forgot-password dialog, Facebook
 * login, and leaving while a request is still pending. Successful paths go through opensMain,
 * which waits for the next started activity, and then read what login stored through
 * PreferenceHelper. AppStart.providers runs before each test.
 */
package com.obrizo.swimin.app.login

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.facebook.login.FacebookResults
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.PreferenceHelper
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun start() = AppStart.providers()

    /** The splash, then its Login button, as a user opens the login screen. */
    private fun loginScreen(): LoginActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<TextView>(R.id.button_login).performClick()
        // The Intent the splash fires is taken from its shadow and used to build LoginActivity, so
        // the screen starts with exactly what the splash sent.
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    private fun LoginActivity.type(email: String, password: String) {
        findViewById<EditText>(R.id.txt_email).setText(email)
        findViewById<EditText>(R.id.txt_password).setText(password)
    }

    private fun opensMain(activity: Activity) {
        // The start comes after an asynchronous request, hence the wait; peek leaves the intent
        // queued for the nextStartedActivity read below.
        AppStart.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Login must also finish itself after opening main.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginStoresTheUserAndOpensMain() {
        val login = loginScreen()
        login.type("mario.rossi@example.com", "nuotare1")
        login.findViewById<TextView>(R.id.button_sendLogin).performClick()
        opensMain(login)
        val prefs = PreferenceHelper(login)
        assertEquals("Mario Rossi", prefs.getFullName())
        assertEquals(1L, prefs.getId())
        val user = prefs.getUser()
        assertEquals("mario.rossi@example.com", user.email)
        assertEquals("nuotare1", user.password)
        assertEquals(2L, user.level)
        // Targets are compared as a set, so their stored order does not matter.
        assertEquals(setOf(1L, 5L), user.targets!!.toSet())
        // The session cookie from the login response is kept in preferences under "cookie".
        assertTrue(prefs.getStringPref("cookie").startsWith("ASP.NET_SessionId="))
    }

    @Test
    fun wrongPasswordByDoneShowsTheWarning() {
        val login = loginScreen()
        login.type("mario.rossi@example.com", "wrong-one")
        // Submits through the keyboard's Done action rather than the button, so the editor action
        // path must also trigger login.
        login.findViewById<EditText>(R.id.txt_password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppStart.waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(login.getString(R.string.login_error), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
        // getId stays -1L, meaning a failed login stores no user id.
        assertEquals(-1L, PreferenceHelper(login).getId())
    }

    @Test
    fun forgotPasswordSendsForAKnownAddressOnly() {
        val login = loginScreen()
        // One known and one unknown address go through the same dialog in turn, and each must
        // bring its own toast.
        for ((email, toast) in listOf("anna.neri@example.com" to R.string.password_reset_sent, "nobody@example.com" to R.string.password_reset_error)) {
            login.findViewById<TextView>(R.id.button_forgotPassword).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.getInputField().setText(email)
            // The toast count is taken before the click, so the wait ends only on a new toast and
            // not on the previous loop's one.
            val shown = ShadowToast.shownToastCount()
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            AppStart.waitFor { ShadowToast.shownToastCount() > shown }
            assertEquals(login.getString(toast), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun facebookLoginOpensMainAsTheTokensUser() {
        val login = loginScreen()
        login.findViewById<TextView>(R.id.facebook_login_button).performClick()
        // The Facebook button starts an activity for result; that request is taken, the plain
        // started queue is read too so nothing stays queued, and a successful result carrying a
        // token is delivered back.
        val request = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).nextStartedActivity
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, FacebookResults.tokenResult("demo-social-token"))
        opensMain(login)
        // The account comes from the token alone, and the expected email is the one tied to this
        // token.
        assertEquals("giulia.bianchi@example.com", PreferenceHelper(login).getUser().email)
        assertEquals("demo-social-token", PreferenceHelper(login).getStringPref("facebookToken"))
    }

    @Test
    fun leavingBeforeTheWrongPasswordIsAnsweredShowsNoWarning() {
        val login = loginScreen()
        login.type("mario.rossi@example.com", "wrong-one")
        // As in ScreenDriver.tapAndLeave, the click's request is held while back is pressed, so
        // its answer comes only after the screen is leaving.
        AppStart.whileRequestHeld({ login.findViewById<TextView>(R.id.button_sendLogin).performClick() }, { login.onBackPressed() })
        // Waiting until the window takes touches again shows nothing is left blocking it; no error
        // dialog may appear for the late answer.
        AppStart.waitFor { AppStart.touchable(login) }
        assertTrue(login.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
