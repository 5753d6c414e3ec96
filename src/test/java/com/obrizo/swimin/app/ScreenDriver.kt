package com.obrizo.swimin.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user does: its bottom bar, its toolbar menu, the screen in front. */
object ScreenDriver {
    fun main(extras: Intent.() -> Unit = {}): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply(extras)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    fun nav(main: MainActivity) = main.findNavController(R.id.nav_host_fragment)

    fun shown(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    fun bottom(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = id
        AppStart.settle(100)
    }

    fun menu(main: MainActivity, id: Int) {
        AppStart.settle(100)
        val menu = main.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(id)!!.isVisible)
        menu.performIdentifierAction(id, 0)
        AppStart.settle(100)
    }

    /** An account screen opened from the toolbar menu, showing the back caret. */
    fun account(id: Int): MainActivity {
        val main = main()
        menu(main, id)
        val icon = main.findViewById<Toolbar>(R.id.toolbar).navigationIcon!!
        val caret = main.getDrawable(R.drawable.ic_caret_left)!!
        assertTrue(icon.intrinsicWidth == caret.intrinsicWidth && icon.intrinsicHeight == caret.intrinsicHeight)
        return main
    }

    /** The laid-out rows of a list in adapter order, once it has [count] of them. */
    fun rows(rv: RecyclerView, count: Int): List<View> {
        AppStart.waitFor {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
            rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
            rv.adapter?.itemCount == count && rv.childCount == count
        }
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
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
        val email = "u" + System.nanoTime() + "@example.com"
        assertTrue(ApiRequestHelper(RuntimeEnvironment.getApplication()).register("Ugo", "Verdi", email, "nuotare9", "IT", true, false).first)
        AppStart.loggedIn(email, "nuotare9")
        return email
    }
}
