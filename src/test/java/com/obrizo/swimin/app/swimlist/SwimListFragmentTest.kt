package com.obrizo.swimin.app.swimlist

import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.dashboard.Screens
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwimListFragmentTest {

    @Before
    fun start() = AppStart.providers()

    @Test
    fun swimListFromTheMenuFiltersByTargetAndOpensATraining() {
        AppStart.loggedIn()
        val main = Screens.main()
        shadowOf(main).clickMenuItem(R.id.nav_swimlist)
        AppStart.settle(200)
        assertEquals(R.id.nav_swimlist, Screens.destination(main))
        val view = Screens.view(main)
        val list = view.findViewById<RecyclerView>(R.id.list_swimList)
        val targets = view.findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
        AppStart.waitFor { list.adapter?.itemCount == 2 && targets.adapter?.itemCount == 6 }
        assertEquals(listOf("Burn and swim", "Steady distance"), Screens.column(list, R.id.listview_swimlist_titolo))
        Screens.row(targets, 0).performClick() // Endurance
        AppStart.settle(200)
        assertEquals(listOf("Steady distance"), Screens.column(list, R.id.listview_swimlist_titolo))
        Screens.row(list, 0).performClick()
        assertEquals(R.id.nav_trainings_detail, Screens.destination(main))
        assertEquals(4L, Screens.argId(main))
    }
}
