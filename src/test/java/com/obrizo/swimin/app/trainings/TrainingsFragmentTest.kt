/*
 * Drives the trainings grid of six trainings and its filter panel. It covers each spinner filter
 * alone, the search box, the three sort orders, duration bands, combined filters, and a training
 * without a time. The setup opens the panel only after the tools spinner has an adapter, so the
 * filter choices exist before any test picks from them. Filter views are found by building
 * resource names from the filter name, so each filter's views must follow the
 * trainings_filters_<part>_<filter> naming.
 */
package com.obrizo.swimin.app.trainings

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.storage.model.domain.Training
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrainingsFragmentTest {

    private lateinit var main: MainActivity
    private lateinit var view: View
    private lateinit var grid: RecyclerView

    /** Logged in, the dashboard's browse button, the grid loaded, the filter panel open. */
    @Before
    fun start() {
        AppStart.providers()
        AppStart.loggedIn()
        main = ScreenDriver.main()
        grid = ScreenDriver.trainings(main)
        view = ScreenDriver.view(main)
        // The tools spinner getting an adapter is taken as the sign that the filter choices have
        // loaded.
        AppStart.waitFor { view.findViewById<Spinner>(R.id.trainings_filters_spinner_tools).adapter != null }
        AppStart.settle(200)
        // Opening the panel hides the bottom bar and the toolbar, which is why bars() starts out
        // false.
        view.findViewById<View>(R.id.button_filter_trainings).performClick()
    }

    /**
     * Looks ids up by name at run time; getIdentifier returns 0 when no id has that name.
     */
    private fun id(name: String) = main.resources.getIdentifier("trainings_filters_$name", "id", main.packageName)

    private fun names() = ScreenDriver.column(grid, R.id.trainings_cardview_titolo)

    /**
     * Each pick is followed by settle(200) so the filtered grid is in place before it is read.
     */
    private fun pick(spinner: Int, position: Int) {
        view.findViewById<Spinner>(spinner).setSelection(position)
        AppStart.settle(200)
    }

    /**
     * True only when both the bottom bar and the toolbar are shown; isShown also needs every
     * ancestor to be visible.
     */
    private fun bars() = main.findViewById<View>(R.id.bottom_nav_view).isShown && main.findViewById<View>(R.id.toolbar).isShown

    @Test
    fun filtersSearchOrdersAndCardOpenDetail() {
        assertFalse(bars())
        // filter, spinner position, chip label, trainings left
        val cases = listOf(listOf("target", 2, "Burn", listOf("Burn and swim")),
            listOf("level", 3, "Advanced", listOf("All-round technique", "Sprint finish")),
            listOf("duration", 3, "1h - 1h15m", listOf("All-round technique")),
            listOf("coach", 1, "Community Coach", listOf("First laps", "Feel the water")),
            listOf("tools", 1, "Kickboard", listOf("First laps", "All-round technique")))
        // For each filter: pick it, check the remaining titles and the active chip with its label,
        // then clear it with the cross. All six trainings must be back before the next filter.
        for (c in cases) {
            pick(id("spinner_" + c[0]), c[1] as Int)
            assertEquals(c[3], names())
            assertTrue(view.findViewById<View>(id("active_layout_" + c[0])).visibility == View.VISIBLE)
            assertEquals(c[2], view.findViewById<TextView>(id("active_label_" + c[0])).text.toString())
            view.findViewById<View>(id("active_cross_" + c[0])).performClick()
            AppStart.settle(200)
            assertFalse(view.findViewById<View>(id("active_layout_" + c[0])).visibility == View.VISIBLE)
            assertEquals(6, grid.adapter!!.itemCount)
        }
        val search = view.findViewById<EditText>(R.id.trainings_filters_searchbox)
        // The search ignores case: SWIM still finds Burn and swim.
        search.setText("SWIM")
        AppStart.settle(200)
        assertEquals(listOf("Burn and swim"), names())
        // The box is emptied before apply so the orders below work on all six trainings.
        search.setText("")
        view.findViewById<View>(R.id.trainings_filters_apply).performClick()
        AppStart.settle(200)
        assertTrue(bars())
        assertEquals(6, grid.adapter!!.itemCount)

        view.findViewById<View>(R.id.trainings_order_2).performClick() // rating, best first
        AppStart.settle(200)
        // Only the first two places of the rating order are checked.
        assertEquals(listOf("Burn and swim", "All-round technique"), names().subList(0, 2))
        view.findViewById<View>(R.id.trainings_order_3).performClick() // name
        AppStart.settle(200)
        // Name order is plain alphabetical over the six titles.
        assertEquals(listOf("All-round technique", "Burn and swim", "Feel the water", "First laps", "Sprint finish", "Steady distance"), names())
        view.findViewById<View>(R.id.trainings_order_1).performClick() // date
        AppStart.settle(200)
        assertEquals(listOf("First laps", "Burn and swim", "Feel the water", "Steady distance", "All-round technique", "Sprint finish"), names())

        // Under the date order, row 3 is Steady distance, so its id 4 is what the detail receives.
        ScreenDriver.row(grid, 3).findViewById<View>(R.id.trainings_cardview_mainLayout).performClick()
        assertEquals(R.id.nav_trainings_detail, ScreenDriver.destination(main))
        assertEquals(4L, ScreenDriver.argId(main))
    }

    @Test
    fun durationBandsAndFiltersTogetherAndTheCloseIcon() {
        // Duration spinner positions 1 to 4 map to these bands in order, and position 0 means any
        // duration. So band p is bands[p - 1].
        val bands = listOf(listOf("First laps", "Burn and swim"), listOf("Feel the water", "Steady distance"),
            listOf("All-round technique"), listOf("Sprint finish"))
        for (p in 1..4) {
            pick(R.id.trainings_filters_spinner_duration, p)
            assertEquals(bands[p - 1], names())
        }
        pick(R.id.trainings_filters_spinner_duration, 1)
        pick(R.id.trainings_filters_spinner_level, 2) // Intermediate
        // The shortest band and Intermediate leave only Burn and swim, which is in both, so
        // filters combine as an and.
        assertEquals(listOf("Burn and swim"), names())
        pick(R.id.trainings_filters_spinner_duration, 0) // any duration: the level alone
        assertEquals(listOf("Burn and swim", "Steady distance"), names())
        // The close icon hides the panel and its shade and brings both bars back.
        view.findViewById<View>(R.id.trainings_icon_hide_filters).performClick()
        assertTrue(bars())
        assertFalse(view.findViewById<View>(R.id.trainings_shade_layout).isShown)
    }

    @Test
    fun aTrainingWithoutATimeIsLeftOutByABoundedDuration() {
        // Takes the TrainingsViewModel scoped to the shown fragment, the one the grid reads, in
        // order to inject a training.
        val model = ViewModelProvider(ScreenDriver.shown(main)!!).get(TrainingsViewModel::class.java)
        // updateList receives a new ArrayList holding the current trainings plus id 99, which has
        // no time.
        model.updateList(ArrayList(model.getList() + Training(id = 99, name = "Untimed")))
        AppStart.settle(200)
        pick(id("spinner_duration"), 1) // < 45m
        // The untimed training must not fall into the bounded band, so the result is the same as
        // without it.
        assertEquals(listOf("First laps", "Burn and swim"), names())
    }
}
