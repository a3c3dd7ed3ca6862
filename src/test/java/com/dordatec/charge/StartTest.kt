/*
 * Checks the first-run path from SplashActivity. With nothing agreed yet it goes to LegalActivity,
 * agreeing opens MainActivity with three tabs, and disagreeing closes the legal screen. launch()
 * opens the splash screen, waits until it queues a start and returns the class that start names.
 * The second test relies on agreeing being remembered, so a later launch goes straight to
 * MainActivity.
 */
package com.dordatec.charge

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.ui.SplashActivity
import com.dordatec.charge.ui.activity.LegalActivity
import com.dordatec.charge.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun firstRunShowsLegalThenMainWithThreeTabs() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LegalActivity::class.java.name, next.component?.className)
        val legal = Robolectric.buildActivity(LegalActivity::class.java, next).setup().get()
        legal.findViewById<TextView>(R.id.btn_legal_agree).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(3, main.findViewById<RecyclerView>(R.id.rv_main_navigation).adapter?.itemCount)
    }

    private fun launch(): String? {
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun disagreeClosesAndAgreeIsRemembered() {
        val legal = Robolectric.buildActivity(LegalActivity::class.java).setup().get()
        legal.findViewById<TextView>(R.id.btn_legal_disagree).performClick()
        assertTrue(legal.isFinishing)
        // Disagreeing is not remembered, so the splash still leads to the legal screen.
        assertEquals(LegalActivity::class.java.name, launch())
        Robolectric.buildActivity(LegalActivity::class.java).setup().get().findViewById<TextView>(R.id.btn_legal_agree).performClick()
        // Drains the MainActivity start that agreeing queued, so launch() reads the splash
        // screen's own start.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch())
    }
}
