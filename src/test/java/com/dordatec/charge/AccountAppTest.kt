package com.dordatec.charge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Account screens driven as a user would: typing, clicking, reading toasts and the next screen. */
abstract class AccountAppTest : AppTest() {
    fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun Activity.type(id: Int, text: String?) = findViewById<TextView>(id).setText(text)

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    inline fun <reified A : Activity> open(intent: Intent? = next()): A {
        assertEquals(A::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    /** Clicks a view and waits for the toast it leads to. */
    fun toastAfter(view: View): String? {
        val shown = ShadowToast.shownToastCount()
        view.performClick()
        waitUntil { ShadowToast.shownToastCount() > shown }
        return toast()
    }
}
