/*
 * Exercises the account screens through their views: tab switching on MainActivity, login by code
 * and by password, the agreement links, registration and password reset. The code flows send a
 * real request and then read the code back with ChargeServer.lastCode. For that reason
 * typeSentCode must run after the phone is typed and before the code field is filled. Many cases
 * walk a form's checks in order, changing one field at a time and asserting the toast each send or
 * commit produces, so the order of steps decides which message is expected.
 */
package com.dordatec.charge

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dordatec.charge.ui.activity.ChangePasswordActivity
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.PasswordLoginActivity
import com.dordatec.charge.ui.activity.SecurityCodeLoginActivity
import com.dordatec.charge.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import server.ChargeServer

class LoginTest : AccountAppTest() {

    /** Sends a code from the screen and types what the SMS gateway got. */
    private fun Activity.typeSentCode(phoneId: Int, codeId: Int, sendId: Int, phone: String) {
        type(phoneId, phone)
        assertEquals("验证码已发出，请注意查收", toastAfter(findViewById(sendId)))
        // The code is read only after the send has produced its success toast, so it belongs to
        // this send.
        type(codeId, ChargeServer.lastCode(phone))
    }

    @Test
    fun tabsSwitchPagerAndLoginSelectsMy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val pager = main.findViewById<ViewPager>(R.id.vp_main_pager)
        val nav = main.findViewById<RecyclerView>(R.id.rv_main_navigation)
        // The tabs are clicked out of order, 1, 2, then 0, so every click must move the pager,
        // including back to the first page.
        for (tab in intArrayOf(1, 2, 0)) {
            nav.getChildAt(tab).performClick()
            assertEquals(tab, pager.currentItem)
        }
        // Handing the login result to the running MainActivity as a new intent must switch it to
        // the third tab, index 2, and mark that navigation item selected. Letting one second pass
        // gives that switch time to happen.
        controller.newIntent(logIn())
        passSeconds(1)
        assertEquals(2, pager.currentItem)
        assertTrue(nav.getChildAt(2).isSelected)
    }

    @Test
    fun codeLoginFromMyPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<RecyclerView>(R.id.rv_main_navigation).getChildAt(2).performClick()
        main.click(R.id.rl_my_avatar)
        // Pausing the main screen lets it resume later with the login result, as it would after
        // the login screen closes.
        controller.pause()
        val login = open<SecurityCodeLoginActivity>()
        login.typeSentCode(R.id.et_login_phone, R.id.et_login_password, R.id.btn_login_security_code, "13900000000")
        login.findViewById<CheckBox>(R.id.accb_login).isChecked = true
        login.click(R.id.btn_login_commit)
        waitUntil { login.isFinishing }
        // The intent the login screen started is fed back to MainActivity. The My page must then
        // show the phone as the name, along with the balance.
        controller.newIntent(next()).resume()
        waitUntil { main.findViewById<TextView>(R.id.tv_my_name).text == "13900000000" }
        waitUntil { main.findViewById<TextView>(R.id.tv_my_balance).text == "20.00" }
    }

    @Test
    fun codeLoginChecksAndFailures() {
        val login = Robolectric.buildActivity(SecurityCodeLoginActivity::class.java).setup().get()
        val send = login.findViewById<TextView>(R.id.btn_login_security_code)
        val commit = login.findViewById<View>(R.id.btn_login_commit)
        // Commit starts disabled. An empty phone only toasts, and send stays enabled.
        assertFalse(commit.isEnabled)
        assertEquals("手机号输入有误", toastAfter(send))
        assertTrue(send.isEnabled)
        login.type(R.id.et_login_phone, "12345")
        // A malformed phone still gets past the first check. The send button is then disabled and
        // counts down: after 30 seconds the label still shows seconds left, and after 60 it is
        // back to the resend label and enabled.
        assertEquals("您输入的手机号码不正确", toastAfter(send))
        assertFalse(send.isEnabled)
        passSeconds(30)
        assertEquals("29秒", send.text)
        passSeconds(30)
        assertEquals("重新发送", send.text)
        assertTrue(send.isEnabled)
        // From here the commit checks run in this order: code present, agreement box ticked, phone
        // registered, then the code itself. Each fix moves the failure on to the next check.
        assertEquals("验证码输入有误", toastAfter(commit))
        login.type(R.id.et_login_password, "123456")
        assertEquals("请先勾选同意用户协议", toastAfter(commit))
        assertTrue(commit.isEnabled)
        login.findViewById<CheckBox>(R.id.accb_login).isChecked = true
        assertEquals("您输入的手机号码尚未注册", toastAfter(commit))
        login.type(R.id.et_login_phone, "13800000000")
        assertEquals("短信验证码错误", toastAfter(commit))
        // A rejected code leaves commit enabled so the user can try again.
        assertTrue(commit.isEnabled)
    }

    @Test
    fun agreementLinksOpenWebPages() {
        for (screen in listOf(SecurityCodeLoginActivity::class.java, PasswordLoginActivity::class.java)) {
            val login = Robolectric.buildActivity(screen).setup().get()
            val agreement = login.findViewById<TextView>(
                if (screen == PasswordLoginActivity::class.java) R.id.tv_password_login_agreement else R.id.tv_security_code_agreement)
            // Each screen's agreement text must carry exactly two clickable spans. Each span opens
            // WebActivity, whose title is the span's text without its first and last character, so
            // a 6-character span gives a 4-character title.
            val links = (agreement.text as Spanned).getSpans(0, agreement.length(), ClickableSpan::class.java)
            assertEquals(2, links.size)
            for (link in links) {
                link.onClick(agreement)
                val web = open<WebActivity>()
                assertEquals(agreement.text.substring((agreement.text as Spanned).getSpanStart(link) + 1,
                    (agreement.text as Spanned).getSpanEnd(link) - 1), web.findViewById<TextView>(R.id.tv_web_title).text)
            }
        }
    }

    @Test
    fun passwordLoginFailures() {
        val login = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        val commit = login.findViewById<View>(R.id.btn_login_commit)
        assertEquals("手机号输入有误", toastAfter(commit))
        login.type(R.id.et_login_phone, "13600000000")
        assertEquals("密码输入有误", toastAfter(commit))
        login.type(R.id.et_login_password, "wrong")
        assertEquals("请先勾选同意用户协议", toastAfter(commit))
        login.findViewById<CheckBox>(R.id.accb_password_login).isChecked = true
        assertEquals("您输入的手机号码尚未注册", toastAfter(commit))
        login.type(R.id.et_login_phone, "13900000000")
        // Four wrong passwords each report a wrong password, and the fifth locks the account.
        // After that, even charge123 only gets the lock message.
        repeat(4) { assertEquals("密码输入错误", toastAfter(commit)) }
        assertEquals("您的账号已被锁定!", toastAfter(commit))
        login.type(R.id.et_login_password, "charge123")
        assertEquals("您的账号已被锁定!", toastAfter(commit))
        assertTrue(commit.isEnabled)
    }

    @Test
    fun registerThenLogIn() {
        val login = Robolectric.buildActivity(SecurityCodeLoginActivity::class.java).setup().get()
        // Registration reuses ChangePasswordActivity, and its title shows which flow opened it.
        login.click(R.id.btn_register)
        val register = open<ChangePasswordActivity>()
        assertEquals("注册", register.findViewById<TextView>(R.id.tv_title).text)
        register.typeSentCode(R.id.et_phone, R.id.et_security_code, R.id.btn_phone_security_code, "13700000000")
        register.type(R.id.et_new_password, "secret1")
        register.type(R.id.et_new_password2, "secret2")
        val commit = register.findViewById<View>(R.id.btn_phone_password_commit)
        // Mismatched passwords are caught first. Once the second one matches, success finishes the
        // screen and code login is started.
        assertEquals("两次密码输入不一致", toastAfter(commit))
        register.type(R.id.et_new_password2, "secret1")
        assertEquals("注册成功， 请重新登录", toastAfter(commit))
        assertTrue(register.isFinishing)
        open<SecurityCodeLoginActivity>()
        // logIn with the new phone and password must lead to MainActivity, showing that the
        // account was created.
        assertEquals(MainActivity::class.java.name, logIn("13700000000", "secret1").component?.className)
    }

    @Test
    fun forgotPasswordThenLogIn() {
        val login = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()
        login.click(R.id.btn_phone_certification)
        val forget = open<ChangePasswordActivity>()
        assertEquals("忘记密码", forget.findViewById<TextView>(R.id.tv_title).text)
        // The forgot flow hides the current-password row: only the phone code and the new
        // password, typed twice, are needed.
        assertEquals(View.GONE, forget.findViewById<View>(R.id.rl_current_password).visibility)
        forget.typeSentCode(R.id.et_phone, R.id.et_security_code, R.id.btn_phone_security_code, "13900000000")
        forget.type(R.id.et_new_password, "newpass")
        forget.type(R.id.et_new_password2, "newpass")
        assertEquals("密码修改成功， 请重新登录", toastAfter(forget.findViewById(R.id.btn_phone_password_commit)))
        open<SecurityCodeLoginActivity>()
        // Logging in with the new password must reach MainActivity, so the old one was replaced.
        assertEquals(MainActivity::class.java.name, logIn("13900000000", "newpass").component?.className)
    }
}
