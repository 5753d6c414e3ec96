/*
 * Robolectric test of the news tab for a signed-in user. The list lays out four cards, and tapping
 * one opens a detail with its category, date, title, an HTML abstract in a WebView and an image.
 * Plus and minus buttons change the WebView's text zoom within bounds, and the detail's back
 * button returns to the news list.
 */
package com.obrizo.swimin.app.news

import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.app.ScreenDriver.tap
import com.obrizo.swimin.app.ScreenDriver.text
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {
    @Before
    fun start() { AppStart.providers(); AppStart.loggedIn() }

    @Test
    fun newsListOpensDetailWithZoomWithinBoundsAndBack() {
        val main = ScreenDriver.main()
        ScreenDriver.bottom(main, R.id.nav_news)
        val rows = ScreenDriver.rows(main.findViewById(R.id.list_news), 4)
        // The card shows title, category and date; the detail below shows the same fields in a
        // different order.
        assertEquals("Open-water season / Events / Sat, 20 Mar", text(rows[1], R.id.cardview_news_titolo, R.id.cardview_news_categoria, R.id.cardview_news_data))

        tap(rows[1], R.id.cardview_news_mainLayout)
        val detail = ScreenDriver.shown(main)!!.requireView()
        assertEquals("Events / Sat, 20 Mar / Open-water season", text(detail, R.id.news_detail_categoria, R.id.news_detail_data, R.id.news_detail_titolo))
        val web = detail.findViewById<WebView>(R.id.news_detail_abstract)
        // The abstract is loaded as HTML data with a base URL, and the shadow records the raw
        // markup passed in.
        assertEquals("<p>The <b>open-water</b> season starts soon: check the calendar.</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
        // The image loads asynchronously, so the test waits until it becomes a bitmap drawable.
        AppStart.waitFor { detail.findViewById<ImageView>(R.id.news_detail_image).drawable is BitmapDrawable }

        // After twelve plus taps the zoom reads 150, and after twenty-five minus taps it reads 50,
        // the limits it must stay within.
        repeat(12) { tap(detail, R.id.news_detail_textPlus) }
        assertEquals(150, web.settings.textZoom)
        repeat(25) { tap(detail, R.id.news_detail_textMinus) }
        assertEquals(50, web.settings.textZoom)

        tap(detail, R.id.news_detail_backbutton)
        assertEquals(R.id.nav_news, ScreenDriver.nav(main).currentDestination!!.id)
    }
}
