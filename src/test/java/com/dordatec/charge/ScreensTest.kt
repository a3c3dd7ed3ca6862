/*
 * Opens every activity listed in the manifest and checks that each one puts a view under its
 * content frame. A phone is stored in MMKV first, and each intent carries the extras some screens
 * read. Each activity goes through setup and is then paused, stopped and destroyed before the next
 * one opens.
 */
package com.dordatec.charge

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import com.tencent.mmkv.MMKV

class ScreensTest : AppTest() {
    @Test
    fun everyActivityOfTheManifestOpensWithItsLayout() {
        // The stored phone lets screens that look for a logged-in user open.
        MMKV.defaultMMKV().encode("user_phone", "13800000000")
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        for (info in activities) {
            // The extras their callers always send: the station's pile counts, the password screen's flow.
            val intent = Intent().setClassName(app, info.name).putExtra("from", "register")
                .putExtra("dcCount", "1").putExtra("dcCountV", "1").putExtra("acCount", "1").putExtra("acCountV", "1")
            val screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).setup()
            val content = screen.get().findViewById<ViewGroup>(android.R.id.content)
            assertTrue(info.name, content.childCount > 0)
            screen.pause().stop().destroy()
        }
    }
}
