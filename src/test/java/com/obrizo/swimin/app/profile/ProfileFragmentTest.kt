/*
 * Checks the account screen against the stored user and the server. The fields must show the
 * logged-in user. Edits to city, birth date and country are saved, then compared with the server's
 * reply to a fresh login and with the stored preferences. A refused save shows user_not_active and
 * keeps the stored user, and leaving during a save must not fail.
 */
package com.obrizo.swimin.app.profile

import android.app.DatePickerDialog
import android.widget.EditText
import android.widget.Spinner
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.app.ScreenDriver.tap
import com.obrizo.swimin.app.ScreenDriver.text
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = AppStart.providers()

    @Test
    fun profileShowsStoredUserAndSavesChanges() {
        val email = ScreenDriver.freshUser()
        val main = ScreenDriver.account(R.id.nav_account)
        val screen = main.window.decorView
        // text joins the shown fields with " / ", so one assert covers first name, last name and
        // email.
        assertEquals("Ugo / Verdi / $email", text(screen, R.id.txt_firstname, R.id.txt_lastname, R.id.txt_email))
        val country = main.findViewById<Spinner>(R.id.spinner_country)
        // The spinner holds country names, while the saved user holds a code, as the FR checks
        // below show.
        assertEquals("Italy", country.selectedItem)

        main.findViewById<EditText>(R.id.txt_city).setText("Pisa")
        tap(screen, R.id.txt_dob)
        // Tapping the birth date field opens a date picker, taken here as the most recent dialog.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so month 2 is March. The field then reads 05/03/1990,
        // day first.
        picker.updateDate(1990, 2, 5)
        // button1 is the dialog's positive button; tapping it applies the picked date to the
        // field.
        tap(picker.window!!.decorView, android.R.id.button1)
        assertEquals("05/03/1990", text(screen, R.id.txt_dob))
        // Chooses France by its shown name rather than a fixed position; first throws if no entry
        // matches.
        country.setSelection((0 until country.count).first { country.getItemAtPosition(it) == "France" })

        tap(screen, R.id.button_profile_save)
        ScreenDriver.toastIs(R.string.update_successful)
        // second of the login result is the server's user JSON, which is where the saved values
        // are read back.
        val server = JSONObject(ApiRequestHelper(app).login(email, "nuotare9", true).second)
        // The server holds the date as ISO with a midnight time and the country as its code, so
        // 05/03/1990 becomes 1990-03-05T00:00:00.
        assertEquals("Pisa 1990-03-05T00:00:00 FR", listOf("city", "birthDate", "country").joinToString(" ") { server.getString(it) })
        assertEquals("FR", PreferenceHelper(app).getUser().country)
    }

    @Test
    fun rejectedChangeShowsNotActiveAndRestoresTheStoredUser() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        val main = ScreenDriver.account(R.id.nav_account)
        assertEquals("01/09/1990", text(main.window.decorView, R.id.txt_dob))
        main.findViewById<EditText>(R.id.txt_firstname).setText("Annalisa")
        // This account's save is refused, so the new first name must not reach the stored user,
        // which keeps its earlier value.
        tap(main.window.decorView, R.id.button_profile_save)
        ScreenDriver.toastIs(R.string.user_not_active)
        assertEquals("Anna", PreferenceHelper(app).getUser().firstName)
    }

    @Test
    fun leavingBeforeTheAnswerKeepsTheAppUsable() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        // Taps save with nothing edited and leaves at once. The test passes if that completes
        // without failing.
        ScreenDriver.tapAndLeave(ScreenDriver.account(R.id.nav_account), R.id.button_profile_save)
    }
}
