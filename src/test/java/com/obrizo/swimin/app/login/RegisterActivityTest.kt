/*
 * Robolectric tests of the register screen, opened from the splash's Register button. They cover
 * the privacy link, the country taken from the device locale, the form checks that stop a
 * submission, a server rejection, and Facebook sign-up. fill types a fixed first and last name,
 * the given email and passwords, sets the privacy box and presses send, so each call is one
 * submission. New accounts put System.nanoTime into their email, so each run registers an address
 * not already taken.
 */
package com.obrizo.swimin.app.login

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    @Before
    fun start() = AppStart.providers()

    /** The splash, then its Register button, as a user opens the register screen. */
    private fun registerScreen(): RegisterActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<TextView>(R.id.button_register).performClick()
        return Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /**
     * confirm defaults to password and privacy to checked, so fill(email, password) gives a
     * complete form apart from the email's own validity.
     */
    private fun RegisterActivity.fill(email: String, password: String, confirm: String = password, privacy: Boolean = true) {
        findViewById<EditText>(R.id.txt_firstname).setText("Luca")
        findViewById<EditText>(R.id.txt_lastname).setText("Verdi")
        findViewById<EditText>(R.id.txt_email).setText(email)
        findViewById<EditText>(R.id.txt_password).setText(password)
        findViewById<EditText>(R.id.txt_password_confirm).setText(confirm)
        findViewById<CheckBox>(R.id.checkbox_privacy).isChecked = privacy
        findViewById<View>(R.id.button_sendRegister).performClick()
    }

    private fun opensMain(activity: Activity) {
        // The result arrives asynchronously; peek keeps the intent queued for the read that
        // follows.
        AppStart.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(qualifiers = "de-rAT")
    fun registerCreatesTheAccountFromTheDeviceCountryAndOpensMain() {
        val register = registerScreen()
        val label = register.findViewById<TextView>(R.id.lbl_privacy_clickable)
        (label.text as Spanned).getSpans(0, label.text.length, ClickableSpan::class.java)[0].onClick(label)
        val browser = shadowOf(register).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(register.getString(R.string.nav_url_privacy), browser.dataString)

        // The spinner shows the display name of country code AT, while the stored user keeps the
        // code "AT".
        assertEquals(Locale("", "AT").displayCountry, register.findViewById<Spinner>(R.id.spinner_country).selectedItem)
        val email = "luca.${System.nanoTime()}@example.com"
        register.fill(email, "secret1")
        opensMain(register)
        val user = PreferenceHelper(register).getUser()
        assertEquals(email, user.email)
        assertEquals("AT", user.country)
        assertEquals("secret1", user.password)
        // The new account is stored with an id greater than 3.
        assertTrue(PreferenceHelper(register).getId() > 3)
    }

    @Test
    fun eachCheckShowsItsToastAndSendsNothing() {
        val register = registerScreen()
        // The cases follow the order of the checks: each later case passes the earlier ones, so
        // empty, 3 characters, "abcdef" against "abcdeg", then matching passwords each stop at a
        // different toast. The email stays invalid throughout, which shows it is checked only
        // after the passwords.
        val cases = listOf(
            Triple("", "", R.string.password_empty),
            Triple("abc", "abc", R.string.password_short),
            Triple("abcdef", "abcdeg", R.string.password_not_matching),
            Triple("abcdef", "abcdef", R.string.email_not_valid))
        for ((password, confirm, toast) in cases) {
            register.fill("not-an-email", password, confirm)
            assertEquals(register.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // A valid email and matching passwords with the box unchecked leave only the privacy check
        // to fail.
        register.fill("ok@example.com", "abcdef", privacy = false)
        assertEquals(register.getString(R.string.must_accept_privacy), ShadowToast.getTextOfLatestToast())
        AppStart.settle(300)
        // After settling, no progress bar shows and no screen was opened, so none of these
        // submissions started.
        assertEquals(View.GONE, register.findViewById<View>(R.id.progress_bar).visibility)
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun takenEmailShowsTheServersMessage() {
        val register = registerScreen()
        // Uses an existing account's address; the toast is the server's own message text, not a
        // string resource.
        register.fill("mario.rossi@example.com", "nuotare1")
        AppStart.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("E-mail already registered", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(register).nextStartedActivity)
        // A rejected registration stores no user id.
        assertEquals(-1L, PreferenceHelper(register).getId())
    }

    @Test
    fun facebookRegisterCreatesTheTokensUserAndOpensMain() {
        val register = registerScreen()
        // A new token each run, and the expected email shows the account email is built from that
        // token.
        val token = "fb${System.nanoTime()}"
        register.findViewById<View>(R.id.facebook_register_button).performClick()
        val request = shadowOf(register).nextStartedActivityForResult
        shadowOf(register).nextStartedActivity
        shadowOf(register).receiveResult(request.intent, Activity.RESULT_OK, FacebookResults.tokenResult(token))
        opensMain(register)
        assertEquals("social-$token@example.com", PreferenceHelper(register).getUser().email)
    }
}
