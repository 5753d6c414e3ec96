/*
 * Covers the swim list screen reached from the side menu. It loads the user's two saved trainings
 * and six target chips, filters the list when a target is tapped, and opens a training's detail. A
 * second test rebinds a shown row to a training with no usable translations and no coach icon,
 * then checks that nothing from the earlier binding stays visible.
 */
package com.obrizo.swimin.app.swimlist

import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.storage.model.domain.Coach
import com.obrizo.swimin.storage.model.domain.Level
import com.obrizo.swimin.storage.model.domain.Name
import com.obrizo.swimin.storage.model.domain.Target
import com.obrizo.swimin.storage.model.domain.Training
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwimListFragmentTest {

    private lateinit var main: MainActivity

    /** Logged in, the swim list opened from the menu. */
    @Before
    fun start() {
        AppStart.providers()
        AppStart.loggedIn()
        main = ScreenDriver.main()
        // clickMenuItem fires the menu selection directly, without opening the drawer. settle(200)
        // follows so the fragment is in place before the tests look it up.
        shadowOf(main).clickMenuItem(R.id.nav_swimlist)
        AppStart.settle(200)
    }

    @Test
    fun swimListFromTheMenuFiltersByTargetAndOpensATraining() {
        assertEquals(R.id.nav_swimlist, ScreenDriver.destination(main))
        val view = ScreenDriver.view(main)
        val list = view.findViewById<RecyclerView>(R.id.list_swimList)
        val targets = view.findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
        // Both lists fill asynchronously, so the test waits for 2 swim list rows and 6 target
        // chips before reading either.
        AppStart.waitFor { list.adapter?.itemCount == 2 && targets.adapter?.itemCount == 6 }
        assertEquals(listOf("Burn and swim", "Steady distance"), ScreenDriver.column(list, R.id.listview_swimlist_titolo))
        // Only Steady distance of the two saved trainings has this target, so the list shrinks to
        // that one row.
        ScreenDriver.row(targets, 0).performClick() // Endurance
        AppStart.settle(200)
        assertEquals(listOf("Steady distance"), ScreenDriver.column(list, R.id.listview_swimlist_titolo))
        ScreenDriver.row(list, 0).performClick()
        assertEquals(R.id.nav_trainings_detail, ScreenDriver.destination(main))
        // argId reads the id handed to the detail destination. 4 belongs to Steady distance, the
        // only row left.
        assertEquals(4L, ScreenDriver.argId(main))
    }

    @Test
    fun aRowBoundAgainShowsNothingOfTheTrainingBefore() {
        val list = ScreenDriver.view(main).findViewById<RecyclerView>(R.id.list_swimList)
        AppStart.waitFor { list.adapter?.itemCount == 2 }
        // row is position 0's item view, which the rebind below writes into.
        val row = ScreenDriver.row(list, 0)
        // the row now shows a training whose coach has no icon and whose names are in another language only
        val elsewhere = listOf(Name("xx", "Elsewhere"))
        (list.findViewHolderForAdapterPosition(0) as SwimListAdapter.ViewHolder)
            .bindItems(Training(id = 99, name = "Untimed", level = Level(names = elsewhere), target = Target(names = elsewhere), coach = Coach(name = "Nobody")))
        // Neither name list has an entry in the shown language, so level and target must come out
        // empty rather than keep the earlier training's words.
        assertEquals(listOf("", ""), listOf(R.id.listview_swimlist_livello, R.id.listview_swimlist_obiettivo).map { row.findViewById<TextView>(it).text.toString() })
        // A coach without an icon must clear the image, not leave the previous coach's picture.
        assertNull(row.findViewById<ImageView>(R.id.listview_swimlist_coachIcon).drawable)
    }
}
