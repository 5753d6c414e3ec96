package com.obrizo.swimin.app.tools.detail

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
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
        val main = ScreenDriver.main { putExtra("tipo", "training"); putExtra("id_elemento", "2") }
        val tools = ScreenDriver.rows(main.findViewById<RecyclerView>(R.id.trainings_detail_relatedTools), 2)
        assertEquals("Fins", text(tools[1], R.id.tools_cardview_button_text))
        ScreenDriver.tap(tools[1], R.id.tools_cardview_button_layout)

        val trainings = ScreenDriver.rows(main.findViewById<RecyclerView>(R.id.tools_detail_relatedTrainings), 3)
        assertEquals(listOf("Burn and swim", "All-round technique", "Sprint finish"), trainings.map { text(it, R.id.trainings_cardview_titolo) })
        val screen = main.window.decorView
        assertEquals("Fins", text(screen, R.id.tools_detail_abstract))
        assertEquals("Short fins add speed and help ankle flexibility.", text(screen, R.id.tools_detail_fulltext).lines()[0])
        val targets = ScreenDriver.rows(main.findViewById<RecyclerView>(R.id.tools_detail_listTargets), 3)
        assertEquals(listOf("Burn 1 training", "Improve 1 training", "Speed 1 training"), targets.map { row ->
            listOf(R.id.targets_listview_name, R.id.targets_listview_count, R.id.targets_listview_allenamento).joinToString(" ") { text(row, it) }
        })
        AppStart.waitFor { main.findViewById<ImageView>(R.id.tools_detail_image).drawable is BitmapDrawable }

        main.findViewById<View>(R.id.button_buyNow).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.poolgear.example/shop/fins", opened.dataString)
    }

    @Test
    fun targetCountsReadSingularOnlyForOne() {
        val adapter = ToolsDetailTargetAdapter(arrayListOf(Pair(Target(name = "Speed"), 1), Pair(Target(name = "Burn"), 2), Pair(Target(name = "Feel"), 0)))
        val labels = (0..2).map { i ->
            val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
            adapter.bindViewHolder(holder, i)
            text(holder.itemView, R.id.targets_listview_count) + " " + text(holder.itemView, R.id.targets_listview_allenamento)
        }
        assertEquals(listOf("1 training", "2 trainings", "0 trainings"), labels)
    }
}
