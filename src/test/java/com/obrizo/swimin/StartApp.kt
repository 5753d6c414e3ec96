package com.obrizo.swimin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start, as its host does it: the manifest's providers, then its launcher activity by
 * intent, following the activity the app starts next. Prints the screen in front and its texts
 * and draws it to target/screen.png. Run by the README's start command (not part of `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AppStart.providers()
        val app = RuntimeEnvironment.getApplication()
        // Null only if the manifest declares no launcher activity.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        // Follows the chain of started activities, settling 3 s on each so delayed starts and
        // requests finish. It stops at the first activity that starts nothing.
        while (true) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            AppStart.settle(3000)
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        println("In front: " + activity.javaClass.simpleName)
        texts(activity.window.decorView).forEach { println("  " + it) }
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + png.absolutePath)
    }

    private fun texts(view: View, into: MutableList<String> = ArrayList()): List<String> {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees give no
        // text.
        if (!view.isShown) return into
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
        return into
    }
}
