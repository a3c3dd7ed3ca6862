/*
 * Drives ChargingActivity against the test server. A logged-in user starts a charge on a typed gun
 * number. The screen polls until it shows progress, and a stop goes through a confirmation popup
 * before the order list opens. The tests cover three cases: a normal stop, a stop the server keeps
 * accepting while the charge goes on, and two screens stopping the same order, where the second
 * learns it has already ended. Each test logs in first, and endCharge runs after each one.
 */
package com.dordatec.charge

import android.view.View
import android.widget.TextView
import com.dordatec.charge.ui.activity.ChargingActivity
import com.dordatec.charge.ui.activity.OrdersActivity
import com.dordatec.charge.widget.BatteryView
import com.hjq.http.EasyConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ChargingTest : ChargeAppTest() {

    /**
     * Runs after every test, pass or fail. Every test here starts a charge for the same logged-in
     * user, so each one needs the one before it cleaned up.
     */
    @After
    fun idle() = endCharge()

    @Test
    fun chargingScreenShowsProgressAndStopsAfterAskingThenOpensOrders() {
        logIn()
        val controller = Robolectric.buildActivity(ChargingActivity::class.java, chargeByTypedNumber("15041030000101")).setup()
        val charging = controller.get()
        val text = { id: Int -> charging.findViewById<TextView>(id).text.toString() }
        // The order id is looked up first; the status comes on the next poll, 5 s later.
        waitUntil(15) { text(R.id.tv_charging_status) == "正在充电中..." }
        // The state of charge comes from the server, so it is read rather than fixed. The battery
        // widget must agree with it: a soc of 15 must use lowerPowerColor and 21 must use
        // onlineColor, with 20 still counting as low.
        val soc = text(R.id.tv_charging_progress).toInt()
        val battery = charging.findViewById<BatteryView>(R.id.cpv_charging_progress)
        assertEquals(soc, field(battery, "level"))
        assertEquals(field(battery, if (soc <= 20) "lowerPowerColor" else "onlineColor"), field(battery, "levelColor"))
        assertEquals("400V", text(R.id.tv_charging_voltage))
        assertEquals("150.0A", text(R.id.tv_charging_current))
        // No whole minute has passed since the start, so the used time reads zero minutes.
        assertEquals("已充: 0分钟", text(R.id.tv_charging_used_time))
        // Energy and money grow with time, so only their sign is checked: power must already be
        // above zero, while money may still be zero.
        assertTrue(text(R.id.tv_charging_power).toDouble() > 0 && text(R.id.tv_charging_money).toDouble() >= 0)

        // The first stop is declined: rejecting the popup must dismiss it without stopping. Only
        // the second stop is agreed to.
        charging.findViewById<View>(R.id.btn_charging_stop).performClick()
        popup(charging)!!.findViewById<View>(R.id.btn_location_popup_reject).performClick()
        assertNull(popup(charging))
        charging.findViewById<View>(R.id.btn_charging_stop).performClick()
        agree(charging)
        // While the stop is in flight, back is refused with a toast and the activity stays open.
        // It finishes on its own once the stop completes.
        charging.onBackPressed()
        assertEquals("正在结束充电操作，暂无法回退", ShadowToast.getTextOfLatestToast())
        assertFalse(charging.isFinishing)
        waitUntil { charging.isFinishing }
        // After stopping, the app opens the order list, and the server no longer reports a
        // charging order id for the user.
        assertEquals(OrdersActivity::class.java.name, next()?.component?.className)
        assertEquals("", server("/query_charging_orderId.ChDee", "userPhone" to USER)["orderId"].asString)
        controller.destroy()
    }

    @Test
    fun stopGivesUpAfterFiveAttemptsWhileTheChargeGoesOn() {
        logIn()
        val controller = Robolectric.buildActivity(ChargingActivity::class.java, chargeByTypedNumber("15041030000301")).setup()
        val charging = controller.get()
        // The stop needs a known order id; -1 is the value it holds until the lookup answers.
        waitUntil { charging.orderId != "-1" }
        // each stop is answered as done, but the charge goes on
        EasyConfig.with(OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.encodedPath != "/query_stop_charge.ChDee") chain.proceed(chain.request())
            else Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"SuccStat":0,"FailReason":0}""".toResponseBody("application/json".toMediaType())).build()
        }.build()).setServer(System.getProperty("charge.server")).into()
        // Stop is now always answered as successful while the order keeps charging, so the screen
        // retries until it gives up. The larger wait of 40 leaves room for all the attempts.
        charging.findViewById<View>(R.id.btn_charging_stop).performClick()
        agree(charging)
        waitUntil(40) { ShadowToast.getTextOfLatestToast() == "结束充电失败，请稍后重试" }
        // Once the stop has given up, back is allowed again and finishes the activity.
        charging.onBackPressed()
        assertTrue(charging.isFinishing)
        controller.destroy()
    }

    @Test
    fun stoppingAChargeAlreadyEndedSaysSoAndCloses() {
        logIn()
        val intent = chargeByTypedNumber("15041030000201")
        // Both screens are built from one intent and watch the same charge. The first stop ends
        // it, so the second stop finds it already over.
        val controllers = List(2) { Robolectric.buildActivity(ChargingActivity::class.java, intent).setup() }
        val screens = controllers.map { it.get() }
        waitUntil { screens.all { it.orderId != "-1" } }
        for (screen in screens) {
            screen.findViewById<View>(R.id.btn_charging_stop).performClick()
            agree(screen)
            waitUntil { screen.isFinishing }
        }
        // The latest toast is the second screen's. Only one order list was opened, because the
        // second screen closes without starting another.
        assertEquals("充电已结束", ShadowToast.getTextOfLatestToast())
        assertEquals(OrdersActivity::class.java.name, next()?.component?.className)
        assertNull(next())
        controllers.forEach { it.destroy() }
    }
}
