package com.dordatec.charge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.dordatec.charge.ui.activity.PasswordLoginActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Account screens driven as a user would: typing, clicking, reading toasts and the next screen. */
abstract class AccountAppTest : AppTest() {
    fun next(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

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

    /** Logs in through the password login screen; returns the intent that opens Main. */
    fun logIn(phone: String = "13800000000", password: String = "charge123"): Intent {
        val login = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        login.type(R.id.et_login_phone, phone)
        login.type(R.id.et_login_password, password)
        login.findViewById<CheckBox>(R.id.accb_password_login).isChecked = true
        login.click(R.id.btn_login_commit)
        waitUntil { login.isFinishing }
        return next()!!
    }
}
