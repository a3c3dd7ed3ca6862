/*
 * Shows live charging progress for one order and runs the stop-charge flow. initData starts a 5 s
 * timer that first looks up the user's active order id, using the phone stored in MMKV, and then
 * polls that order's charging status to update the battery view and text fields. Confirming stop
 * in the bottom popup cancels that poll, shows a loading dialog that can't be dismissed, and
 * starts a second 5 s timer that resends the stop request. Stop replies either finish the screen
 * or trigger an order id check that ends the flow. orderId, stopCount and both timers are shared
 * between timer tasks and HTTP callbacks.
 */
package com.dordatec.charge.ui.activity

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.core.CenterPopupView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.ChargingOrderIdApi
import com.dordatec.charge.http.api.ChargingStatusApi
import com.dordatec.charge.http.api.StopChargeApi
import com.dordatec.charge.widget.BatteryView
import com.tencent.mmkv.MMKV
import java.util.Timer
import java.util.TimerTask
import okhttp3.Call

class ChargingActivity : AppActivity() {

    private val batteryView: BatteryView? by lazy { findViewById(R.id.cpv_charging_progress) }
    private val tvProgress: TextView? by lazy { findViewById(R.id.tv_charging_progress) }
    private val tvMoney: TextView? by lazy { findViewById(R.id.tv_charging_money) }
    private val tvPower: TextView? by lazy { findViewById(R.id.tv_charging_power) }
    private val tvCurrent: TextView? by lazy { findViewById(R.id.tv_charging_current) }
    private val tvVoltage: TextView? by lazy { findViewById(R.id.tv_charging_voltage) }
    private val tvTime: TextView? by lazy {  findViewById(R.id.tv_charging_used_time) }
    private val tvStatus: TextView? by lazy {  findViewById(R.id.tv_charging_status) }
    private val btnStop: LinearLayout? by lazy {  findViewById(R.id.btn_charging_stop) }
    private val btnBack: ImageView? by lazy {  findViewById(R.id.btn_charging_back) }

    private var stopTimer: Timer? = null
    /**
     * Created with the activity and cancelled when stop is confirmed or in onDestroy. A cancelled
     * java.util.Timer cannot schedule again, so the status poll runs at most once per activity
     * instance.
     */
    private var timer : Timer = Timer()
    /**
     * Never reset in this class, so it counts every stop attempt over the activity's lifetime.
     */
    private var stopCount = 0
    private var stopDialog: CenterPopupView? = null

    /**
     * "-1" means no order is known yet. queryChargingOrderId sets it from an HTTP callback, and
     * the timer task reads it on each tick.
     */
    var orderId: String = "-1"

    override fun getLayoutId(): Int {
        return R.layout.activity_charging
    }

    override fun initView() {
        ImmersionBar
            .with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.c_333)
            .init()
        // Starts empty with the low-power look until a status reply with positive usedPower
        // arrives.
        batteryView?.setLevelHeight(0)
        batteryView?.setLowerPower()

