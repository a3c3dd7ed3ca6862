/*
 * Starts a charge from a scanned QR code or from a connector number typed into an input panel,
 * asking the server only after the user confirms. A scan result or a commit click fills
 * connectorId and reads the stored phone; if a phone is stored, ChargePopup asks for confirmation,
 * otherwise the login screen opens. Agreeing calls queryChargingOrderId, which shows OrderPopup
 * when an order already exists and otherwise hands over to queryStartCharge. The camera is stopped
 * on pause, stop, a scan result or while the input panel shows. It is restarted on resume and
 * after every decline or failure, with CameraPopup standing in front of the permission request.
 */
package com.dordatec.charge.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.google.zxing.Result
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.king.zxing.CameraScan
import com.king.zxing.DecodeConfig
import com.king.zxing.DecodeFormatManager
import com.king.zxing.DefaultCameraScan
import com.king.zxing.analyze.MultiFormatAnalyzer
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.permissionx.guolindev.PermissionX
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.ChargingOrderIdApi
import com.dordatec.charge.http.api.StartChargeApi
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.widget.ClearEditText
import com.dordatec.charge.widget.SubmitButton
import com.tencent.mmkv.MMKV

/**
 * Receives each decoded code from cameraScan through onScanResultCallback.
 */
class ScanChargeActivity : AppActivity(), CameraScan.OnScanResultCallback {
    private val statusView: View? by lazy { findViewById(R.id.status_view_charge) }
    private val btnScan: LinearLayout? by lazy { findViewById(R.id.btn_scan_charge) }
    private val ivScanImage: ImageView? by lazy { findViewById(R.id.iv_scan_charge_image) }
    private val tvScanHint: TextView? by lazy { findViewById(R.id.btn_scan_charge_hint) }
    private val llInput: LinearLayout? by lazy { findViewById(R.id.ll_scan_charge_input) }
    val btnCommit: SubmitButton? by lazy { findViewById(R.id.btn_scan_charge_input_commit) }
    private val etInput: ClearEditText? by lazy { findViewById(R.id.et_scan_charge_input) }
    private val btnTorch: LinearLayout? by lazy { findViewById(R.id.btn_scan_charge_torch) }
    private val preview: PreviewView? by lazy { findViewById(R.id.previewView) }
    private val btnBack: ImageView? by lazy { findViewById(R.id.btn_scan_charge_back) }

    /**
     * Stays null until initCamera runs; startCamera rebuilds it if it is still null.
     */
    private var cameraScan: DefaultCameraScan? = null

    /**
     * Set from storage just before ChargePopup shows and read again when the user agrees, so both
     * queries use the number that was confirmed.
     */
    private var phone: String = ""
    /**
     * Holds the number shown in ChargePopup and sent to queryStartCharge; it is overwritten by
     * every scan and every commit click.
     */
    private var connectorId: String = ""

    /**
     * True while the manual input panel is visible; only onClick sets or clears it, and
     * startCamera refuses to run while it is true.
     */
    private var isScan = false
    /**
     * Mirrors the torch state so each torch click flips it.
     */
    private var isTorch = false


    override fun getLayoutId(): Int = R.layout.activity_sacn_charge

    override fun initView() {
        setOnClickListener(btnScan, btnCommit, btnTorch, btnBack)
    }

    override fun initData() {
        initCamera()
        btnCommit?.let { button ->
            InputTextManager.with(this)
                .addView(etInput)
                .setMain(button)
                .build()
        }
    }

    private fun initCamera() {
        val config = DecodeConfig()
        config.setHints(DecodeFormatManager.QR_CODE_HINTS)
            .setFullAreaScan(true) // 设置允许识别指定区域之外的码
            .setAreaRectRatio(0.8f) // 设置识别区域比例
            .setAreaRectVerticalOffset(0) // 设置识别区域垂直方向偏移量
            .setAreaRectHorizontalOffset(0) // 设置识别区域水平方向偏移量

        // The !! throws if the layout has no previewView, because the scanner cannot run without a
        // preview surface.
        cameraScan = DefaultCameraScan(this, preview!!)
        cameraScan?.setVibrate(true)
            ?.setNeedAutoZoom(true)// 设置自动缩放
            ?.setAnalyzer(MultiFormatAnalyzer(config))
        cameraScan?.setOnScanResultCallback(this)
    }

