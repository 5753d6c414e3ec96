package com.obrizo.swimin.app.exercises

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.app.ScreenDriver.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExercisesFragmentTest {
    @Before
    fun start() { AppStart.providers(); AppStart.loggedIn() }

    private fun sp(main: MainActivity, id: Int) =
        main.findViewById<TextView>(id).textSize / main.resources.displayMetrics.scaledDensity

    @Test
    fun exercisesAlternateAndOpenDetailWhoseTextSizeMenuStaysInBounds() {
        val main = ScreenDriver.main()
        ScreenDriver.bottom(main, R.id.nav_exercises)
        val list = main.findViewById<RecyclerView>(R.id.list_exercises)
        val cards = ScreenDriver.rows(list, 4)
        assertEquals(listOf(0, 1, 0, 1), (0..3).map { list.findViewHolderForAdapterPosition(it)!!.itemViewType })
        assertEquals("Sculling", text(cards[2], R.id.exercises_cardview_titolo))

        ScreenDriver.tap(cards[2], R.id.exercises_cardview_button_scopri)
        val related = main.findViewById<RecyclerView>(R.id.exercises_detail_relatedTrainings)
        assertEquals(listOf("Feel the water", "All-round technique", "Sprint finish"),
            ScreenDriver.rows(related, 3).map { text(it, R.id.trainings_cardview_titolo) })
        assertEquals("Sculling", text(main.window.decorView, R.id.exercises_detail_title))
        assertEquals("Small figure-eight hand movements.", text(main.window.decorView, R.id.exercises_detail_abstract))
        assertTrue(text(main.window.decorView, R.id.exercises_detail_fulltext).startsWith("Move the hands in a small figure eight"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.exercises_detail_relatedTitle).visibility)

        repeat(5) { ScreenDriver.menu(main, R.id.nav_increaseTextSize) }
        assertEquals(22f, sp(main, R.id.exercises_detail_abstract), 0.01f)
        assertEquals(22f, sp(main, R.id.exercises_detail_fulltext), 0.01f)
        repeat(8) { ScreenDriver.menu(main, R.id.nav_decreaseTextSize) }
        assertEquals(12f, sp(main, R.id.exercises_detail_abstract), 0.01f)
    }

    @Test
    fun exerciseWithoutTrainingsHidesTheRelatedRow() {
        val main = ScreenDriver.main()
        ScreenDriver.nav(main).navigate(R.id.nav_exercises_detail, bundleOf("id" to 99L))
        AppStart.waitFor { main.findViewById<View>(R.id.exercises_detail_relatedTitle).visibility == View.GONE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.exercises_detail_relatedTrainings).visibility)
    }
}
