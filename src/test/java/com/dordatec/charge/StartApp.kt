package com.dordatec.charge

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Start"): the server stand-in, then the app as a phone starts it from
 * the launcher, following its screens; prints each screen's text and writes a PNG of it.
 * Run with `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    /**
     * Numbers the screens for the printed headings and the PNG names.
     */
    private var screen = 0

    @Test
    fun start() {
        println("Charge server listening on ${System.getProperty("charge.server")} (SMS codes are printed here as [SMS] lines)")
        show(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The launch screen starts the next one by itself.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Agreeing on that screen starts the one after it.
        show(shadowOf(app).nextStartedActivity).findViewById<View>(R.id.btn_legal_agree).performClick()
        show(shadowOf(app).nextStartedActivity)
    }

    /** Opens the activity [intent] names, lets its requests answer, then prints and draws it. */
    private fun show(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // 1.5 s of real time lets requests answer before the screen is printed.
        val end = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > end }
        val decor = activity.window.decorView
        println("\n== Screen ${++screen}: ${type.simpleName}")
        texts(decor).forEach { println("  $it") }
        // Real pixels need the NATIVE graphics mode set on the class.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Named by order and class, for example target/screens/2-<class>.png.
        val file = File("target/screens/$screen-${type.simpleName}.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  PNG: $file")
        return activity
    }

    private fun texts(view: View): List<String> = when {
        // Hidden or off-screen views are skipped together with their children.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        // An empty text falls back to the hint. Whitespace runs become one space, and blank
        // results are dropped.
        view is TextView -> listOf("${view.text.ifEmpty { view.hint ?: "" }}".replace(Regex("\\s+"), " ").trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
