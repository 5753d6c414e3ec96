/*
 * Follows a related tool from a training's detail into that tool's own detail. It checks the
 * tool's related trainings, its text, its per-target counts, its image and its shop link. A second
 * test binds ToolsDetailTargetAdapter directly, checking that the word after a count is singular
 * only when the count is 1.
 */
package com.obrizo.swimin.app.tools.detail

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.app.ScreenDriver.text
import com.obrizo.swimin.storage.model.domain.Target
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsDetailFragmentTest {
    @Before
    fun start() { AppStart.providers(); AppStart.loggedIn() }

    @Test
    fun trainingsRelatedToolOpensToolDetail() {
        // The launch intent carries tipo training and id_elemento 2, given as a string, so the app
        // opens that training's detail directly.
        val main = ScreenDriver.main { putExtra("tipo", "training"); putExtra("id_elemento", "2") }
        val tools = ScreenDriver.rows(main.findViewById(R.id.trainings_detail_relatedTools), 2)
        // The second related tool, Fins, is the one opened.
        assertEquals("Fins", text(tools[1], R.id.tools_cardview_button_text))
        ScreenDriver.tap(tools[1], R.id.tools_cardview_button_layout)

        val trainings = ScreenDriver.rows(main.findViewById(R.id.tools_detail_relatedTrainings), 3)
        assertEquals(listOf("Burn and swim", "All-round technique", "Sprint finish"), trainings.map { text(it, R.id.trainings_cardview_titolo) })
        val screen = main.window.decorView
        // Only the first line of the joined abstract and full text is compared, so later lines of
        // the full text do not affect the result.
        assertEquals("Fins / Short fins add speed and help ankle flexibility.", text(screen, R.id.tools_detail_abstract, R.id.tools_detail_fulltext).lines()[0])
        assertEquals(listOf("Burn / 1 / training", "Improve / 1 / training", "Speed / 1 / training"),
            ScreenDriver.rows(main.findViewById(R.id.tools_detail_listTargets), 3).map { text(it, R.id.targets_listview_name, R.id.targets_listview_count, R.id.targets_listview_allenamento) })
        // The image arrives in the background; once the view holds a BitmapDrawable, it has been
        // set.
        AppStart.waitFor { main.findViewById<ImageView>(R.id.tools_detail_image).drawable is BitmapDrawable }

        ScreenDriver.tap(screen, R.id.button_buyNow)
        val opened = shadowOf(main).nextStartedActivity
        // The buy button starts a VIEW intent for the tool's shop page.
        assertEquals(Intent.ACTION_VIEW + " https://www.poolgear.example/shop/fins", opened.action + " " + opened.dataString)
    }

    @Test
    fun targetCountsReadSingularOnlyForOne() {
        // Default targets are used because only the counts matter. 1, 2 and 0 cover singular,
        // plural and zero.
        val adapter = ToolsDetailTargetAdapter(arrayListOf(Pair(Target(), 1), Pair(Target(), 2), Pair(Target(), 0)))
        // Zero reads plural like 2; only exactly 1 takes the singular training.
        assertEquals(listOf("1 / training", "2 / trainings", "0 / trainings"), (0..2).map { i ->
            val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
            adapter.bindViewHolder(holder, i)
            text(holder.itemView, R.id.targets_listview_count, R.id.targets_listview_allenamento)
        })
    }
}
