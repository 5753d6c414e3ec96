package com.obrizo.swimin.notifications

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.widget.TextView
import androidx.navigation.findNavController
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.google.firebase.messaging.RemoteMessage
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {

    @Before
    fun start() = AppStart.providers()

    private fun service() = Robolectric.buildService(FirebaseService::class.java).create().get()

    private fun message(vararg data: Pair<String, String>): RemoteMessage {
        val bundle = Bundle()
        for ((k, v) in listOf("gcm.n.e" to "1", "gcm.n.title" to "Swimin", "gcm.n.body" to "Something new") + data) bundle.putString(k, v)
        return RemoteMessage(bundle)
    }

    private fun posted() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(0)

    /** Delivers a push as the messaging service does and returns the notification it posted. */
    private fun push(vararg data: Pair<String, String>): Notification {
        service().onMessageReceived(message(*data))
        return posted()
    }

    /** Taps the notification: the app starts from the last intent of its content intent. */
    private fun tap(notification: Notification): MainActivity {
        val intent = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination!!.id

    @Test
    fun pushesForATrainingOrANewsOpenTheirDetail() {
        AppStart.loggedIn()
        val training = push("tipo" to "training", "id_elemento" to "3")
        assertEquals("Something new", shadowOf(training).contentText)
        val main = tap(training)
        assertEquals(R.id.nav_trainings_detail, main.destination())
        AppStart.waitFor { main.findViewById<TextView>(R.id.trainings_detail_title).text.toString() == "Feel the water" }

        val news = tap(push("tipo" to "news", "id_elemento" to "2"))
        assertEquals(R.id.nav_news_detail, news.destination())
        assertEquals("Open-water season", news.findViewById<TextView>(R.id.news_detail_titolo).text.toString())

        val plain = shadowOf(push().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, plain.component!!.className)
        assertFalse(plain.hasExtra("android-support-nav:controller:deepLinkIds"))
    }

    @Test
    fun newTokenIsStoredAndRegisteredForTheUser() {
        AppStart.loggedIn()
        val sent = mutableListOf<String>()
        val spy: ((Request, Response) -> Response) -> ((Request, Response) -> Response) = { next ->
            { req, res -> sent += "${res.statusCode} ${req.url} ${URLDecoder.decode(req.body.asString("text/plain"), "UTF-8")} -> ${String(res.data)}"; next(req, res) }
        }
        FuelManager.instance.addResponseInterceptor(spy)
        try {
            service().onNewToken("token-42")
        } finally {
            FuelManager.instance.removeResponseInterceptor(spy)
        }
        val prefs = PreferenceHelper(RuntimeEnvironment.getApplication())
        assertEquals("token-42", prefs.getStringPref("firebaseToken"))
        val register = sent.single()
        assertTrue(register, register.startsWith("200 https://notify.portal.example/swim/register/"))
        for (field in listOf("id_user=1", "device_token=token-42", "codice_level=2", "codice_target=(1,5)")) assertTrue(register, register.contains(field))

        // MainActivity's start makes the same call once the instance id resolves (it never does
        // without the device's push services) and stores the answer.
        prefs.putBoolPref("push_news", false)
        val user = prefs.getUser()
        val answer = ApiRequestHelper(RuntimeEnvironment.getApplication()).registerToken(user.id.toString(), "token-42", user.level.toString(), user.targets!!.map { it.toString() })
        prefs.putAll(JSONObject(answer.second), null)
        assertTrue(prefs.getBoolPref("push_news"))
    }

    @Test
    fun pushWhoseImageDoesNotLoadIsShownWithoutIt() {
        AppStart.loggedIn()
        val service = service()
        AppStart.noCrash {
            // a worker thread delivers it, as the messaging service does
            val delivery = Thread { service.onMessageReceived(message("gcm.n.image" to "https://www.media-host.example//media/immagini/missing.jpg")) }
            delivery.start()
            delivery.join(20000)
        }
        assertEquals("Something new", shadowOf(posted()).contentText)
        assertNull(posted().extras.get(Notification.EXTRA_PICTURE))
    }
}
