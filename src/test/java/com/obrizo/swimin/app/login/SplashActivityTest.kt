/*
 * Robolectric tests of the launcher entry. With no stored user the splash offers Login and
 * Register, and each opens its own screen. With a stored id it forwards straight to MainActivity
 * and passes the incoming extras along. launch builds whatever activity the package's launch
 * intent names, so the tests also confirm that SplashActivity is the launcher.
 */
package com.obrizo.swimin.app.login

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun start() = AppStart.providers()

    private fun launch(extras: Intent.() -> Unit = {}): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The extras are applied to the launch intent before it is used, and its component then
        // decides which class is built.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun launcherShowsLoginAndRegisterThatOpenTheirScreens() {
        val splash = launch()
        assertTrue(splash is SplashActivity)
        splash.findViewById<Button>(R.id.button_register).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        splash.findViewById<Button>(R.id.button_login).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // Once a button has been used, the splash is finishing.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storedUserGoesStraightToMainWithNotificationExtras() {
        // Only the id preference is set, and that alone makes the splash treat a user as stored.
        PreferenceHelper(RuntimeEnvironment.getApplication()).putLongPref("id", 7L)
        // The "tipo" and "id_elemento" extras must reach MainActivity's intent unchanged, both as
        // strings.
        val splash = launch { putExtra("tipo", "training"); putExtra("id_elemento", "3") }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("training", next.getStringExtra("tipo"))
        assertEquals("3", next.getStringExtra("id_elemento"))
        assertTrue(splash.isFinishing)

        // MainActivity is built on its own to check that the dashboard list sits inside the drawer
        // layout.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertNotNull(drawer.findViewById(R.id.list_swimList))
        // The dashboard's requests end here, not in the next test.
        AppStart.waitFor { listOf(R.id.list_swimList, R.id.list_news).all { main.findViewById<RecyclerView>(it).adapter != null } }
    }
}
