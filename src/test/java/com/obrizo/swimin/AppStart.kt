package com.obrizo.swimin

import android.app.Activity
import android.os.Looper
import android.view.WindowManager
import com.facebook.internal.FacebookInitProvider
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.firebase.provider.FirebaseInitProvider
import com.obrizo.swimin.helpers.PreferenceHelper
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList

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
            // idle only runs tasks already posted. Background threads post later, so the loop
            // idles again after each sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // done is checked before the deadline, so a result ready on the last pass still
            // counts.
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
        // Runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Does [send], then [meanwhile] while the request that [send] starts is held on its way (for
     * 10 s at most), as on a slow network; a screen that [meanwhile] leaves is gone (its exit
     * animation run) before the request goes on.
     */
    fun whileRequestHeld(send: () -> Unit, meanwhile: () -> Unit) {
        val sent = CountDownLatch(1)
        val done = CountDownLatch(1)
        // Blocks the thread carrying the request, not the caller. sent is released once the
        // request reaches it, then that thread waits on done before passing the request on.
        val hold: ((Request) -> Request) -> ((Request) -> Request) = { next -> { req -> sent.countDown(); done.await(10, TimeUnit.SECONDS); next(req) } }
        FuelManager.instance.addRequestInterceptor(hold)
        try {
            send()
            if (!sent.await(15, TimeUnit.SECONDS)) fail("no request sent")
            meanwhile()
            // Moves the paused main looper's clock forward so delayed tasks, such as exit
            // animations, run while the request is still held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        } finally {
            // Runs even when meanwhile fails, so the request is released and later requests
            // through the shared FuelManager are not held.
            done.countDown()
            FuelManager.instance.removeRequestInterceptor(hold)
        }
    }

    /** Whether [activity]'s window takes touches (the app blocks them while a request is out). */
    fun touchable(activity: Activity) = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0

    /** Runs [block]; an exception that ends any thread meanwhile, as it would end the app, fails the test. */
    fun noCrash(block: () -> Unit) {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // The previous handler comes back even if block throws. Only the first crash is reported
        // as the cause.
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        if (crashes.isNotEmpty()) throw AssertionError("the app crashed", crashes[0])
    }

    /** Logs in through the app's own request, storing the user as LoginActivity does. */
    fun loggedIn(email: String = "mario.rossi@example.com", password: String = "nuotare1") {
        val context = RuntimeEnvironment.getApplication()
        // login returns its answer directly, so this blocks until the server replies. second holds
        // the error text on failure and the user JSON on success.
        val data = com.obrizo.swimin.helpers.ApiRequestHelper(context).login(email, password, true)
        if (!data.first) fail("login failed: " + data.second)
        PreferenceHelper(context).putAll(JSONObject(data.second), password)
    }
}
