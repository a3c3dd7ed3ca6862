package com.dordatec.charge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dordatec.charge.ui.activity.ScanChargeActivity
import com.lxj.xpopup.core.BasePopupView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the charging, orders and wallet tests: a user logged in through the app, its popups, its server state. */
abstract class ChargeAppTest : AppTest() {
    companion object {
        const val USER = "13800000000"

        /** Ends the user's ongoing charge, if any. */
        fun endCharge(phone: String = USER) {
            // The server answers an empty orderId when the user has nothing charging. The order id
            // starts with the 14-digit gun number, which is why the connector is its first 14
            // characters.
            val id = server("/query_charging_orderId.ChDee", "userPhone" to phone)["orderId"].asString
            if (id.isNotEmpty()) {
                server("/query_stop_charge.ChDee", "userPhone" to phone, "orderId" to id, "connectorId" to id.take(14))
            }
        }

        /** Gives the user [count] orders, charged and ended, on a gun of station 103. */
        fun seedOrders(count: Int) = repeat(count) {
            server("/query_start_charge.ChDee", "userPhone" to USER, "connectorId" to "15041030000101")
            endCharge()
        }
    }

    /** The top popup of the screen [owner] (the activity or its fragment), if one shows. */
    fun popup(a: Activity, owner: Any = a): BasePopupView? {
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map(content::getChildAt)
            .lastOrNull { it is BasePopupView && it.javaClass.enclosingClass == owner.javaClass } as BasePopupView?
    }

    /**
     * Throws if no popup of [owner] shows.
     */
    fun agree(a: Activity, owner: Any = a) = popup(a, owner)!!.findViewById<View>(R.id.btn_location_popup_agree).performClick()

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /**
     * Types a gun number on the scan screen (opened from a station) and confirms it, going to the
     * ongoing order when one is offered; the intent it starts.
     */
    fun chargeByTypedNumber(gun: String): Intent {
        // Granted beforehand, so no camera popup stands in front of the gun popup that agree()
        // clicks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanChargeActivity::class.java).setup().get()
        scan.findViewById<View>(R.id.btn_scan_charge).performClick()
        scan.findViewById<EditText>(R.id.et_scan_charge_input).setText(gun)
        scan.findViewById<View>(R.id.btn_scan_charge_input_commit).performClick()
        agree(scan)
        var next: Intent? = null
        // One of two things follows. Either the charging screen is started, or a second popup
        // offers the ongoing order.
        waitUntil { next().also { next = it } != null || popup(scan) != null }
        if (next == null) agree(scan) // an ongoing order: go to it
        // After agreeing to the ongoing order, the started intent is read here.
        return next ?: next()!!
    }
}