    @SuppressLint("RestrictedApi")
    fun startCamera() {
        // The camera stays stopped while the manual input panel is showing.
        if (isScan) return
        if (cameraScan != null) {
            // Analysis must be switched back on because onScanResultCallback turns it off;
            // otherwise the restarted camera would show frames but decode nothing.
            cameraScan?.setAnalyzeImage(true)
            cameraScan?.startCamera()
        } else {
            // Handles a call that comes before initData, or after cameraScan was lost, by building
            // the scanner first.
            initCamera()
            cameraScan?.startCamera()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onClick(view: View) {
        // The scan button toggles between camera scanning and the typed-number panel, swapping its
        // icon and hint to offer the other mode.
        if (view === btnScan) {
            if (isScan) {
                // Cleared before startCamera, which would otherwise return at once.
                isScan = false
                ivScanImage?.setImageResource(R.drawable.ic_scan_input)
                tvScanHint?.text = "输入枪编号"

                startCamera()

                llInput?.startAnimation(
                    AnimationUtils.loadAnimation(
                        this,
                        R.anim.window_scale_out,
                    )
                )
                llInput?.visibility = View.GONE
            } else {
                // Set first, so that a later onResume does not restart the camera behind the input
                // panel.
                isScan = true
                ivScanImage?.setImageResource(R.drawable.ic_scan)
                tvScanHint?.text = "扫码充电"

                cameraScan?.stopCamera()

                llInput?.startAnimation(
                    AnimationUtils.loadAnimation(
                        this,
                        R.anim.window_scale_in,
                    )
                )
                llInput?.visibility = View.VISIBLE
            }

        } else if (view === btnCommit) {
            // If the field has no text object, connectorId becomes the literal string "null" and
            // is sent as such.
            etInput?.text?.let {
                connectorId = it.toString()
            } ?: run {
                connectorId = "null"
            }
            // The default of "" makes an absent key count as not logged in, so the !! only guards
            // the declared nullable return.
            phone = MMKV.defaultMMKV().decodeString("user_phone", "")!!
            if (phone.isNotEmpty()) {
                XPopup.Builder(this)
                    .dismissOnTouchOutside(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asCustom(ChargePopup(this))
                    .show()
            } else {
                // Without a popup nothing else would reset the button, so it is released here
                // before the login screen opens.
                btnCommit?.reset()
                toast("扫码充电需要您的登录")
                startActivity(SecurityCodeLoginActivity::class.java)
            }
        } else if (view === btnTorch) {
            if (isTorch) {
                isTorch = false
                cameraScan?.enableTorch(false)
            } else {
                isTorch = true
                cameraScan?.enableTorch(true)
            }
        } else if (view === btnBack) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ImmersionBar.with(this)
            .statusBarView(statusView)
            .init()

        // The camera starts on every resume, to pair with the stops in onPause and onStop, unless
        // the input panel is showing. Without the permission, the rationale popup is shown instead
        // of requesting straight away.
        if (PermissionX.isGranted(this, Manifest.permission.CAMERA)) {
            startCamera()
        } else {
            XPopup.Builder(this)
                .dismissOnTouchOutside(false)
                .enableDrag(false)
                .hasShadowBg(true)
                .asCustom(CameraPopup(this))
                .show()
        }
    }

    override fun onPause() {
        // The camera is stopped in both onPause and onStop; onResume restarts it whichever of them
        // ran.
        cameraScan?.stopCamera()
        super.onPause()
    }

    override fun onStop() {
        cameraScan?.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the scanner's camera resources when the screen is destroyed.
        cameraScan?.release()
        super.onDestroy()
    }

    /**
     * Explains why the camera is needed before the system request. Rejecting only dismisses, so
     * the camera stays off and the popup shows again on the next resume.
     */
    inner class CameraPopup(context: Context) : BottomPopupView(context) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_camera
        }

        override fun onCreate() {
            super.onCreate()
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                requestCameraPermission()
                dismiss()
            }
        }
    }

