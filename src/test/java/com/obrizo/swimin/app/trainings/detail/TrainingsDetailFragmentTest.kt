/*
 * Checks the training detail screen reached from a card of the trainings grid. The first test
 * covers its Italian texts, coach link, expandable sets, swim list button, PDF download, glossary,
 * exercises, related tools and back paths. Another covers an inactive user, a missing PDF viewer
 * and a download whose refresh login fails, each leaving the progress bar hidden. The last leaves
 * the screen while requests are held back, then checks that nothing crashed and the screen still
 * works. detail is the shared entry point for all three.
 */
package com.obrizo.swimin.app.trainings.detail

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrainingsDetailFragmentTest {

    @Before
    fun start() = AppStart.providers()

    /** The card at [card] of the trainings grid; waits for the detail to load. */
    private fun detail(main: MainActivity, card: Int): View {
        ScreenDriver.row(ScreenDriver.trainings(main), card).findViewById<View>(R.id.trainings_cardview_mainLayout).performClick()
        AppStart.settle(200)
        val view = ScreenDriver.view(main)
        // The heart's text and the related tools adapter are the two signs, used here, that the
        // training and its tools have loaded.
        AppStart.waitFor { view.findViewById<Button>(R.id.trainings_detail_buttonHeart).text.isNotEmpty() &&
            view.findViewById<RecyclerView>(R.id.trainings_detail_relatedTools).adapter != null }
        return view
    }

    /**
     * Reads a single TextView, unlike ScreenDriver.text, which joins several.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Runs under the it qualifier, so title, type and level come in Italian, while the full text
     * and coach name stay as stored.
     */
    @Test
    @Config(qualifiers = "it")
    fun detailShowsTheTrainingAndItsActions() {
        ScreenDriver.freshUser()
        val main = ScreenDriver.main()
        // Card 1 is training 2, as the swim list shows after the add.
        val view = detail(main, 1)
        assertEquals("Brucia e nuota", text(view, R.id.trainings_detail_title))
        assertEquals("Brucia calorie", text(view, R.id.trainings_detail_tipologia))
        assertEquals("Intermedio", text(view, R.id.trainings_detail_text_level))
        assertEquals("45 min", text(view, R.id.trainings_detail_text_duration))
        assertEquals("5", text(view, R.id.trainings_detail_text_rating))
        // Compares constant states, so the background counts as the burn gradient resource without
        // being the same drawable instance.
        assertEquals(main.getDrawable(R.drawable.gradient_circle_burn)!!.constantState, view.findViewById<View>(R.id.trainings_detail_tipologia).background.constantState)
        assertEquals("Continuous work to burn energy.", text(view, R.id.trainings_detail_fulltext).trim())
        assertEquals("Sara Conti", text(view, R.id.trainings_detail_coachName))
        view.findViewById<View>(R.id.trainings_detail_arrowCoachIcon).performClick()
        // The arrow next to the coach opens the coach's page in a VIEW intent.
        assertEquals("https://www.vendor.example/coach/sara-conti", shadowOf(main).nextStartedActivity.dataString)

        val sets = view.findViewById<ExpandableListView>(R.id.trainings_detail_setsView)
        // Three collapsed groups. Expanding group 1 shows its two children, so the count goes from
        // 3 to 5.
        assertEquals(3, sets.count)
        // performItemClick on group 1's view toggles it as a user tap would.
        sets.performItemClick(sets.expandableListAdapter.getGroupView(1, false, null, sets), 1, 1)
        assertTrue(sets.isGroupExpanded(1))
        assertEquals(5, sets.count)

        val heart = view.findViewById<Button>(R.id.trainings_detail_buttonHeart)
        // This button shows its next action as text: after an add it offers remove, and after a
        // remove it offers add.
        assertEquals(main.getString(R.string.alert_swimlist_add), ScreenDriver.toastOf(heart))
        assertEquals(listOf(2L), ApiRequestHelper(main).getSwimListIds())
        assertEquals(main.getString(R.string.button_swimlist_remove), heart.text.toString())
        assertEquals(main.getString(R.string.alert_swimlist_remove), ScreenDriver.toastOf(heart))
        assertEquals(emptyList<Long>(), ApiRequestHelper(main).getSwimListIds())
        assertEquals(main.getString(R.string.button_swimlist_add), heart.text.toString())

        view.findViewById<View>(R.id.trainings_detail_buttonDownload).performClick()
        // The download works in the background, so the test waits until the viewer intent has been
        // started.
        AppStart.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        // The PDF is shared as download.pdf under external_files through the app's FileProvider.
        assertEquals("content://com.obrizo.swimin.fileprovider/external_files/download.pdf", pdf.dataString)
        assertEquals("application/pdf", pdf.type)

        view.findViewById<View>(R.id.trainings_detail_help_glossaryButton).performClick()
        // The glossary button opens the address held in nav_url_glossary.
        assertEquals(main.getString(R.string.nav_url_glossary), shadowOf(main).nextStartedActivity.dataString)
        val tools = view.findViewById<RecyclerView>(R.id.trainings_detail_relatedTools)
        // The related tools show Pull buoy and the Italian name for fins; row 1 opens tool 3.
        assertEquals(listOf("Pull buoy", "Pinne"), ScreenDriver.column(tools, R.id.tools_cardview_button_text))
        ScreenDriver.row(tools, 1).findViewById<View>(R.id.tools_cardview_button_layout).performClick()
        assertEquals(R.id.nav_tools_detail, ScreenDriver.destination(main))
        assertEquals(3L, ScreenDriver.argId(main))
        // After each back press the detail is looked up again through ScreenDriver.view, since the
        // earlier view may no longer be the one shown.
        main.onBackPressed()
        AppStart.settle(200)
        ScreenDriver.view(main).findViewById<View>(R.id.trainings_detail_help_exercisesButton).performClick()
        assertEquals(R.id.nav_exercises, ScreenDriver.destination(main))
        main.onBackPressed()
        AppStart.settle(200)
        // The screen's own back button leads to the trainings list.
        ScreenDriver.view(main).findViewById<View>(R.id.trainings_detail_backbutton).performClick()
        assertEquals(R.id.nav_trainings, ScreenDriver.destination(main))
    }

    @Test
    fun inactiveUserNoPdfViewerAndAFailedDownload() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2") // swim list [1]
        val main = ScreenDriver.main()
        val view = detail(main, 0)
        // The heart here also gives the not-active toast for this account.
        assertEquals(main.getString(R.string.user_not_active), ScreenDriver.toastOf(view.findViewById(R.id.trainings_detail_buttonHeart)))

        // Unresolvable intents now fail, so the download finds no viewer and must show the alert
        // dialog.
        shadowOf(main.application).checkActivities(true)
        view.findViewById<View>(R.id.trainings_detail_buttonDownload).performClick()
        AppStart.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(main.getString(R.string.alert_no_pdf_app), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // The progress bar must be hidden again once the download ends in the dialog.
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress_bar).visibility)

        PreferenceHelper(main).putStringPref("password", "changed-elsewhere") // the refresh login before printing fails
        // The failed refresh login must give the download error toast and still hide the progress
        // bar.
        assertEquals(main.getString(R.string.alert_error_download), ScreenDriver.toastOf(view.findViewById(R.id.trainings_detail_buttonDownload)))
        assertEquals(View.GONE, view.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun leavingBeforeTheRequestsReturnKeepsTheAppUsable() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        val main = ScreenDriver.main()
        // Finds row 0 afresh on each call, after waiting for six trainings, since the grid may be
        // a new view after navigation.
        val firstCard = {
            val grid = ScreenDriver.view(main).findViewById<RecyclerView>(R.id.list_trainings)
            AppStart.waitFor { grid.adapter?.itemCount == 6 }
            ScreenDriver.row(grid, 0).findViewById<View>(R.id.trainings_cardview_mainLayout)
        }
        val heart = detail(main, 0).findViewById<View>(R.id.trainings_detail_buttonHeart)
        // Each whileRequestHeld pairs an action that sends requests with a back press.
        // settle(1000) gives the late answers time to reach the screen that was left.
        AppStart.noCrash {
            // The heart is tapped, and the screen is left while its request is still out.
            AppStart.whileRequestHeld({ heart.performClick() }, { main.onBackPressed() })
            AppStart.settle(1000)
            // back again before the training and the swim list have loaded
            AppStart.whileRequestHeld({ firstCard().performClick(); shadowOf(Looper.getMainLooper()).idle() }, { main.onBackPressed() })
            AppStart.settle(1000)
        }
        // After both early exits the detail must still open and load, and a download followed by
        // leaving must still work.
        firstCard().performClick()
        AppStart.waitFor { ScreenDriver.view(main).findViewById<Button>(R.id.trainings_detail_buttonHeart).text.isNotEmpty() }
        ScreenDriver.tapAndLeave(main, R.id.trainings_detail_buttonDownload)
    }
}
