package com.dordatec.charge

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.ui.activity.AboutUsActivity
import com.dordatec.charge.ui.activity.CertificationActivity
import com.dordatec.charge.ui.activity.ChangePasswordActivity
import com.dordatec.charge.ui.activity.FeedbackActivity
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.MessageActivity
import com.dordatec.charge.ui.activity.SecurityCodeLoginActivity
import com.dordatec.charge.ui.activity.SetupActivity
import com.dordatec.charge.web.WebActivity
import com.hjq.http.EasyConfig
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AccountTest : AccountAppTest() {

    private fun myPage(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RecyclerView>(R.id.rv_main_navigation).getChildAt(2).performClick()
        return main
    }

    @Test
    fun myPageEntriesNeedLogin() {
        val main = myPage()
        for (entry in intArrayOf(R.id.btn_my_wallet, R.id.btn_my_order, R.id.btn_station_collection, R.id.rl_my_avatar)) {
            main.click(entry)
            assertEquals(SecurityCodeLoginActivity::class.java.name, next()?.component?.className)
        }
    }

    @Test
    fun myPageShowsAccountAndRefreshes() {
        logIn()
        server("/query_start_charge.ChDee", "userPhone" to "13800000000", "connectorId" to "15041010000101")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = { id: Int -> main.findViewById<TextView>(id).text.toString() }
        val charging = main.findViewById<TextView>(R.id.tv_my_charging_order)
        val refresh = main.findViewById<SmartRefreshLayout>(R.id.refresh_layout_my)
        waitUntil { text(R.id.tv_my_name) == "13800000000" && text(R.id.tv_my_balance) == "148.00" && charging.visibility == View.VISIBLE }
        // the pull that the first load starts ends before the next one
        passSeconds(1)
        waitUntil { refresh.state == RefreshState.None }
        // and the answers of all its requests are in before the charge stops
        waitUntil { EasyConfig.getInstance().client.dispatcher.runningCallsCount() == 0 }
        // 40 minutes of charging from the data file: 40 kWh for 52 yuan
        assertEquals(listOf("1", "52", "40", "0.67"), listOf(text(R.id.tv_my_charge_count), text(R.id.tv_my_to_m_sum), text(R.id.tv_my_used_power_sum), text(R.id.tv_my_used_time_sum)))
        charging.performClick()
        val orderId = next()!!.getStringExtra("orderId")!!
        assertTrue(orderId.startsWith("15041010000101"))
        server("/query_stop_charge.ChDee", "userPhone" to "13800000000", "orderId" to orderId, "connectorId" to orderId.take(14))
        refresh.autoRefresh()
        passSeconds(1)
        waitUntil { charging.visibility == View.GONE && !refresh.isRefreshing && text(R.id.tv_my_charge_count) == "2" }
    }

    @Test
    fun settingsAndLogout() {
        logIn()
        val main = myPage()
        main.click(R.id.btn_my_setup)
        val setup = open<SetupActivity>()
        setup.click(R.id.btn_set_up_change_password)
        val reset = open<ChangePasswordActivity>()
        assertEquals("修改登录密码", reset.findViewById<TextView>(R.id.tv_title).text)
        reset.type(R.id.et_phone, "13800000000")
        reset.type(R.id.et_security_code, "123456")
        assertEquals("当前密码输入有误", toastAfter(reset.findViewById(R.id.btn_phone_password_commit)))
        setup.click(R.id.btn_set_up_certification)
        assertEquals(CertificationActivity::class.java.name, next()?.component?.className)
        val kv = MMKV.defaultMMKV()
        kv.encode("Token", "t")
        setup.click(R.id.btn_setup_logout)
        for (key in listOf("user_phone", "Token", "user_lat", "user_lng")) assertNull(kv.decodeString(key))
        assertTrue(setup.isFinishing && reset.isFinishing)
        assertFalse(main.isFinishing)
        val login = open<SecurityCodeLoginActivity>()
        login.click(R.id.btn_login_back)
        assertTrue(main.isFinishing)
    }

    @Test
    fun certification() {
        logIn()
        val screen = Robolectric.buildActivity(CertificationActivity::class.java).setup().get()
        val commit = screen.findViewById<View>(R.id.btn_certification_commit)
        assertEquals("真实姓名不能为空", toastAfter(commit))
        screen.type(R.id.et_certification_name, "张三")
        assertEquals("身份证号不能为空", toastAfter(commit))
        screen.type(R.id.et_certification_id, "110105199003071238")
        assertEquals("身份证号不正确", toastAfter(commit))
        screen.type(R.id.et_certification_id, "110105199003071239")
        assertEquals("实名认证成功", toastAfter(commit))
    }

    @Test
    fun feedback() {
        myPage().click(R.id.btn_my_feedback)
        val screen = open<FeedbackActivity>()
        val commit = screen.findViewById<View>(R.id.btn_feedback_commit)
        assertEquals("反馈内容不能为空", toastAfter(commit))
        screen.type(R.id.et_feedback, "扫码后充电桩没有反应")
        assertEquals("请先登录后再提交反馈", toastAfter(commit))
        logIn()
        val again = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        again.type(R.id.et_feedback, "扫码后充电桩没有反应")
        assertEquals("提交成功", toastAfter(again.findViewById(R.id.btn_feedback_commit)))
    }

    @Test
    fun messagesAndAboutUs() {
        val main = myPage()
        main.click(R.id.btn_my_message)
        val messages = open<MessageActivity>().findViewById<RecyclerView>(R.id.rv_message)
        assertEquals(10, messages.adapter?.itemCount)
        main.click(R.id.btn_my_about_us)
        val about = open<AboutUsActivity>()
        for ((button, title) in listOf(R.id.btn_about_us_user to "云帆充电用户协议", R.id.btn_about_us_privacy to "云帆充电隐私权政策")) {
            about.click(button)
            assertEquals(title, open<WebActivity>().findViewById<TextView>(R.id.tv_web_title).text)
        }
    }
}
