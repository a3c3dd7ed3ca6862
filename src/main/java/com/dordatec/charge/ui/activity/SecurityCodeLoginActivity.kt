/*
 * Drives a phone-number and SMS-code sign-in screen. Views are looked up lazily by id, initView
 * routes their clicks into onClick, and initData reads the logout flag and builds the clickable
 * agreement sentence. Asking for a code starts a 60-second countdown on the code button alongside
 * a SecurityCodeApi post. Submitting checks the inputs and the agreement box, then login posts
 * phone, code and a device identifier, and on SuccStat 0 stores the phone in MMKV and opens
 * MainActivity. The countdown is kept in timer so onDestroy can cancel it.
 */
package com.dordatec.charge.ui.activity

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.github.gzuliyujiang.oaid.DeviceID
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.jaychang.st.SimpleText
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.SecurityCodeApi
import com.dordatec.charge.http.api.SecurityCodeLoginApi
import com.dordatec.charge.manager.ActivityManager
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.web.WebActivity
import com.dordatec.charge.widget.ClearEditText
import com.dordatec.charge.widget.RegexEditText
import com.dordatec.charge.widget.SubmitButton

import com.tencent.mmkv.MMKV

import timber.log.Timber

class SecurityCodeLoginActivity : AppActivity() {

    /**
     * Every view field is nullable and resolved on first use, so callers go through ?. and a
     * missing id turns that action into a no-op.
     */
    private val statusView: View? by lazy {
        findViewById(R.id.status_view_login)
    }

    private val btnBack: ImageView? by lazy {
        findViewById(R.id.btn_login_back)
    }

    private val etPhone: ClearEditText? by lazy {
        findViewById(R.id.et_login_phone)
    }

    private val etCode: RegexEditText? by lazy {
        findViewById(R.id.et_login_password)
    }

    private val btnSecurityCode: TextView? by lazy {
        findViewById(R.id.btn_login_security_code)
    }

    private val btnCommit: SubmitButton? by lazy {
        findViewById(R.id.btn_login_commit)
    }

    private val btnPasswordLogin: TextView? by lazy {
        findViewById(R.id.btn_password_login)
    }

    private val checkBox: AppCompatCheckBox? by lazy {
        findViewById(R.id.accb_login)
    }

    private val agreement: TextView? by lazy {
        findViewById(R.id.tv_security_code_agreement)
    }

    private val btnRegister: TextView? by lazy {
        findViewById(R.id.btn_register)
    }

    /**
     * Decides whether the back arrow also closes every other activity.
     */
    private var isLogout = false

    override fun getLayoutId(): Int {
        return R.layout.activity_security_code_login
    }

    override fun initView() {
        ImmersionBar.with(this)
            .statusBarView(statusView)
            .init()
        setOnClickListener(btnCommit, btnSecurityCode, btnPasswordLogin,
            btnRegister, btnBack)
        openDialog(true)
    }

    override fun initData() {
        // Defaults to false when the launching intent has no "logout" extra.
        isLogout = intent.getBooleanExtra("logout", false)
        // Both inputs are registered with the submit button as the main view; this step is skipped
        // entirely when btnCommit is not found.
        btnCommit?.let {
            InputTextManager.with(this)
                .addView(etPhone)
                .addView(etCode)
                .setMain(it)
                .build()
        }

        // Each first() picks the first occurrence of a bracketed title in the sentence, colours
        // and bolds it, and attaches a click that opens WebActivity with that document's page and
        // title.
        val text = SimpleText.from("我已阅读并同意《丝路新能用户协议》和《丝路新能隐私权政策》")
            .first("《丝路新能用户协议》")
            .textColor(R.color.c_ff2d5cc2)
            .bold().onClick(agreement) { _, _, _ ->
                WebActivity.start(this, "https://www.ev-portal.example/docs/useragree.html", "丝路新能用户协议")
            }
            .first("《丝路新能隐私权政策》")
            .textColor(R.color.c_ff2d5cc2)
            .bold().onClick(agreement) { _, _, _ ->
                WebActivity.start(this, "https://www.ev-portal.example/docs/privacy.html", "丝路新能隐私权政策")
            }
        agreement?.text = text
    }