    private fun requestCameraPermission() {
        // If the user has denied the permission for good, onForwardToSettings offers a dialog that
        // leads to the app settings. A grant starts the camera at once, without waiting for a
        // resume.
        PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA)
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "您拒绝了相机权限，请在应用设置里手动开启权限",
                    "好的",
                    "算了"
                )
            }
            .request { allGranted, _, _ ->
                if (allGranted) {
                    startCamera()
                } else {
                    toast("您拒绝了相机权限")
                }
            }
    }

    /**
     * Shown when the user already has a charging order. Agreeing opens ChargingActivity; rejecting
     * brings scanning back and frees the submit button.
     */
    inner class OrderPopup(context: Context) : BottomPopupView(context) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_order
        }

        override fun onCreate() {
            super.onCreate()
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                startCamera()
                btnCommit?.reset()
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                startActivity(ChargingActivity::class.java)
                dismiss()
            }
        }
    }

    /**
     * Confirms the connector number before any request is sent. The query uses phone and
     * connectorId as they stand when agree is tapped.
     */
    inner class ChargePopup(context: Context) : BottomPopupView(context) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_charge
        }

        override fun onCreate() {
            super.onCreate()
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                // Declining restarts the camera, because a scan result stopped it, and frees the
                // submit button of a typed number.
                startCamera()
                btnCommit?.reset()
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                openDialog(true)

                queryChargingOrderId(phone, connectorId)

                dismiss()
            }
            // Filled in after the click handlers, so the popup shows the number that the query
            // will use.
            findViewById<TextView>(R.id.tv_popup_gun_id)?.text = connectorId
        }
    }

    /**
     * Stops the camera and analysis first, so no further results arrive while a popup is open. On
     * a null or empty result the camera stays stopped until the next resume.
     */
    override fun onScanResultCallback(result: Result?): Boolean {
        cameraScan?.stopCamera()
        cameraScan?.setAnalyzeImage(false)
        // The default for text lengths that match no branch below; for example, a 13-character
        // code leaves connectorId as "0".
        connectorId = "0"
        result?.let {
            if (result.text.isNotEmpty()) {
                // Each branch reduces the code to 14 characters. A 20-character code keeps its
                // last 14 characters, a 12-character code gains "01" to reach 14, and a
                // 14-character code is used as it is.
                if (result.text.length > 14) {
                    connectorId = result.text.substring(result.text.length - 14)
                } else if (result.text.length == 12) {
                    connectorId = result.text + "01"
                } else if (result.text.length == 14) {
                    connectorId = result.text
                }

                phone = MMKV.defaultMMKV().decodeString("user_phone", "")!!
                if (phone.isNotEmpty()) {
                    XPopup.Builder(this)
                        .dismissOnTouchOutside(false)
                        .enableDrag(false)
                        .hasShadowBg(true)
                        .asCustom(ChargePopup(this))
                        .show()
                } else {
                    toast("扫码充电需要您的登录")
                    // Scanning resumes when the user comes back from login, because onResume
                    // restarts the camera.
                    startActivity(SecurityCodeLoginActivity::class.java)
                }
                return true
            }
        }
        toast("扫码错误")
        return true
    }

    /**
     * Sends the start request for the confirmed connector and releases the submit button on every
     * outcome. SuccStat 0 opens ChargingActivity; any other value restarts scanning and shows the
     * message for FailReason 0 to 12. Other reason codes show nothing, and a null result is
     * handled as a failure.
     */
    fun queryStartCharge(userPhone: String, connectorId: String) {
        EasyHttp.post(this)
            .api(StartChargeApi().apply {
                setUserPhone(userPhone)
                setConnectorId(connectorId)
                setBmsV("12")
            })
            .request(object : HttpCallback<StartChargeApi.Result>(this@ScanChargeActivity) {
                override fun onSucceed(result: StartChargeApi.Result?) {
                    btnCommit?.reset()
                    result?.let {
                        if (it.SuccStat == 0) {
                            startActivity(ChargingActivity::class.java)
                        } else {
                            startCamera()
                            when (it.FailReason) {
                                0 -> toast("充电未成功，请联系站内相关人员")
                                1 -> toast("未插枪")
                                2 -> toast("设备离线")
                                3 -> toast("您尚未充值，启动充电须保证钱包金额不低于30元")
                                4 -> toast("余额不足")
                                5 -> toast("您的钱包余额不足30元，请先充值")
                                6 -> toast("启动超时")
                                7 -> toast("已经在充电")
                                8 -> toast("枪故障")
                                9 -> toast("桩故障")
                                10 -> toast("设备不匹配")
                                11 -> toast("设备不存在")
                                12 -> toast("请重新插枪")
                                else -> {}
                            }
                        }
                    } ?: onFail(null)
                }

                override fun onFail(e: Exception?) {
                    startCamera()
                    btnCommit?.reset()
                    toast("充电未成功，请联系站内相关人员")
                }
            })
    }

    /**
     * Asks whether the user already has a charging order, so that a second charge is not started.
     * It passes connectorId on to queryStartCharge only when no order is reported.
     */
    private fun queryChargingOrderId(userPhone: String, connectorId: String) {
        EasyHttp.post(this)
            .api(ChargingOrderIdApi().apply {
                setUserPhone(userPhone)
            })
            .request(object : HttpCallback<ChargingOrderIdApi.Result>(this@ScanChargeActivity) {
                override fun onSucceed(result: ChargingOrderIdApi.Result?) {
                    result?.let { it ->
                        if (it.SuccStat == 0 && it.orderId.isNotEmpty()) {
                            XPopup.Builder(this@ScanChargeActivity)
                                .dismissOnTouchOutside(false)
                                .enableDrag(false)
                                .hasShadowBg(true)
                                .asCustom(OrderPopup(this@ScanChargeActivity))
                                .show()
                        } else {
                            queryStartCharge(userPhone, connectorId)
                        }
                    } ?: onFail(null)
                }

                // No answer: scanning resumes and the button resets, as when a start fails.
                override fun onFail(e: Exception?) {
                    startCamera()
                    btnCommit?.reset()
                    toast("充电未成功，请联系站内相关人员")
                }
            })
    }
}
