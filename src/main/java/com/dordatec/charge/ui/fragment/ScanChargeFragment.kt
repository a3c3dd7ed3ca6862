/*
 * Runs a charging screen that takes a charger connector number, either from a QR code seen by the
 * camera or from typed input, then starts a charge for the logged-in phone. A scan result or a
 * commit click stores connectorId and phone in fields and opens ChargePopup. Confirming it calls
 * queryChargingOrderId, which either shows OrderPopup for a running order or calls
 * queryStartCharge. isScan switches between camera mode (false) and the manual input panel (true),
 * and startCamera does nothing while it is true. The lifecycle methods start, stop and release the
 * camera, and onResume asks for camera permission through CameraPopup when it is missing.
 */
package com.dordatec.charge.ui.fragment

import android.Manifest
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
import com.dordatec.charge.app.AppFragment
import com.dordatec.charge.http.api.ChargingOrderIdApi
import com.dordatec.charge.http.api.StartChargeApi
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.ui.activity.ChargingActivity
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.ui.activity.SecurityCodeLoginActivity
import com.dordatec.charge.widget.ClearEditText
import com.dordatec.charge.widget.SubmitButton
import com.tencent.mmkv.MMKV

class ScanChargeFragment : AppFragment<MainActivity>(), CameraScan.OnScanResultCallback {

    companion object {

        fun newInstance(): ScanChargeFragment {
            return ScanChargeFragment()
        }
    }

    /** 相机扫码类 */
    private var cameraScan: DefaultCameraScan? = null

    /**
     * True while the manual input panel is showing and the camera is stopped, false while
     * scanning; startCamera returns early whenever it is true.
     */
    private var isScan = false
    /**
     * Mirrors the last value passed to enableTorch; it starts false and flips on each torch click.
     */
    private var isTorch = false

    /**
     * Each view is looked up lazily on first use and may be null, so callers use safe calls.
     */
    private val statusView: View? by lazy { findViewById(R.id.status_view_charge) }
    private val btnScan: LinearLayout? by lazy { findViewById(R.id.btn_scan_charge) }
    private val ivScanImage: ImageView? by lazy { findViewById(R.id.iv_scan_charge_image) }
    private val tvScanHint: TextView? by lazy { findViewById(R.id.btn_scan_charge_hint) }
    private val llInput: LinearLayout? by lazy { findViewById(R.id.ll_scan_charge_input) }
    internal val btnCommit: SubmitButton? by lazy { findViewById(R.id.btn_scan_charge_input_commit) }
    private val etInput: ClearEditText? by lazy { findViewById(R.id.et_scan_charge_input) }
    private val btnTorch: LinearLayout? by lazy { findViewById(R.id.btn_scan_charge_torch) }
    private val preview: PreviewView? by lazy { findViewById(R.id.previewView) }

    override fun getLayoutId(): Int {
        return R.layout.fragment_sacn_charge
    }

    override fun initView() {
        setOnClickListener(btnScan, btnCommit, btnTorch)
    }

