package com.obrizo.swimin.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user does: its bottom bar, its toolbar menu, the screen in front. */
object ScreenDriver {
    /**
     * Starts MainActivity through create, start and resume; [extras] edits the launching intent
     * before the activity reads it.
     */
    fun main(extras: Intent.() -> Unit = {}): MainActivity {
        // A new app process starts with FileProvider's static path cache empty; in this one JVM it
        // still holds an earlier test's files directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply(extras)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    fun nav(main: MainActivity) = main.findNavController(R.id.nav_host_fragment)

    /**
     * The nav host's child manager marks the destination fragment on top as primary, so this is
     * the screen in front.
     */
    fun shown(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    fun view(main: MainActivity): View = shown(main)!!.requireView()

    fun destination(main: MainActivity) = nav(main).currentDestination!!.id

    /**
     * Throws if the entry has no arguments; if the bundle has no "id", getLong returns 0.
     */
    fun argId(main: MainActivity) = nav(main).currentBackStackEntry!!.arguments!!.getLong("id")

    fun bottom(main: MainActivity, id: Int) {
        // Setting the selected item runs the bar's listener as a tap would; the settle lets the
        // new screen come to the front before callers read it.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = id
        AppStart.settle(100)
    }

    fun menu(main: MainActivity, id: Int) {
        // The toolbar menu depends on the screen in front, so settle before looking it up.
        AppStart.settle(100)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        // A user can tap only a visible item, so a hidden one fails here instead of being
        // triggered anyway.
        assertTrue(menu.findItem(id)!!.isVisible)
        menu.performIdentifierAction(id, 0)
        AppStart.settle(100)
    }

    /** An account screen opened from the toolbar menu, showing the back caret. */
    fun account(id: Int): MainActivity {
        val main = main()
        menu(main, id)
        // Drawables have no equality, so matching intrinsic width and height is the check that the
        // caret is shown.
        val icon = main.findViewById<Toolbar>(R.id.toolbar).navigationIcon!!
        val caret = main.getDrawable(R.drawable.ic_caret_left)!!
        assertTrue(icon.intrinsicWidth == caret.intrinsicWidth && icon.intrinsicHeight == caret.intrinsicHeight)
        return main
    }

    /** The laid-out rows of a list in adapter order, once it has [count] of them. */
    fun rows(rv: RecyclerView, count: Int): List<View> {
        AppStart.waitFor {
            // With no real window the list is never laid out, so measure and lay it out on each
            // poll. Rows taller than 5000px in total would never all be children, and the wait
            // would not succeed.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
            rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
            // The adapter can report the full count before layout has added the rows, so both
            // counts must match.
            rv.adapter?.itemCount == count && rv.childCount == count
        }
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Row [i] of [list], laid out at full height as the scrolling screen shows it. */
    fun row(list: RecyclerView, i: Int): View {
        // An unbounded height lays out every row, so a view holder exists for any index [i].
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun column(list: RecyclerView, id: Int): List<String> {
        val out = ArrayList<String>()
        // Lays the list out again for each row; the result follows adapter order.
        for (i in 0 until list.adapter!!.itemCount) out.add(row(list, i).findViewById<TextView>(id).text.toString())
        return out
    }

    /** The trainings grid, loaded, from the dashboard's browse button. */
    fun trainings(main: MainActivity): RecyclerView {
        view(main).findViewById<View>(R.id.button_sfoglia).performClick()
        AppStart.settle(200)
        val grid = view(main).findViewById<RecyclerView>(R.id.list_trainings)
        // Waits for all six trainings, not just an adapter, so callers see the loaded grid.
        AppStart.waitFor { grid.adapter?.itemCount == 6 }
        return grid
    }

    /** Taps [id], then goes back at once, before its request returns: the window takes touches again, nothing crashes. */
    fun tapAndLeave(main: MainActivity, id: Int) = AppStart.noCrash {
        // Records the screen first, so the last check proves that going back left it even with a
        // request in flight.
        val screen = destination(main)
        // The click starts the request while its reply is held back, and back is pressed before
        // the reply arrives.
        AppStart.whileRequestHeld({ assertTrue(main.findViewById<View>(id).performClick()) }, { main.onBackPressed() })
        AppStart.waitFor { AppStart.touchable(main) }
        AppStart.settle(300)
        assertNotEquals(screen, destination(main))
    }

    fun toastOf(button: View): String {
        // Clears earlier toasts, so a toast from a previous step cannot satisfy the wait.
        ShadowToast.reset()
        button.performClick()
        // The toast can come after an asynchronous reply, so wait for it to appear.
        AppStart.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Taps [id] inside [v] and lets what it starts settle. */
    fun tap(v: View, id: Int) {
        assertTrue(v.findViewById<View>(id).performClick())
        AppStart.settle(200)
    }

    fun text(v: View, vararg ids: Int) = ids.joinToString(" / ") { v.findViewById<TextView>(it).text }

    fun toastIs(id: Int) = AppStart.waitFor { ShadowToast.getTextOfLatestToast() == RuntimeEnvironment.getApplication().getString(id) }

    /** Registers a new account at the stub and signs it in, for tests that change the account. */
    fun freshUser(): String {
        // A nanoTime address is new on each call, so registering does not hit an address that is
        // already taken.
        val email = "u" + System.nanoTime() + "@example.com"
        // The first value of register's result must be true, or the account was not created.
        assertTrue(ApiRequestHelper(RuntimeEnvironment.getApplication()).register("Ugo", "Verdi", email, "nuotare9", "IT", true, false).first)
        AppStart.loggedIn(email, "nuotare9")
        return email
    }
}
