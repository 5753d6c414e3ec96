/*
 * Robolectric tests of MainActivity's drawer, bottom bar and toolbar navigation, logout, data
 * refresh and notification deep links. Each test starts as a user logged in through the app's own
 * request and passes through SplashActivity first. Small helpers read the current navigation
 * destination and the fragment on screen, and choose drawer items as a user would.
 */
package com.obrizo.swimin.app

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.login.SplashActivity
import com.obrizo.swimin.helpers.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun start() = AppStart.providers()

    /** A logged-in user starts the app: the splash hands on to MainActivity. */
    private fun mainScreen(extras: Intent.() -> Unit = {}) = startedBySplash(extras).setup().get()

    /**
     * Returns an unstarted controller, so the caller decides how far to run MainActivity's
     * lifecycle.
     */
    private fun startedBySplash(extras: Intent.() -> Unit): ActivityController<MainActivity> {
        // Stores a real login first, so the splash finds a signed-in user and hands on.
        AppStart.loggedIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent().apply(extras)).setup().get()
        // The intent the splash started, with any extras it passed on, is the one MainActivity is
        // built with.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
    }

    private fun MainActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination!!.id
    /**
     * The fragment on screen is the nav host's primary navigation fragment, so a reload shows as a
     * new instance.
     */
    private fun MainActivity.fragment(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!
    private fun MainActivity.drawer(id: Int) {
        // Runs the drawer item's action as if it were tapped; the settle lets the navigation
        // finish.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        AppStart.settle(200)
    }

    @Test
    fun drawerBottomBarAndOverflowOpenTheirScreens() {
        val main = mainScreen()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // The version item's title is the title_version string followed by a space and 1.1.
        assertEquals(main.getString(R.string.title_version) + " 1.1", menu.findItem(R.id.nav_version).title.toString())
        for (id in listOf(R.id.nav_news, R.id.nav_trainings, R.id.nav_social, R.id.nav_exercises, R.id.nav_account, R.id.nav_home)) {
            main.drawer(id)
            assertEquals(id, main.destination())
        }
        // These drawer items do not navigate. Each starts an ACTION_VIEW intent whose data is the
        // URL in its string resource.
        val pages = mapOf(R.id.nav_tools to R.string.nav_url_tools, R.id.nav_how to R.string.nav_url_how,
            R.id.nav_coach to R.string.nav_url_coach, R.id.nav_glossary to R.string.nav_url_glossary, R.id.nav_privacy to R.string.nav_url_privacy)
        for ((id, url) in pages) {
            main.drawer(id)
            val page = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals(main.getString(url), page.dataString)
        }
        val bottom = main.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        for (id in listOf(R.id.nav_social, R.id.nav_news, R.id.nav_home)) {
            bottom.findViewById<View>(id).performClick()
            AppStart.settle(200)
            assertEquals(id, main.destination())
        }
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // Each overflow item must open its own destination, and on none of them may the toolbar
        // show a visible nav_account item.
        for (id in listOf(R.id.nav_account, R.id.nav_targets, R.id.nav_swimlist, R.id.nav_password, R.id.nav_notifications)) {
            // Runs the previous step's pending main-looper work before the next item is chosen.
            AppStart.settle(200)
            toolbar.menu.performIdentifierAction(id, 0)
            AppStart.settle(200)
            assertEquals(id, main.destination())
            var accountShown = false
            for (i in 0 until toolbar.menu.size()) accountShown = accountShown || (toolbar.menu.getItem(i).itemId == R.id.nav_account && toolbar.menu.getItem(i).isVisible)
            assertFalse(accountShown)
        }
    }

    @Test
    fun logoutAsksThenClearsTheUserAndReturnsToSplash() {
        val main = mainScreen()
        main.drawer(R.id.nav_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppStart.settle(100)
        // Cancelling keeps the stored user, whose id from the test login is 1.
        assertEquals(1L, PreferenceHelper(main).getId())
        main.drawer(R.id.nav_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.logout_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming clears the user, so getId gives -1, starts the splash again and finishes
        // MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.settle(100)
        assertEquals(-1L, PreferenceHelper(main).getId())
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun updateDataLogsInAgainAndReloadsTheScreen() {
        val main = mainScreen()
        main.drawer(R.id.nav_news)
        val before = main.fragment()
        // A stored password the server rejects makes the update fail. The test expects the error
        // toast and the same fragment instance.
        PreferenceHelper(main).putStringPref("password", "changed-elsewhere")
        main.drawer(R.id.nav_update)
        AppStart.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.update_error), ShadowToast.getTextOfLatestToast())
        assertEquals(before, main.fragment())

        // With the right password the update succeeds. The news screen is rebuilt as a new
        // fragment, and the stored name is rewritten from the server's answer, so "Stale" gives
        // way to "Mario Rossi".
        PreferenceHelper(main).putStringPref("password", "nuotare1")
        PreferenceHelper(main).putStringPref("firstName", "Stale")
        main.drawer(R.id.nav_update)
        // Two toasts in all: the error one above and this success one.
        AppStart.waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals(main.getString(R.string.update_successful), ShadowToast.getTextOfLatestToast())
        AppStart.settle(200)
        assertEquals(R.id.nav_news, main.destination())
        assertNotSame(before, main.fragment())
        assertEquals("Mario Rossi", PreferenceHelper(main).getFullName())
    }

    @Test
    fun notificationExtrasOpenTheNewsOrTrainingDetail() {
        // The notification extras go to the splash, which passes them on in the intent it starts
        // for MainActivity.
        val start = startedBySplash { putExtra("tipo", "news"); putExtra("id_elemento", "2") }
        val news = start.get()
        // onCreate returns while the news list is on its way; the window takes touches once it comes
        AppStart.whileRequestHeld({ start.create() }, { assertFalse(AppStart.touchable(news)) })
        // The remaining lifecycle steps run once the held request is released.
        start.start().postCreate(null).resume().visible()
        AppStart.waitFor { news.destination() == R.id.nav_news_detail }
        // The window takes touches again once the detail screen is reached.
        assertTrue(AppStart.touchable(news))
        AppStart.settle(200)
        assertEquals("Open-water season", news.findViewById<TextView>(R.id.news_detail_titolo).text.toString())

        // For a training, the detail destination is already set by the end of setup, while its
        // title arrives later and is waited for.
        val training = mainScreen { putExtra("tipo", "training"); putExtra("id_elemento", "3") }
        assertEquals(R.id.nav_trainings_detail, training.destination())
        AppStart.waitFor { training.findViewById<TextView>(R.id.trainings_detail_title).text.toString() == "Feel the water" }
    }
}