    override fun onClick(view: View) {
        // Both fields are read before branching, so every click path works from the same snapshot
        // of the inputs.
        val phone = etPhone?.text.toString()
        val code = etCode?.text.toString()
        if (view == btnPasswordLogin) {
            startActivity(PasswordLoginActivity::class.java)
        }
        else if (view == btnCommit) {
            // Only emptiness is checked here; phone format and code correctness are judged by the
            // server's status codes in login.
            if (phone.isEmpty()) {
                etPhone?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                toast("手机号输入有误")
                return
            }
            if (code.isEmpty()) {
                etCode?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                toast("验证码输入有误")
                return
            }
            // A missing checkbox view skips this check; when the box exists and is unchecked, the
            // submit button is reset so it can be pressed again.
            if (checkBox != null && !checkBox!!.isChecked) {
                toast("请先勾选同意用户协议")
                btnCommit?.reset()
                return
            }
            login(phone, code)
        }
        else if (view == btnSecurityCode) {
            if (phone.isEmpty()) {
                etPhone?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                toast("手机号输入有误")
            } else {
                // Disabling the button blocks a second countdown and request until onFinish
                // re-enables it.
                btnSecurityCode?.isEnabled = false
                btnSecurityCode?.text = "60秒"
                // 60000 ms in total with ticks every 1000 ms; onTick gets the remaining
                // milliseconds, so 59400 becomes "59秒" through integer division.
                timer = object : CountDownTimer(60 * 1000, 1000) {
                    override fun onTick(time: Long) {
                        btnSecurityCode?.text = (time / 1000).toString() + "秒"
                    }
                    override fun onFinish() {
                        btnSecurityCode?.isEnabled = true
                        btnSecurityCode?.text = "重新发送"
                    }
                }
                // The countdown starts before the request is sent and runs to the end whatever the
                // server answers.
                timer?.start()
                getSecurityCode(phone)
            }
        }
        else if (view == btnRegister) {
            val intent = Intent(this, ChangePasswordActivity::class.java)
            intent.putExtra("from", "register")
            startActivity(intent)
        }
        else if (view == btnBack) {
            // When this screen was opened with the logout flag, every activity is closed after
            // this one finishes.
            finish()
            if (isLogout) {
                ActivityManager.getInstance().finishAllActivities()
            }
        }
    }

    /**
     * SuccStat 0 means the code was sent and moves focus to the code field; otherwise FailReason
     * 2, 1 and 500 each show a toast, while a null result or any other reason shows nothing.
     */
    private fun getSecurityCode(phone: String) {
        EasyHttp.post(this)
            .api(SecurityCodeApi().apply {
                setUserPhone(phone)
            })
            .request(object : HttpCallback<SecurityCodeApi.Result>(this) {
                override fun onSucceed(result: SecurityCodeApi.Result?) {
                    if (result != null && (result.SuccStat == 0)) {
                        etCode?.requestFocus()
                        toast("验证码已发出，请注意查收")
                    } else {
                        when(result?.FailReason) {
                            2 -> {
                               toast("您输入的手机号码不正确")
                            }
                            1 -> {
                                toast("您今天的验证码获取已达上限")
                            }
                            500 -> {
                                toast("系统错误，请稍后重试")
                            }
                            else -> {}
                        }
                    }
                }
            })
    }

    /**
     * Replaced each time a new countdown starts; kept only so onDestroy can cancel the current
     * one.
     */
    private var timer: CountDownTimer? = null

    private fun login(phone: String, code: String) {
        // Prefer the OAID; fall back to the Android ID when it is unsupported or empty
        val deviceId = if (DeviceID.supportedOAID(this)) {
            var oaid = DeviceID.getOAID()
            if (oaid.isEmpty()) {
                oaid = DeviceID.getAndroidID(this)
            }
            oaid
        } else {
            DeviceID.getAndroidID(this)
        }
        Timber.d("设备ID=$deviceId")
        EasyHttp.post(this)
            .api(SecurityCodeLoginApi().apply {
                setUserPhone(phone)
                setSecurityCode(code)
                setIdentifyId(deviceId)
            })
            .request(object : HttpCallback<SecurityCodeLoginApi.Result>(this) {
                override fun onSucceed(result: SecurityCodeLoginApi.Result?) {
                    // The phone and an is_just_login flag go into the default MMKV store before
                    // this screen finishes and MainActivity is started.
                    if (result != null && result.SuccStat == 0) {
                        val mmkv = MMKV.defaultMMKV()
                        mmkv.encode("user_phone", phone)
                        mmkv.encode("is_just_login", true)

                        btnCommit?.showSucceed()
                        finish()
                        startActivity(MainActivity::class.java)
                    } else {
                        // Any non-zero status resets the button first; SuccStat 2 (unregistered
                        // number) and 3 (wrong code) get toasts, and other values are silent.
                        btnCommit?.reset()
                        when(result?.SuccStat) {
                            2 -> {
                                toast("您输入的手机号码尚未注册")
                            }
                            3 -> {
                                toast("短信验证码错误")
                            }
                            else -> {}
                        }
                    }
                }

                // A failed request only resets the submit button so the user can submit again.
                override fun onFail(e: Exception?) {
                    btnCommit?.reset()
                }
            })
    }

    override fun onDestroy() {
        // Stops tick and finish callbacks from writing to the code button after the activity is
        // gone.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Unlike the back arrow, which closes other activities only when isLogout is set, the system
     * back action always finishes all activities.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ActivityManager.getInstance().finishAllActivities()
    }

}
