package com.dordatec.charge

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.dordatec.charge.ui.activity.PasswordLoginActivity
import com.google.gson.Gson
import com.hjq.http.EasyConfig
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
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

        /** A request straight to the server stand-in, to set up its state. */
        fun server(api: String, vararg fields: Pair<String, String>): JsonObject {
            val body = Gson().toJson(fields.toMap()).toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url(System.getProperty("charge.server") + api).post(body).build()
            return OkHttpClient().newCall(request).execute().use { Gson().fromJson(it.body!!.string(), JsonObject::class.java) }
        }
    }

    /** Runs the main looper, its clock going with the real one, until [done] holds as the answers of the server arrive. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Lets the delayed work of the screens (list animations) run. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** From now on the app's requests fail: the server answers them "not found". */
    fun failRequests() {
        EasyConfig.getInstance().setServer(System.getProperty("charge.server") + "/down")
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The intent of the screen the app started next, taken off the list. */
    fun next(): Intent? = shadowOf(app).nextStartedActivity

    /** Logs in through the app's password login screen; returns the intent that opens Main. */
    fun logIn(phone: String = "13800000000", password: String = "charge123"): Intent {
        val login = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.et_login_phone).text = phone
        login.findViewById<TextView>(R.id.et_login_password).text = password
        login.findViewById<CheckBox>(R.id.accb_password_login).isChecked = true
        login.findViewById<View>(R.id.btn_login_commit).performClick()
        waitUntil { login.isFinishing }
        return next()!!
    }
}
