package com.dordatec.charge

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone
import java.util.TimeZone

/** What the station screens' tests share: the clock, a location fix, the login and moving between screens. */
abstract class StationsBase : AppTest() {
    /**
     * Taken when the test starts; clockAt changes the JVM-wide default, so it is put back after
     * each test.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Makes the local time of day hh:mm:05 now, through the default time zone the app's clock reads. */
    fun clockAt(h: Int, m: Int) {
        val day = 86_400_000L
        // Picks the offset for which now plus offset falls on hh:mm:05. At 10:00 UTC, clockAt(2,
        // 0) gives (7_205_000 − 36_000_000) mod 86_400_000 = 57_605_000, over half a day, so
        // −28_795_000, and 10:00:00 − 7:59:55 = 02:00:05.
        val offset = Math.floorMod((h * 60 + m) * 60_000L + 5_000 - System.currentTimeMillis(), day)
        TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "T"))
    }

    /** A fix from the device's GPS, as Android's LocationManager hands it on. */
    fun fixAt(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            // Stamped now so the fix counts as current.
            time = System.currentTimeMillis()
        })

    fun <A : Activity> open(cls: Class<A>, vararg extras: Pair<String, Any>): A =
        Robolectric.buildActivity(cls, Intent(app, cls).apply {
            // Ints stay int extras; every other value goes as its string.
            extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
        }).setup().get()

    /** The screen the app started last, built from its intent. */
    @Suppress("UNCHECKED_CAST")
    fun follow(): Activity = next()!!.let {
        // Built from the started intent itself, so its extras reach the screen.
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int) = window.decorView.text(id)

    /** The view showing [text] in this tree. */
    fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }

    fun Activity.click(text: String) = window.decorView.withText(text)!!.performClick()

    /** Whether the list's footer says that no page follows. */
    fun SmartRefreshLayout.noMoreData(): Boolean {
        later()
        // Reads a private field of the library by name; if the library renames it, this throws.
        return SmartRefreshLayout::class.java.getDeclaredField("mFooterNoMoreData").apply { isAccessible = true }.getBoolean(this)
    }

    /** Registers an app that takes VIEW links of [scheme]. */
    fun install(scheme: String) = ComponentName("app.$scheme", "View").let {
        // A made-up package per scheme, so each install() registers its own app.
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /** The row views of a list, laid out. */
    fun RecyclerView.rows(): List<View> {
        measure(0, 0)
        // Unmeasured lists bind no rows; 5000 px tall makes every row of a short list bound, else
        // the !! below throws.
        layout(0, 0, 1080, 5000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }
}