        setOnClickListener(btnBack, btnStop)
    }

    override fun initData() {
        val userPhone = MMKV.defaultMMKV().decodeString("user_phone")
        // A missing or empty extra is mapped to the "-1" placeholder so the poll looks the order
        // up instead.
        orderId = intent.getStringExtra("orderId") ?: "-1"
        if (orderId.isEmpty()){
            orderId = "-1"
        }
        // Poll every 5 s: look up the order id until one is known, then its charging status
        timer.schedule(object : TimerTask(){
            override fun run() {
                // Needs a phone number stored under user_phone, because the value is
                // force-unwrapped here.
                if (orderId == "-1"){
                    queryChargingOrderId(userPhone!!)
                }else{
                    queryChargingStatus(orderId)
                }
            }
        },0,5000)
    }

    override fun onClick(view: View) {
        when(view) {
            btnBack -> finish()
            btnStop -> {
                XPopup.Builder(this)
                    .dismissOnTouchOutside(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asCustom(StopChargePopup(this))
                    .show()
            }
        }
    }

    /**
     * Bottom confirmation popup. Reject only closes it, while agree replaces the status poll with
     * the stop retry loop.
     */
    inner class StopChargePopup(context: Context) : BottomPopupView(context) {
        override fun onCreate() {
            super.onCreate()
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                // The status poll is cancelled first so it stops sending requests while the stop
                // loop runs. The new timer fires at once (delay 0) and then every 5 s.
                timer.cancel()
                stopTimer = Timer()
                stopTimer?.schedule(object : TimerTask(){
                    override fun run() {
                        stopCharging(orderId)
                    }
                },0,5000)
                // The loading dialog ignores outside touches and the back key. onBackPressed also
                // checks it to refuse leaving while stopping.
                stopDialog = XPopup.Builder(this@ChargingActivity)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asLoading("正在结束充电")
                stopDialog?.show()
                dismiss()
            }
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_stop_charge
        }
    }

    private fun queryChargingOrderId(userPhone : String) {
        EasyHttp.post(this)
            .api(ChargingOrderIdApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<ChargingOrderIdApi.Result?>(this) {
                override fun onSucceed(result: ChargingOrderIdApi.Result?) {
                    // Only a non-empty id is adopted. Otherwise orderId stays "-1" and the next
                    // tick asks again.
                    if (result != null && !result.orderId.isNullOrEmpty()){
                        orderId = result.orderId
                    }
                }
            })
    }

    private fun queryChargingStatus(orderId : String) {
        EasyHttp.post(this)
            .api(ChargingStatusApi().apply {
                setOrderId(orderId)
            })
            .request(object : HttpCallback<ChargingStatusApi.Result?>(this) {
                override fun onSucceed(result: ChargingStatusApi.Result?) {
                    // Replies are ignored unless SuccStat is 0 and usedPower is above zero. For
                    // example, usedPower 0.0 leaves the previous values on screen.
                    if (result != null && result.SuccStat == 0 && result.usedPower!! > 0.0){
                        tvTime?.text = "已充: ${result.usedTime!!}分钟"
                        // soc arrives as a string and is parsed to an integer, so "45" sets the
                        // battery level to 45.
                        val soc = result.soc?.toInt()!!
                        batteryView?.setLevelHeight(soc)
                        tvProgress?.text = result.soc
                        tvVoltage?.text = "${result.voltage}V"
                        tvMoney?.text = "${result.totalMoney}"
                        tvCurrent?.text = "${result.current}A"
                        tvPower?.text = "${result.usedPower}"
                        if (soc > 0){
                            tvStatus?.text = "正在充电中..."
                        }
                        // The boundary is inclusive: soc 20 keeps the low-power style and 21
                        // switches to online.
                        if (soc <= 20){
                            batteryView?.setLowerPower()
                        }else{
                            batteryView?.setOnline()
                        }
                    }
                }

                override fun onEnd(call: Call?) {
                    super.onEnd(call)
                }
            })
    }

    /**
     * Sends one stop request. The connector id is the first 14 characters of the order id, so the
     * order id must be at least 14 characters long.
     */
    fun stopCharging(orderId: String) {
        // Counts stop attempts made by the 5 s retry timer. The first reply with succStat 0
        // triggers an order id check, and so does each one after the fifth attempt, where the
        // check gives up.
        stopCount++
        openDialog(false)
        hideDialog()
        val phone = MMKV.defaultMMKV().decodeString("user_phone")
        EasyHttp.post(this)
            .api(StopChargeApi().apply {
                setOrderId(orderId)
                setUserPhone(phone)
                setConnectorId(orderId.substring(0,14))
            })
            .request(object : HttpCallback<StopChargeApi.Result?>(this) {
                override fun onSucceed(result: StopChargeApi.Result?) {
                    // Any SuccStat other than 0 counts as charging ended, including a null result,
                    // because null != 0 is true.
                    if (result?.SuccStat != 0){
                        toast("充电已结束")
                        finish()
                    }else{
                        if (stopCount == 1 || stopCount > 5){
                            stopChargingOrderId(phone!!)
                        }
                    }

                }
            })
    }

    /**
     * Both timers are cancelled so no task keeps firing requests after the activity is gone.
     */
    override fun onDestroy() {
        stopTimer?.cancel()
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Asks the server whether the user still has an order. An empty or missing id is taken to mean
     * charging has ended, and the screen moves to OrdersActivity.
     */
    fun stopChargingOrderId(userPhone: String) {
        openDialog(false)
        EasyHttp.post(this)
            .api(ChargingOrderIdApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<ChargingOrderIdApi.Result?>(this) {

                override fun onSucceed(result: ChargingOrderIdApi.Result?) {
                    if (result?.orderId.isNullOrEmpty()){
                        stopDialog?.dismiss()
                        stopTimer?.cancel()
                        finish()
                        startActivity(OrdersActivity::class.java)
                    }else{
                        // On the first attempt (stopCount 1) nothing happens here, so the stop
                        // timer keeps retrying. From the sixth attempt the loop stops, and the
                        // failure toast leaves the user on this screen.
                        if (stopCount > 5){
                            stopTimer?.cancel()
                            stopDialog?.dismiss()
                            toast("结束充电失败，请稍后重试")
                        }
                    }
                }
            })
    }

    /**
     * Back is refused only while the stop loading dialog is showing.
     */
    override fun onBackPressed() {
        if (stopDialog?.isShow == true){
            toast("正在结束充电操作，暂无法回退")
        }else{
            super.onBackPressed()
        }
    }
}
