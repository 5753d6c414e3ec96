/*
 * Robolectric tests of the exercises tab for a signed-in user. The list's cards alternate between
 * two view types, and a card's discover button opens a detail with related trainings, text, a GIF
 * and a toolbar text-size menu. A detail reached directly by id, with no trainings, hides its
 * related section. Each step waits or settles before it reads views, because the content loads
 * asynchronously.
 */
package com.obrizo.swimin.app.exercises

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.app.ScreenDriver.text
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExercisesFragmentTest {
    @Before
    fun start() { AppStart.providers(); AppStart.loggedIn() }

    @Test
    fun exercisesAlternateAndOpenDetailWhoseTextSizeMenuStaysInBounds() {
        val main = ScreenDriver.main()
        ScreenDriver.bottom(main, R.id.nav_exercises)
        val list = main.findViewById<RecyclerView>(R.id.list_exercises)
        val cards = ScreenDriver.rows(list, 4)
        // Item view types run 0, 1, 0, 1 down the four cards, so even and odd positions use
        // different layouts.
        assertEquals(listOf(0, 1, 0, 1), (0..3).map { list.findViewHolderForAdapterPosition(it)!!.itemViewType })

        // The third card, at position 2, opens its detail, whose related list must lay out exactly
        // 3 rows.
        ScreenDriver.tap(cards[2], R.id.exercises_cardview_button_scopri)
        assertEquals(listOf("Feel the water", "All-round technique", "Sprint finish"),
            ScreenDriver.rows(main.findViewById(R.id.exercises_detail_relatedTrainings), 3).map { text(it, R.id.trainings_cardview_titolo) })
        val screen = main.window.decorView
        assertEquals("Sculling / Small figure-eight hand movements.", text(screen, R.id.exercises_detail_title, R.id.exercises_detail_abstract))
        // The expected prefix is exactly 38 characters long, so only the start of the full text is
        // compared.
        assertEquals("Move the hands in a small figure eight", text(screen, R.id.exercises_detail_fulltext).substring(0, 38))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.exercises_detail_relatedTitle).visibility)
        AppStart.waitFor { main.findViewById<ImageView>(R.id.exercises_detail_gif).drawable != null }

        // Pixel text sizes are divided by scaledDensity, so the values compare in sp: 22f means 22
        // sp.
        val sizes = { listOf(R.id.exercises_detail_abstract, R.id.exercises_detail_fulltext).map { main.findViewById<TextView>(it).textSize / main.resources.displayMetrics.scaledDensity } }
        // Five increases leave both texts at 22 sp and eight decreases at 12 sp, the bounds the
        // size menu must not pass.
        repeat(5) { ScreenDriver.menu(main, R.id.nav_increaseTextSize) }
        assertEquals(listOf(22f, 22f), sizes())
        repeat(8) { ScreenDriver.menu(main, R.id.nav_decreaseTextSize) }
        assertEquals(listOf(12f, 12f), sizes())
    }

    @Test
    fun exerciseWithoutTrainingsHidesTheRelatedRow() {
        val main = ScreenDriver.main()
        // Navigates straight to exercise 99 without the list; the test expects it to have no
        // related trainings.
        ScreenDriver.nav(main).navigate(R.id.nav_exercises_detail, bundleOf("id" to 99L))
        AppStart.waitFor { main.findViewById<View>(R.id.exercises_detail_relatedTitle).visibility == View.GONE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.exercises_detail_relatedTrainings).visibility)
    }
}
