/*
 * Opens the social wall from the bottom bar and checks its cards: their text, their two-column
 * layout, and that tapping a card starts a VIEW intent for that card's link.
 */
package com.obrizo.swimin.app.social

import android.content.Intent
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.app.ScreenDriver.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialFragmentTest {
    @Before
    fun start() { AppStart.providers(); AppStart.loggedIn() }

    @Test
    fun socialWallShowsTwoColumnsOfCardsThatOpenTheirLink() {
        val main = ScreenDriver.main()
        ScreenDriver.bottom(main, R.id.nav_social)
        val cards = ScreenDriver.rows(main.findViewById(R.id.list_social), 5)
        assertEquals("Kick sets are back / coach.sara / 2021-03-29", text(cards[1], R.id.cardview_social_testo, R.id.cardview_social_author, R.id.cardview_social_date))
        // Cards 0 and 1 share a top edge, and card 1 begins at or right of card 0's right edge, so
        // they sit side by side.
        assertEquals(cards[0].top, cards[1].top)
        // Card 2 starts no higher than the bottom of the shorter of the first two cards, so it
        // begins the next row.
        assertTrue(cards[1].left >= cards[0].right && cards[2].top >= minOf(cards[0].bottom, cards[1].bottom))

        ScreenDriver.tap(cards[1], R.id.cardview_social_main_layout)
        // nextStartedActivity takes the intent off the recorded queue, so a second read would not
        // see it again.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW + " https://www.portal.example/social/2", opened.action + " " + opened.dataString)
    }
}
