/*
 * Drives the password screen under Robolectric. Each test opens it from the account menu, types
 * the old, new and confirmation passwords, taps save and checks the toast. A successful save must
 * reach both the server, where only the new password then logs in, and the stored user. Rejected
 * saves must leave the stored password unchanged, and leaving before the reply must not break the
 * app.
 */
package com.obrizo.swimin.app.profile

import android.widget.EditText
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PasswordFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = AppStart.providers()

    /**
     * Fills the three fields in order from typed, pairing field i with typed[i], so typed needs at
     * least three entries and any extra ones are ignored.
     */
    private fun save(main: MainActivity, vararg typed: String, toast: Int) {
        listOf(R.id.txt_password_old, R.id.txt_password, R.id.txt_password_confirm).forEachIndexed { i, id -> main.findViewById<EditText>(id).setText(typed[i]) }
        ScreenDriver.tap(main.window.decorView, R.id.button_password_save)
        ScreenDriver.toastIs(toast)
    }

    @Test
    fun newPasswordIsSentAndStoredAndSignsIn() {
        val email = ScreenDriver.freshUser()
        // The fresh user signs in with nuotare9, which is why it is typed as the old password
        // here.
        save(ScreenDriver.account(R.id.nav_password), "nuotare9", "acquaviva", "acquaviva", toast = R.string.update_successful)
        assertEquals("acquaviva", PreferenceHelper(app).getUser().password)
        // Logs in with the new password and then the old one, keeping only the success flag of
        // each. true to false means only the new password is accepted.
        assertEquals(true to false, listOf("acquaviva", "nuotare9").map { ApiRequestHelper(app).login(email, it, true).first }.let { it[0] to it[1] })
    }

    @Test
    fun eachPasswordCheckShowsItsToast() {
        AppStart.loggedIn()
        val main = ScreenDriver.account(R.id.nav_password)
        // Each save breaks one rule at a time: a wrong old password, a mismatched confirmation, an
        // empty password, then a short one. The toast must name that rule.
        save(main, "nuotare", "acquaviva", "acquaviva", toast = R.string.old_password_incorrect)
        save(main, "nuotare1", "acquaviva", "acquavive", toast = R.string.password_not_matching)
        save(main, "nuotare1", "", "", toast = R.string.password_empty)
        // Five letters is rejected as too short, while the nine-letter password above passes.
        save(main, "nuotare1", "acqua", "acqua", toast = R.string.password_short)
        // None of the rejected saves may change the stored password, which is still the one this
        // login started with.
        assertEquals("nuotare1", PreferenceHelper(app).getUser().password)
    }

    @Test
    fun leavingBeforeTheAnswerKeepsTheAppUsable() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        val main = ScreenDriver.account(R.id.nav_password)
        listOf(R.id.txt_password_old, R.id.txt_password, R.id.txt_password_confirm).zip(listOf("nuotare2", "acquaviva", "acquaviva"))
            .forEach { (id, typed) -> main.findViewById<EditText>(id).setText(typed) }
        // There is no assert of its own: the test passes if tapAndLeave completes without failing,
        // with all three fields valid.
        ScreenDriver.tapAndLeave(main, R.id.button_password_save)
    }
}
