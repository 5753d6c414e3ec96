/*
 * Robolectric test that starts MainActivity for a signed-in user and checks the dashboard: the
 * user's name, the saved swim list, news and social lists, and the target chips that filter the
 * swim list. It then follows the coach button out of the app and the browse links into the
 * trainings tab. The lists fill asynchronously, so the test waits on adapter counts before it
 * reads any row, and it settles after each chip tap before it reads the filtered list.
 */
package com.obrizo.swimin.app.dashboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardFragmentTest {

    @Before
    fun start() = AppStart.providers()

    @Test
    fun dashboardShowsNameSwimListNewsSocialAndFiltersByTarget() {
        AppStart.loggedIn()
        val main = ScreenDriver.main()
        val view = ScreenDriver.view(main)
        val swim = view.findViewById<RecyclerView>(R.id.list_swimList)
        val targets = view.findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
        val news = view.findViewById<RecyclerView>(R.id.list_news)
        val social = view.findViewById<RecyclerView>(R.id.list_social)
        // The swim list must reach 2 items and the targets 6 before any column is read; news and
        // social only need an adapter here, since their contents are checked just after.
        AppStart.waitFor { swim.adapter?.itemCount == 2 && targets.adapter?.itemCount == 6 && news.adapter != null && social.adapter != null }
        assertEquals("Mario Rossi", view.findViewById<TextView>(R.id.title_dashboard).text.toString())
        assertEquals(listOf("Burn and swim", "Steady distance"), ScreenDriver.column(swim, R.id.listview_swimlist_titolo))
        assertEquals(listOf("New spring trainings", "Open-water season", "Meet our coaches"), ScreenDriver.column(news, R.id.cardview_news_titolo))
        assertEquals(5, social.adapter!!.itemCount)

        ScreenDriver.row(targets, 0).performClick() // Endurance
        AppStart.settle(300)
        assertEquals(listOf("Steady distance"), ScreenDriver.column(swim, R.id.listview_swimlist_titolo))
        // Tapping the chosen target a second time clears the filter, so both saved trainings come
        // back.
        ScreenDriver.row(targets, 0).performClick()
        AppStart.settle(300)
        assertEquals(2, swim.adapter!!.itemCount)
        ScreenDriver.row(targets, 2).performClick() // Feel the water: none saved
        AppStart.settle(300)
        assertEquals(0, swim.adapter!!.itemCount)
        // An empty filtered list shows this no-trainings view in its place, and the view doubles
        // as a link to the trainings tab.
        val none = view.findViewById<View>(R.id.dashboard_swimlist_no_trainings)
        assertTrue(none.isShown)

        view.findViewById<View>(R.id.button_coachPopolari).performClick()
        // The popular-coaches button starts another activity with the coach URL instead of
        // navigating inside the app.
        assertEquals(main.getString(R.string.nav_url_coach), shadowOf(main).nextStartedActivity.dataString)
        none.performClick()
        assertEquals(R.id.nav_trainings, ScreenDriver.destination(main))
        main.onBackPressed()
        AppStart.settle(200)
        // The view is fetched again rather than reused, because returning through the back stack
        // gives the dashboard a new view.
        ScreenDriver.view(main).findViewById<View>(R.id.button_sfoglia).performClick()
        assertEquals(R.id.nav_trainings, ScreenDriver.destination(main))
    }
}
