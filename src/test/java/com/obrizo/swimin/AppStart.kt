package com.obrizo.swimin

import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.obrizo.swimin.helpers.PreferenceHelper
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What Android does before the app runs (its manifest's init providers), and waiting for the
 * app's background work, which runs on real threads and posts back to the main looper.
 */
object AppStart {
    fun providers() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.obrizo.swimin.firebaseinitprovider")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.obrizo.swimin.FacebookInitProvider")
    }

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** Lets the main looper and the background work settle for [ms]. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs in through the app's own request, storing the user as LoginActivity does. */
    fun loggedIn(email: String = "mario.rossi@example.com", password: String = "nuotare1") {
        val context = RuntimeEnvironment.getApplication()
        val data = com.obrizo.swimin.helpers.ApiRequestHelper(context).login(email, password, true)
        if (!data.first) fail("login failed: " + data.second)
        PreferenceHelper(context).putAll(JSONObject(data.second), password)
    }
}
