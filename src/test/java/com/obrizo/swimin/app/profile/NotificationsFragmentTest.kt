/*
 * Robolectric tests of the notifications settings screen, opened from the toolbar menu. The two
 * boxes show the stored push preferences, and saving sends them to the server and stores them
 * locally. A failed save keeps the stored values, and leaving during a save keeps the app usable.
 * keys lists the preference names in the same order as boxes, so positions in the asserted lists
 * line up.
 */
package com.obrizo.swimin.app.profile

import android.widget.CheckBox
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
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class NotificationsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keys = listOf("push_news", "push_trainings")

    @Before
    fun start() = AppStart.providers()

    private fun boxes(main: MainActivity) =
        listOf(R.id.check_notifications_news, R.id.check_notifications_trainings).map { main.findViewById<CheckBox>(it) }

    @Test
    fun boxesShowStoredSettingsAndSaveSendsThem() {
        // A fresh account is used because this test changes the account's settings on the server.
        val email = ScreenDriver.freshUser()
        PreferenceHelper(app).putBoolPref("push_trainings", false)
        val main = ScreenDriver.account(R.id.nav_notifications)
        // News shows checked and trainings unchecked, matching the false stored just above.
        assertEquals(listOf(true, false), boxes(main).map { it.isChecked })
        // Each click flips its box, so the expected state becomes false, true.
        boxes(main).forEach { it.performClick() }
        ScreenDriver.tap(main.window.decorView, R.id.button_notifications_save)
        ScreenDriver.toastIs(R.string.update_successful)
        // The saved values are read back by logging in again and taking the keys from the response
        // JSON.
        val server = JSONObject(ApiRequestHelper(app).login(email, "nuotare9", true).second)
        assertEquals(listOf(false, true), keys.map { server.getBoolean(it) })
        assertEquals(listOf(false, true), keys.map { PreferenceHelper(app).getBoolPref(it) })
    }

    @Test
    fun unreachableServerRestoresTheStoredSettings() {
        AppStart.loggedIn()
        val main = ScreenDriver.account(R.id.nav_notifications)
        boxes(main)[0].performClick()
        val network = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {   // the network is down
            // All URIs are routed through a proxy on the local host, and connectFailed ignores the
            // failure.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            ScreenDriver.tap(main.window.decorView, R.id.button_notifications_save)
            ScreenDriver.toastIs(R.string.update_error)
        } finally {
            // The default selector is restored in finally, so later code gets the network back
            // even if the toast wait fails.
            ProxySelector.setDefault(network)
        }
        // Both keys still read true after the failed save, so the clicked box's change was not
        // stored.
        assertEquals(listOf(true, true), keys.map { PreferenceHelper(app).getBoolPref(it) })
    }

    @Test
    fun leavingBeforeTheAnswerKeepsTheAppUsable() {
        ScreenDriver.freshUser()
        // tapAndLeave presses save, goes back before the answer arrives, then checks the window
        // takes touches and the screen changed.
        ScreenDriver.tapAndLeave(ScreenDriver.account(R.id.nav_notifications), R.id.button_notifications_save)
    }
}
