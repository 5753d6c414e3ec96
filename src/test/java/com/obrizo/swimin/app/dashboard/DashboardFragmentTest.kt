package com.obrizo.swimin.app.dashboard

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.ApiRequestHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app's screens as its user reaches them; shared by the content tests. */
internal object Screens {
    /** The launcher activity (with a stored user), followed to the activity it starts. */
    fun main(): MainActivity {
        // A new app process starts with FileProvider's static path cache empty; in this one JVM it
        // still holds an earlier test's files directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    fun view(main: MainActivity): View =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!.requireView()

    fun destination(main: MainActivity) = main.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    fun argId(main: MainActivity) = main.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!.arguments!!.getLong("id")

    /** The trainings grid, loaded, from the dashboard's browse button. */
    fun trainings(main: MainActivity): RecyclerView {
        view(main).findViewById<View>(R.id.button_sfoglia).performClick()
        AppStart.settle(200)
        val grid = view(main).findViewById<RecyclerView>(R.id.list_trainings)
        AppStart.waitFor { grid.adapter?.itemCount == 6 }
        return grid
    }

    fun toastOf(button: View): String {
        ShadowToast.reset()
        button.performClick()
        AppStart.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Row [i] of [list], laid out at full height as the scrolling screen shows it. */
    fun row(list: RecyclerView, i: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun column(list: RecyclerView, id: Int): List<String> {
        val out = ArrayList<String>()
        for (i in 0 until list.adapter!!.itemCount) out.add(row(list, i).findViewById<TextView>(id).text.toString())
        return out
    }

    /** A new active account (empty swim list) through the app's register call, stored as at login. */
    fun freshUser() {
        val email = "swimmer" + System.nanoTime() + "@example.com"
        val r = ApiRequestHelper(RuntimeEnvironment.getApplication()).register("Eva", "Blu", email, "nuotare9", "IT", true, false)
        assertTrue(r.second, r.first)
        AppStart.loggedIn(email, "nuotare9")
    }
}

@RunWith(RobolectricTestRunner::class)
class DashboardFragmentTest {

    @Before
    fun start() = AppStart.providers()

    @Test
    fun dashboardShowsNameSwimListNewsSocialAndFiltersByTarget() {
        AppStart.loggedIn()
        val main = Screens.main()
        val view = Screens.view(main)
        val swim = view.findViewById<RecyclerView>(R.id.list_swimList)
        val targets = view.findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
        val news = view.findViewById<RecyclerView>(R.id.list_news)
        val social = view.findViewById<RecyclerView>(R.id.list_social)
        AppStart.waitFor { swim.adapter?.itemCount == 2 && targets.adapter?.itemCount == 6 && news.adapter != null && social.adapter != null }
        assertEquals("Mario Rossi", view.findViewById<TextView>(R.id.title_dashboard).text.toString())
        assertEquals(listOf("Burn and swim", "Steady distance"), Screens.column(swim, R.id.listview_swimlist_titolo))
        assertEquals(listOf("New spring trainings", "Open-water season", "Meet our coaches"), Screens.column(news, R.id.cardview_news_titolo))
        assertEquals(5, social.adapter!!.itemCount)

        Screens.row(targets, 0).performClick() // Endurance
        AppStart.settle(300)
        assertEquals(listOf("Steady distance"), Screens.column(swim, R.id.listview_swimlist_titolo))
        Screens.row(targets, 0).performClick()
        AppStart.settle(300)
        assertEquals(2, swim.adapter!!.itemCount)
        Screens.row(targets, 2).performClick() // Feel the water: none saved
        AppStart.settle(300)
        assertEquals(0, swim.adapter!!.itemCount)
        val none = view.findViewById<View>(R.id.dashboard_swimlist_no_trainings)
        assertTrue(none.isShown)

        view.findViewById<View>(R.id.button_coachPopolari).performClick()
        assertEquals(main.getString(R.string.nav_url_coach), shadowOf(main).nextStartedActivity.dataString)
        none.performClick()
        assertEquals(R.id.nav_trainings, Screens.destination(main))
        main.onBackPressed()
        AppStart.settle(200)
        Screens.view(main).findViewById<View>(R.id.button_sfoglia).performClick()
        assertEquals(R.id.nav_trainings, Screens.destination(main))
    }
}
