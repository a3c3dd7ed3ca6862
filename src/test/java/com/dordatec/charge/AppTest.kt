package com.dordatec.charge

import android.os.Looper
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ChargeServer

/**
 * Base of the app's tests: the server stand-in runs on a free port of this machine with the state
 * of its data file, and the app (real Application, EasyHttp replacement) is pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("charge.server", ChargeServer.start(0))
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = ChargeServer.stop()
    }

    /** Runs the main looper until [done] holds, as the answers of the server arrive. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
