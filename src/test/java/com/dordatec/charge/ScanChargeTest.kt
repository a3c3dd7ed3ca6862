/*
 * Tests scan-to-charge on both the scan tab of MainActivity and the standalone ScanChargeActivity;
 * the helpers treat each as a host activity plus a screen object. scan feeds a decoded QR result
 * straight into the screen's OnScanResultCallback. analyzing reads the CameraScan's isAnalyze flag
 * by reflection, and torchOf puts proxy camera objects in place so that torch clicks are recorded.
 * The camera permission is granted first, through the popup or directly. The cases then check that
 * analysis stops while a charge popup or request is pending, and restarts once it is declined,
 * fails or ends.
 */
package com.dordatec.charge

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.recyclerview.widget.RecyclerView
import com.dordatec.charge.ui.activity.ChargingActivity
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.ScanChargeActivity
import com.dordatec.charge.ui.activity.SecurityCodeLoginActivity
import com.dordatec.charge.ui.fragment.ScanChargeFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.king.zxing.CameraScan.OnScanResultCallback
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScanChargeTest : ChargeAppTest() {

    /** The scan tab of the main screen. */
    private fun scanTab(): Pair<Activity, ScanChargeFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clicking the navigation item at index 1 opens the scan tab. Idling the main looper lets
        // the fragment commit before it is looked up.
        main.findViewById<RecyclerView>(R.id.rv_main_navigation).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.first { it is ScanChargeFragment } as ScanChargeFragment
    }

    private fun scanScreen(): Pair<Activity, ScanChargeActivity> =
        Robolectric.buildActivity(ScanChargeActivity::class.java).setup().get().let { it to it }

    private fun scan(screen: Any, text: String) =
        (screen as OnScanResultCallback).onScanResultCallback(Result(text, null, null, BarcodeFormat.QR_CODE))

    /**
     * Reads isAnalyze from the screen's private cameraScan field.
     */
    private fun analyzing(screen: Any) = field(field(screen, "cameraScan")!!, "isAnalyze")

    /** Gives the screen's CameraScan a camera with a torch (the device); returns the torch states asked of it. */
    private fun torchOf(screen: Any): List<Any?> {
        val asked = mutableListOf<Any?>()
        fun fake(type: Class<*>, answer: (String, Array<Any?>?) -> Any?) =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, args -> answer(m.name, args) }
        // CameraControl records the first argument of each call, so a torch request lands in asked
        // as its true or false state.
        val control = fake(CameraControl::class.java) { _, args -> asked += args!![0]; null }
        // CameraInfo answers true to hasFlashUnit, so the torch counts as present.
        val info = fake(CameraInfo::class.java) { name, _ -> name == "hasFlashUnit" }
        // The Camera proxy returns the control for getCameraControl and the info for anything
        // else.
        val camera = fake(Camera::class.java) { name, _ -> if (name == "getCameraControl") control else info }
        // The proxy camera replaces the private mCamera field of the screen's CameraScan.
        field(screen, "cameraScan")!!.let { s -> s.javaClass.getDeclaredField("mCamera").apply { isAccessible = true }.set(s, camera) }
        return asked
    }

    /** The camera popup asks first; agreeing requests the permission, and the camera starts once it is granted. */
    private fun grantCameraThroughPopup(activity: Activity, screen: Any) {
        agree(activity, screen)
        // Agreeing in the popup must lead to exactly one request, for CAMERA. The test grants it
        // and replays the result into the activity, then idles so the camera can start.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        shadowOf(getMainLooper()).idle()
        assertEquals(true, analyzing(screen))
        // Clears the starts queued so far, so later checks of started activities begin empty.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun assertTorchToggles(activity: Activity, screen: Any) {
        val torch = torchOf(screen)
        repeat(2) { activity.findViewById<View>(R.id.btn_scan_charge_torch).performClick() }
        // Two clicks must turn the torch on, then off.
        assertEquals(listOf(true, false), torch)
    }

    @After
    fun idle() = endCharge()

    @Test
    fun scanTabAsksForCameraThenChargesScannedGunOrGoesToOngoingOrder() {
        logIn()
        val (main, tab) = scanTab()
        grantCameraThroughPopup(main, tab)
        assertTorchToggles(main, tab)
        // A URL is scanned, and the popup must show the gun number taken from it. Agreeing starts
        // a charge, which opens ChargingActivity.
        scan(tab, "https://pile.example/c?gun=15041010000201")
        assertEquals("15041010000201", popup(main, tab)!!.findViewById<TextView>(R.id.tv_popup_gun_id).text)
        agree(main, tab)
        waitUntil { next()?.component?.className == ChargingActivity::class.java.name }
        // A typed number now finds the charge just started and offers to go to it.
        main.findViewById<View>(R.id.btn_scan_charge).performClick()
        main.findViewById<EditText>(R.id.et_scan_charge_input).setText("15041010000202")
        main.findViewById<View>(R.id.btn_scan_charge_input_commit).performClick()
        assertEquals("15041010000202", popup(main, tab)!!.findViewById<TextView>(R.id.tv_popup_gun_id).text)
        agree(main, tab)
        // The first agree leads to a second popup offering the ongoing charge, and agreeing to it
        // opens the charging screen.
        waitUntil { popup(main, tab) != null }
        agree(main, tab)
        val charging = next()!!
        assertEquals(ChargingActivity::class.java.name, charging.component?.className)
        Robolectric.buildActivity(ChargingActivity::class.java, charging).setup().destroy()
    }

    @Test
    fun scanScreenNeedsLoginThenChargesTypedGunNumberOrGoesToOngoingOrder() {
        val (scan, _) = scanScreen()
        grantCameraThroughPopup(scan, scan)
        // Without a login, committing a typed number toasts and opens code login instead of
        // offering to charge.
        scan.findViewById<View>(R.id.btn_scan_charge).performClick()
        scan.findViewById<EditText>(R.id.et_scan_charge_input).setText("15041010000101")
        scan.findViewById<View>(R.id.btn_scan_charge_input_commit).performClick()
        assertEquals("扫码充电需要您的登录", ShadowToast.getTextOfLatestToast())
        assertEquals(SecurityCodeLoginActivity::class.java.name, next()?.component?.className)
        assertTorchToggles(scan, scan)
        // The back button finishes the standalone screen.
        scan.findViewById<View>(R.id.btn_scan_charge_back).performClick()
        assertTrue(scan.isFinishing)
        logIn()
        for (gun in listOf("15041010000101", "15041010000102")) {
            val charging = chargeByTypedNumber(gun)
            assertEquals(ChargingActivity::class.java.name, charging.component?.className)
            Robolectric.buildActivity(ChargingActivity::class.java, charging).setup().destroy()
        }
        // The second number was not started: the first charge was offered instead.
        assertTrue(server("/query_charging_orderId.ChDee", "userPhone" to USER)["orderId"].asString.startsWith("15041010000101"))
    }

    @Test
    fun scannedTextBecomesTheGunNumberOnBothScreens() {
        // The permission is granted directly, so both screens start scanning without the popup.
        shadowOf(app).grantPermissions(CAMERA)
        for (open in listOf(::scanTab, ::scanScreen)) {
            val (_, screen) = open()
            scan(screen, "150410100001")
            assertEquals("扫码充电需要您的登录", ShadowToast.getTextOfLatestToast())
            assertEquals(SecurityCodeLoginActivity::class.java.name, next()?.component?.className)
        }
        logIn()
        // Each scanned text is paired with the gun number its popup must show; texts the screens
        // cannot read as a number show 0. An empty text gets an error toast instead of a popup.
        val numbers = mapOf(
            "https://pile.example/c?gun=15041010000201" to "15041010000201", "15041010000101" to "15041010000101",
            "150410100001" to "15041010000101", "1504101000010" to "0", "1504" to "0"
        )
        for (open in listOf(::scanTab, ::scanScreen)) {
            val (activity, screen) = open()
            for ((text, gun) in numbers) {
                scan(screen, text)
                assertEquals(text, gun, popup(activity, screen)!!.findViewById<TextView>(R.id.tv_popup_gun_id).text)
                // Rejecting the popup must restart analysis before the next scan.
                popup(activity, screen)!!.findViewById<View>(R.id.btn_location_popup_reject).performClick()
                assertEquals(true, analyzing(screen))
            }
            scan(screen, "")
            assertEquals("扫码错误", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aDeclinedOrUnansweredChargeFreesTheButtonAndRestartsScanning() {
        shadowOf(app).grantPermissions(CAMERA)
        logIn()
        val screens = listOf(scanTab(), scanScreen())
        failRequests()
        for ((activity, screen) in screens) {
            val commit = activity.findViewById<View>(R.id.btn_scan_charge_input_commit)
            activity.findViewById<View>(R.id.btn_scan_charge).performClick()
            activity.findViewById<EditText>(R.id.et_scan_charge_input).setText("15041010000101")
            commit.performClick()
            popup(activity, screen)!!.findViewById<View>(R.id.btn_location_popup_reject).performClick()
            // Declining frees the commit button at once. Agreeing keeps it disabled until the
            // request comes back.
            assertTrue(commit.isEnabled)
            commit.performClick()
            agree(activity, screen)
            waitUntil { commit.isEnabled }
            activity.findViewById<View>(R.id.btn_scan_charge).performClick()
            scan(screen, "15041010000101")
            agree(activity, screen)
            // After a scanned gun is agreed to, analysis stays off while the request is pending
            // and turns back on after it.
            assertEquals(false, analyzing(screen))
            waitUntil { analyzing(screen) == true }
        }
    }

    @Test
    fun failedStartShowsItsReasonAndRestartsTheCamera() {
        shadowOf(app).grantPermissions(CAMERA)
        logIn("13900000000")
        // Each gun number is paired with the toast its failed start must show.
        val reasons = mapOf(
            "15041099999901" to "设备不存在", "15041020000102" to "设备离线", "15041050000102" to "枪故障",
            "15041040000101" to "您的钱包余额不足30元，请先充值"
        )
        for (open in listOf(::scanTab, ::scanScreen)) {
            val (activity, screen) = open()
            for ((gun, reason) in reasons) {
                // Resetting toasts lets the wait see only this gun's message.
                ShadowToast.reset()
                scan(screen, gun)
                agree(activity, screen)
                assertEquals(false, analyzing(screen))
                waitUntil { ShadowToast.getTextOfLatestToast() != null }
                assertEquals(gun, reason, ShadowToast.getTextOfLatestToast())
                assertEquals(true, analyzing(screen))
            }
        }
        // None of the failed starts may open another screen.
        assertEquals(null, next())
    }
}