    override fun onClick(view: View) {
        // btnScan toggles between the two modes; each branch swaps the icon and hint, starts or
        // stops the camera and animates the input panel in or out.
        if (view == btnScan) {
            if(isScan) {
                // isScan must be cleared before startCamera is called, since startCamera returns
                // at once while isScan is true.
                isScan = false
                ivScanImage?.setImageResource(R.drawable.ic_scan_input)
                tvScanHint?.setText("输入枪编号")
                // 开启相机续扫
                startCamera()
                llInput?.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.window_top_out
                    )
                )
                llInput?.visibility = View.GONE
            } else {
                // Manual mode stops the camera here, and later startCamera calls from onResume or
                // a popup's cancel return early until this button clears isScan again.
                isScan = true
                ivScanImage?.setImageResource(R.drawable.ic_scan)
                tvScanHint?.setText("扫码充电")
                // 停止相机
                cameraScan?.stopCamera()
                // 显示输入框
                llInput?.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.window_top_in
                    )
                )
                llInput?.visibility = View.VISIBLE
            }
        } else if (view == btnCommit) {
            // The typed text becomes connectorId as entered, with none of the length handling that
            // scanned codes get.
            connectorId = etInput?.text.toString()
            // A missing phone reads as the default empty string, and an empty phone counts as
            // logged out.
            phone = MMKV.defaultMMKV().decodeString("user_phone", "")!!
            if(phone.isNotEmpty()){
                XPopup.Builder(getContext())
                    .dismissOnTouchOutside(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asCustom(ChargePopup(requireContext()))
                    .show()
            } else{
                // Without a phone the button is reset, the user is told to log in and the login
                // screen opens; no popup is shown.
                btnCommit?.reset()
                toast("扫码充电需要您的登录")
                startActivity(SecurityCodeLoginActivity::class.java)
            }
        } else if(view == btnTorch) {
            if(!isTorch) {
                isTorch = true
                cameraScan?.enableTorch(true)
            } else {
                isTorch = false
                cameraScan?.enableTorch(false)
            }
        }
    }

    override fun initData() {
        initCamera()
        // etInput is registered with InputTextManager only when btnCommit was found, because
        // setMain takes the non-null button.
        btnCommit?.let {
            InputTextManager.with(requireActivity())
                .addView(etInput)
                .setMain(it)
                .build();
        }
    }

    private fun initCamera() {
        // 初始化解码配置
        val decodeConfig = DecodeConfig()
        decodeConfig
            .setHints(DecodeFormatManager.QR_CODE_HINTS)  // 只识别二维码
            .setFullAreaScan(true)  // 全区域识别
            .setAreaRectRatio(0.8f) // 识别区域比例
            .setAreaRectVerticalOffset(0) // 识别区域垂直方向偏移量
            .setAreaRectHorizontalOffset(0) // 识别区域水平方向偏移量

        // 初始化 CameraScan
        cameraScan = DefaultCameraScan(this, preview!!)
        // preview!! makes the PreviewView a precondition, and without it this throws. The analyzer
        // decodes with the QR-only config above, and its results arrive in onScanResultCallback.
        cameraScan?.setVibrate(true)?.setNeedAutoZoom(true)?.setAnalyzer(MultiFormatAnalyzer(decodeConfig))
        // 设置分析结果的回调
        cameraScan?.setOnScanResultCallback(this)
    }

    internal fun startCamera(){
        // The camera stays stopped while the manual input panel is showing.
        if (isScan) return
        // Re-enabling analysis is needed because onScanResultCallback turns it off after each
        // result; if the camera was never built, initCamera creates it first.
        if (cameraScan != null) {
            // 重新开始图像分析
            cameraScan?.setAnalyzeImage(true)
            cameraScan?.startCamera()
        } else {
            initCamera()
            cameraScan?.startCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // 初始化状态栏
        ImmersionBar.with(this).statusBarView(statusView).init()
        // Each resume restarts scanning when permission is already held; otherwise CameraPopup
        // explains and asks.
        if (PermissionX.isGranted(context, Manifest.permission.CAMERA)) { // 开启预览
            startCamera()
        } else { // 申请权限
            XPopup.Builder(getContext())
                .dismissOnTouchOutside(false)
                .enableDrag(false)
                .hasShadowBg(true)
                .asCustom(CameraPopup(requireContext()))
                .show()
        }
    }

    override fun onPause() {
        // The camera is stopped on both pause and stop, and onDestroy then releases it.
        cameraScan?.stopCamera()
        super.onPause()
    }

    override fun onStop() {
        cameraScan?.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        cameraScan?.release()
        super.onDestroy()
    }

    inner class CameraPopup(context: Context) : BottomPopupView(context) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_camera
        }

        override fun onCreate() {
            super.onCreate()
            // Rejecting only closes the popup, so the preview stays off until permission is later
            // granted.
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                // The request result arrives later, and startCamera runs only if the permission is
                // granted.
                requestCameraPermission()
                dismiss()
            }
        }
    }

    inner class ChargePopup(context: Context) : BottomPopupView(context) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_charge
        }

        override fun onCreate() {
            super.onCreate()
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                // Cancelling a charge resumes scanning, because onScanResultCallback stopped it,
                // and frees the submit button of a typed number.
                startCamera()
                btnCommit?.reset()
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                // Confirming reads phone and connectorId as they stand now, set by the scan or the
                // commit click that opened this popup.
                openDialog(true)
                queryChargingOrderId(phone, connectorId)
                dismiss()
            }
            // Shows the connector number that the requests will send.
            findViewById<TextView>(R.id.tv_popup_gun_id)?.setText(connectorId)
        }
    }

    inner class OrderPopup(context: Context) : BottomPopupView(context) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_order
        }

        override fun onCreate() {
            super.onCreate()
            // Cancelling when an order is already running resumes scanning and resets the button,
            // as ChargePopup's cancel does.
            findViewById<TextView>(R.id.btn_location_popup_reject).setOnClickListener {
                startCamera()
                btnCommit?.reset()
                dismiss()
            }
            findViewById<TextView>(R.id.btn_location_popup_agree).setOnClickListener {
                // Confirming opens ChargingActivity for the running order without starting a new
                // charge.
                startActivity(ChargingActivity::class.java)
                dismiss()
            }
        }
    }

    /**
     * 申请相机权限
     */
    private fun requestCameraPermission() {
        // When the user has refused permanently, PermissionX offers a dialog leading to the app
        // settings. The request callback starts the camera only if every permission asked for,
        // here just CAMERA, was granted.
        PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA)
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList, "您拒绝了相机权限，请在应用设置里手动开启权限",
                    "好的",
                    "算了"
                )
            }
            .request { allGranted: Boolean, grantedList: List<String?>, deniedList: List<String?>? ->
                if (allGranted) {
                    // 开启预览
                    startCamera()
                } else {
                    toast("您拒绝了相机权限")
                }
            }
    }

    /**
     * [CameraScan.OnScanResultCallback]
     */
    override fun onScanResultCallback(result: Result?): Boolean {
        // Both the camera and the analysis stop, so no second result arrives while the popup is
        // open; startCamera turns them back on.
        cameraScan?.stopCamera()
        // 暂停图像分析
        cameraScan?.setAnalyzeImage(false)
        // 将扫描结果转换为枪编号
        connectorId = "0"
        // connectorId starts as "0" and changes only for lengths 12, 14 or above 14. For a
        // 20-character text, substring(6) keeps the last 14 characters. A 12-character text gets
        // "01" appended to make 14, and a 13-character text stays "0" yet still reaches
        // ChargePopup.
        if (result != null && result.text.isNotEmpty()) {
            if (result.text.length > 14) {
                connectorId = result.text.substring(result.text.length - 14)
            } else if (result.text.length == 12) {
                connectorId = result.text + "01"
            } else if (result.text.length == 14) {
                connectorId = result.text
            }
            // Same login check as the commit click, but here the button is not reset.
            phone = MMKV.defaultMMKV().decodeString("user_phone", "")!!
            if(phone.isNotEmpty()){
                XPopup.Builder(getContext())
                    .dismissOnTouchOutside(false)
                    .enableDrag(false)
                    .hasShadowBg(true)
                    .asCustom(ChargePopup(requireContext()))
                    .show()
                return true
            } else{
                toast("扫码充电需要您的登录")
                startActivity(SecurityCodeLoginActivity::class.java)
                return true
            }
        }
        // Reached only for a null or empty result.
        toast("扫码错误")
        return true
    }

    /**
     * phone and connectorId are shared between the entry points (scan or commit) and the popups
     * and requests; each entry point overwrites them before showing ChargePopup.
     */
    private var phone = ""
    private var connectorId = ""

    // 调用启动充电接口
    internal fun queryStartCharge(userPhone: String, connectorId: String){
        // userPhone and connectorId come in as arguments, passed on from the fields by
        // queryChargingOrderId; setBmsV always sends "12".
        EasyHttp.post(this)
            .api(
                StartChargeApi().apply {
                    setUserPhone(userPhone)
                    setBmsV("12")
                    setConnectorId(connectorId)
                }
            )
            .request(object : HttpCallback<StartChargeApi.Result?>(this) {
                override fun onSucceed(result: StartChargeApi.Result?) {
                    // The button is reset on every non-null answer before branching.
                    btnCommit?.reset()
                    if(result != null) {
                        if (result.SuccStat == 0) {
                            // 充电成功，进入充电页面
                            startActivity(ChargingActivity::class.java)
                        } else {
                            // 充电失败，重新开始扫码
                            startCamera()
                            // Each FailReason code from 0 to 12 has its own message; any other
                            // code shows nothing, though scanning has already restarted.
                            when (result.FailReason) {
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
                    }else{
                        // A null answer is handled like a network failure, so the button is reset
                        // again and the generic message is shown.
                        onFail(null)
                    }
                }

                override fun onFail(e: Exception?) {
                    startCamera()
                    btnCommit?.reset()
                    toast("充电未成功，请联系站内相关人员")
                }
            })
    }

    // 查询进行中的充电订单，没有则启动充电
    private fun queryChargingOrderId(userPhone: String, connectorId: String){
        // Only the phone is sent; connectorId is held for the queryStartCharge call in case no
        // running order is found.
        EasyHttp.post(this)
            .api(
                ChargingOrderIdApi().apply {
                    setUserPhone(userPhone)
                }
            )
            .request(object : HttpCallback<ChargingOrderIdApi.Result?>(this) {
                override fun onSucceed(result: ChargingOrderIdApi.Result?) {
                    if(result != null) {
                        // An existing order only counts when succStat is 0 and orderId is
                        // non-empty. Any other result goes straight to starting a new charge. A
                        // null result is handled as a failure.
                        if (result.SuccStat == 0 && result.orderId.length > 0) {
                            XPopup.Builder(context)
                                .dismissOnTouchOutside(false)
                                .enableDrag(false)
                                .hasShadowBg(true)
                                .asCustom(OrderPopup(requireContext()))
                                .show()
                        } else {
                            queryStartCharge(userPhone, connectorId)
                        }
                    } else {
                        onFail(null)
                    }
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
