/*
 * Tests the cards of the trainings grid. The heart toggles a training in the user's swim list,
 * with toasts and icon changes, and inactive users get user_not_active. Download either opens the
 * PDF or says no viewer exists. The last test uses Fuel interceptors to hold one wishlist request
 * back while the row is rebound to another training, then releases it. The late answer for the
 * earlier training must not reach the rebound row's heart. The interceptors sit on the shared
 * FuelManager instance, so they are removed in finally.
 */
package com.obrizo.swimin.app.trainings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.obrizo.swimin.AppStart
import com.obrizo.swimin.R
import com.obrizo.swimin.app.ScreenDriver
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.storage.model.domain.Training
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrainingsAdapterTest {

    @Before
    fun start() = AppStart.providers()

    /**
     * Reads which drawable resource the heart ImageView's drawable was created from, through its
     * Robolectric shadow.
     */
    private fun heart(card: View) = shadowOf(card.findViewById<ImageView>(R.id.trainings_cardview_buttonHeart).drawable).createdFromResId

    @Test
    fun heartAddsToAndRemovesFromTheSwimList() {
        ScreenDriver.freshUser()
        val main = ScreenDriver.main()
        // The card at position 2 is training 3, as the swim list ids show after the add.
        val card = ScreenDriver.row(ScreenDriver.trainings(main), 2)
        // Kept as a lambda so each call asks the server again instead of reusing the first answer.
        val ids = { ApiRequestHelper(main).getSwimListIds() }
        // Pressing the heart through toastOf yields the toast. The first press adds, so the server
        // list becomes [3] and the heart fills.
        assertEquals(main.getString(R.string.alert_swimlist_add), ScreenDriver.toastOf(card.findViewById(R.id.trainings_cardview_buttonHeart)))
        assertEquals(listOf(3L), ids())
        assertEquals(R.drawable.ic_training_heart, heart(card))
        // A second press on the same card removes it, leaving an empty list and the empty heart
        // icon.
        assertEquals(main.getString(R.string.alert_swimlist_remove), ScreenDriver.toastOf(card.findViewById(R.id.trainings_cardview_buttonHeart)))
        assertEquals(emptyList<Long>(), ids())
        assertEquals(R.drawable.ic_training_heart_empty, heart(card))
    }

    @Test
    fun inactiveUserIsToldSoOnAddAndOnRemove() {
        AppStart.loggedIn("anna.neri@example.com", "nuotare2") // swim list [1]
        val main = ScreenDriver.main()
        val grid = ScreenDriver.trainings(main)
        val notActive = main.getString(R.string.user_not_active)
        // The test relies on one of rows 0 and 1 being in this swim list, so the two presses cover
        // a remove and an add. Both must say not active.
        assertEquals(notActive, ScreenDriver.toastOf(ScreenDriver.row(grid, 0).findViewById(R.id.trainings_cardview_buttonHeart)))
        assertEquals(notActive, ScreenDriver.toastOf(ScreenDriver.row(grid, 1).findViewById(R.id.trainings_cardview_buttonHeart)))
    }

    @Test
    fun downloadOpensThePdfInAViewerOrSaysThereIsNone() {
        AppStart.loggedIn()
        val main = ScreenDriver.main()
        val card = ScreenDriver.row(ScreenDriver.trainings(main), 0)
        // checkActivities(true) makes startActivity fail when nothing can handle the intent, which
        // is what produces the no-viewer dialog here.
        shadowOf(main.application).checkActivities(true)
        card.findViewById<View>(R.id.trainings_cardview_buttonDownload).performClick()
        // The download runs in the background, so the test waits for the dialog to appear.
        AppStart.waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(main.getString(R.string.alert_no_pdf_app), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        val viewer = ComponentName("org.example.pdf", "org.example.pdf.View")
        shadowOf(main.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(main.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        card.findViewById<View>(R.id.trainings_cardview_buttonDownload).performClick()
        AppStart.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val pdf = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", pdf.type)
        // The uri goes through the app's FileProvider authority, not a raw file path.
        assertEquals("com.obrizo.swimin.fileprovider", pdf.data!!.authority)
        // file_paths.xml: the uri's first segment "external_files" is filesDir/external_files
        assertEquals("%PDF", String(File(main.filesDir, pdf.data!!.path!!).readBytes(), Charsets.ISO_8859_1).substring(0, 4))
    }

    @Test
    fun aSwimListAnswerForTheTrainingARowShowedBeforeIsDropped() {
        AppStart.loggedIn() // swim list [2, 4]
        val main = ScreenDriver.main()
        val grid = ScreenDriver.trainings(main)
        val card = ScreenDriver.row(grid, 0)
        // settle(500) lets the first binding's own requests finish, so the counters below see only
        // the requests this test starts.
        AppStart.settle(500)
        // held opens once the paused request reaches the interceptor; release lets that request go
        // on.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Counts wishlist responses. It is written from Fuel's threads and read from the test,
        // hence atomic.
        val answered = AtomicInteger()
        // Request interceptor that pauses only the first wishlist request, since held.count is 1
        // just once. That request's thread blocks until release opens; every later one passes
        // straight through.
        val hold: ((Request) -> Request) -> ((Request) -> Request) = { next ->
            { req -> if (req.url.path.endsWith("wishlist") && held.count == 1L) { held.countDown(); release.await() }; next(req) }
        }
        // Response interceptor that counts each wishlist answer before handing it on.
        val count: ((Request, Response) -> Response) -> ((Request, Response) -> Response) = { next ->
            { req, res -> if (req.url.path.endsWith("wishlist")) answered.incrementAndGet(); next(req, res) }
        }
        FuelManager.instance.addRequestInterceptor(hold)
        FuelManager.instance.addResponseInterceptor(count)
        // finally opens release and removes both interceptors even if a wait fails, so no thread
        // stays blocked and no interceptor leaks into other tests.
        try {
            val holder = grid.findViewHolderForAdapterPosition(0) as TrainingsAdapter.ViewHolder
            holder.bindItems(Training(id = 2)) // in the swim list; its answer is held back
            // Waits until training 2's request is actually paused, so the rebind below surely
            // comes first.
            held.await()
            holder.bindItems(Training(id = 1)) // the row is bound again before that answer comes
            // Training 1's answer is counted first while training 2's is still held; settle lets
            // the row apply it.
            AppStart.waitFor { answered.get() == 1 }
            AppStart.settle(200)
            // Now the stale answer for training 2, which is in the swim list, goes through and
            // becomes the second one counted.
            release.countDown()
            AppStart.waitFor { answered.get() == 2 }
            AppStart.settle(200)
        } finally {
            release.countDown()
            FuelManager.instance.removeRequestInterceptor(hold)
            FuelManager.instance.removeResponseInterceptor(count)
        }
        // Training 1 is not in the swim list [2, 4], so the heart must stay empty even though the
        // late answer for training 2 said it was listed.
        assertEquals(R.drawable.ic_training_heart_empty, heart(card))
    }
}
