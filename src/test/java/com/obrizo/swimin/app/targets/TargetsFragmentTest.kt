/*
 * Tests the level and target chooser, with three level rows and six target rows; a chosen row is
 * painted darkBlue. Choices are read back through the row background colours, saved, and compared
 * with the server's reply to a fresh login and with the stored user. A refused save must keep the
 * server level. Leaving mid-save must not fail, and taps on a detached holder must change nothing.
 */
package com.obrizo.swimin.app.targets

import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TargetsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = AppStart.providers()

    private fun levels(main: MainActivity) = ScreenDriver.rows(main.findViewById(R.id.list_levels), 3)
    private fun targets(main: MainActivity) = ScreenDriver.rows(main.findViewById(R.id.list_targets), 6)
    /**
     * Each tap is followed by settle(100) so the redraw has happened before chosen reads the
     * colours.
     */
    private fun tap(row: View) { row.performClick(); AppStart.settle(100) }

    /** Positions of the level and target rows drawn as chosen (dark blue). */
    private fun chosen(main: MainActivity) = listOf(levels(main) to R.id.levels_cardview_button, targets(main) to R.id.targets_cardview_background)
        .map { (rows, id) -> rows.indices.filter { (rows[it].findViewById<View>(id).background as ColorDrawable).color == app.getColor(R.color.darkBlue) } }

    @Test
    fun chosenLevelAndTargetsAreSavedAndStored() {
        val email = ScreenDriver.freshUser()
        val main = ScreenDriver.account(R.id.nav_targets)
        tap(levels(main)[2])
        tap(targets(main)[4])
        tap(targets(main)[1])
        // chosen filters indices in ascending order, so tapping targets 4 then 1 reads back as [1,
        // 4].
        assertEquals(listOf(listOf(2), listOf(1, 4)), chosen(main))

        ScreenDriver.tap(main.window.decorView, R.id.button_targets_levels_save)
        ScreenDriver.toastIs(R.string.update_successful)
        val server = JSONObject(ApiRequestHelper(app).login(email, "nuotare9", true).second)
        // In these asserts the saved ids are the row positions plus one: level row 2 is id 3, and
        // target rows 1 and 4 are ids 2 and 5. Only the first two targets are read, and they are
        // compared as a set, so their order does not matter.
        assertEquals(3L to setOf(2L, 5L), server.getLong("level") to (0..1).map { server.getJSONArray("targets").getLong(it) }.toSet())
        // targets!! fails the test if the stored user has no target list.
        assertEquals(3L to setOf(2L, 5L), PreferenceHelper(app).getUser().let { it.level to it.targets!!.toSet() })
    }

    @Test
    fun inactiveUserSeesStoredChoiceAndNotActiveOnSave() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        val main = ScreenDriver.account(R.id.nav_targets)
        // This account starts with level row 0 and target row 3 chosen.
        assertEquals(listOf(listOf(0), listOf(3)), chosen(main))
        tap(levels(main)[1])

        ScreenDriver.tap(main.window.decorView, R.id.button_targets_levels_save)
        ScreenDriver.toastIs(R.string.user_not_active)
        // The refused save must leave the server level at 1, the id of level row 0, not the id of
        // the tapped row 1.
        assertEquals(1L, JSONObject(ApiRequestHelper(app).login("anna.neri@example.com", "nuotare2", true).second).getLong("level"))
    }

    @Test
    fun leavingBeforeTheAnswerKeepsTheAppUsable() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        val main = ScreenDriver.account(R.id.nav_targets)
        // levels(main) is called only to reach the three level rows before save is tapped; its
        // result is unused.
        levels(main)
        ScreenDriver.tapAndLeave(main, R.id.button_targets_levels_save)
    }

    @Test
    fun aTapOnARowBeingRemovedIsIgnored() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2")
        val main = ScreenDriver.account(R.id.nav_targets)
        assertEquals(listOf(listOf(0), listOf(3)), chosen(main))
        for (id in listOf(R.id.list_levels, R.id.list_targets)) {
            val list = main.findViewById<RecyclerView>(id)
            // a holder out of the list, as a row is while it is being removed: its position is NO_POSITION
            tap(list.adapter!!.onCreateViewHolder(list, 0).itemView)
        }
        // Both selections must be exactly as they were before the stray taps.
        assertEquals(listOf(listOf(0), listOf(3)), chosen(main))
    }
}
