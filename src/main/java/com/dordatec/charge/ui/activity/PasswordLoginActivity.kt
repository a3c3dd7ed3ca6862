/*
 * Handles password login: initView sets up the status bar and click handling, and initData links
 * the phone and password fields to the commit button and builds the agreement text with two
 * clickable titles that open WebActivity. onClick checks that both fields are filled and the
 * agreement box allows it before calling login. login posts PasswordLoginApi with a device
 * identifier. When SuccStat is 0 it saves the phone and a just-logged-in flag to MMKV and moves on
 * to MainActivity; otherwise it resets the commit button and shows a message for known codes.
 */
package com.dordatec.charge.ui.activity

import android.content.Intent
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
import com.dordatec.charge.http.api.PasswordLoginApi
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.web.WebActivity
import com.dordatec.charge.widget.ClearEditText
import com.dordatec.charge.widget.PasswordEditText
import com.dordatec.charge.widget.SubmitButton

import com.tencent.mmkv.MMKV

import timber.log.Timber

/**
 *    desc   : 密码登录
 */
class PasswordLoginActivity : AppActivity() {

    private val statusView by lazy { findViewById<View>(R.id.status_view_login) }

    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_login_back) }
    private val btnPhoneCertification by lazy { findViewById<TextView>(R.id.btn_phone_certification) }
    private val etPhone by lazy { findViewById<ClearEditText>(R.id.et_login_phone) }
    private val etPassword by lazy { findViewById<PasswordEditText>(R.id.et_login_password) }
    private val btnSecurityCode by lazy { findViewById<TextView>(R.id.btn_login_security_code) }
    private val btnCommit by lazy { findViewById<SubmitButton>(R.id.btn_login_commit) }
    private val agreement by lazy { findViewById<TextView>(R.id.tv_password_login_agreement) }
    private val checkBox by lazy { findViewById<AppCompatCheckBox>(R.id.accb_password_login) }
    private val btnRegister by lazy { findViewById<TextView>(R.id.btn_register) }

    private val btnCodeLogin by lazy { findViewById<TextView>(R.id.btn_code_login) }

    override fun getLayoutId(): Int {
        return R.layout.activity_password_login
    }

    override fun initView() {
        ImmersionBar.with(this).statusBarView(statusView).init()
        setOnClickListener(
            btnCommit,
            btnSecurityCode,
            btnBack,
            btnPhoneCertification,
            btnRegister,
            btnCodeLogin
        )
        openDialog(true)
    }

    override fun initData() {
        // InputTextManager is built only when the commit button exists in the layout, and it
        // receives the phone and password fields as its inputs.
        btnCommit?.let {
            InputTextManager.with(this)
                .addView(etPhone)
                .addView(etPassword)
                .setMain(it)
                .build()
        }
        // Each first(...) call selects that bracketed title within the sentence, and the color,
        // bold and click settings after it apply to that selection, so the two titles open
        // different pages.
        val text =
            SimpleText.from("我已阅读并同意《示例充电用户协议》和《示例充电隐私权政策》")
                .first("《示例充电用户协议》")
                .textColor(R.color.c_ff2d5cc2)
                .bold()
                .onClick(agreement) { _, _, _ ->
                    WebActivity.start(
                        this, "https://www.charging-app.example/docs/useragree.html",
                        "示例充电用户协议"
                    )
                }.first("《示例充电隐私权政策》")
                .textColor(R.color.c_ff2d5cc2)
                .bold()
                .onClick(agreement) { _, _, _ ->
                    WebActivity.start(
                        this, "https://www.charging-app.example/docs/privacy.html",
                        "示例充电隐私权政策"
                    )
                }
        agreement?.text = text
    }

    override fun onClick(view: View) {
        val phone = etPhone?.text.toString()
        val password = etPassword?.text.toString()

        // The clicked view is matched against the lazily found views, so each branch runs only for
        // its own button.
        when (view) {
            btnCommit -> {
                // Only emptiness is checked here, with phone before password, so an empty phone is
                // reported even if the password is also empty.
                if (phone.isEmpty()) {
                    etPhone?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
                    toast("手机号输入有误")
                } else if (password.isEmpty()) {
                    etPassword?.startAnimation(
                        AnimationUtils.loadAnimation(
                            this,
                            R.anim.shake_anim
                        )
                    )
                    toast("密码输入有误")
                } else {
                    // A missing check box does not block the login
                    if (checkBox?.isChecked != false) {
                        login(phone, password)
                    } else {
                        toast("请先勾选同意用户协议")
                        // The button is reset so it can be pressed again after the box is ticked,
                        // the same as after a failed request.
                        btnCommit?.reset()
                    }
                }
            }
            btnBack -> {
                finish()
            }
            // The forgot-password and register buttons open the same ChangePasswordActivity, told
            // apart only by the "from" extra ("forget" or "register").
            btnPhoneCertification -> {
                val intent = Intent(this, ChangePasswordActivity::class.java)
                intent.putExtra("from", "forget")
                startActivity(intent)
            }
            btnRegister -> {
                val intent = Intent(this, ChangePasswordActivity::class.java)
                intent.putExtra("from", "register")
                startActivity(intent)
            }
            btnCodeLogin -> {
                // Code login has no screen of its own here; finishing returns to whatever screen
                // started this one.
                finish()
            }
        }
    }

    private fun login(phone: String, password: String) {
        // Prefer the OAID, fall back to the Android ID
        val oaid = when (DeviceID.supportedOAID(this)) {
            true -> {
                // An empty OAID, even on a device that supports it, still falls back to the
                // Android ID.
                DeviceID.getOAID().ifEmpty { DeviceID.getAndroidID(this) }
            }
            else -> DeviceID.getAndroidID(this)
        }
        Timber.d("设备ID=${oaid}")
        EasyHttp.post(this)
            .api(PasswordLoginApi().apply {
                setUserPhone(phone)
                setPassword(password)
                setIdentifyId(oaid)
            })
            .request(object : HttpCallback<PasswordLoginApi.LoginResult>(this) {
                override fun onSucceed(result: PasswordLoginApi.LoginResult?) {
                    // A null result and a nonzero SuccStat both take the failure branch.
                    if (null != result && result.SuccStat == 0) {
                        val kv = MMKV.defaultMMKV()
                        kv.encode("user_phone", phone)
                        kv.encode("is_just_login", true)
                        btnCommit?.showSucceed()
                        // finish() only schedules this activity to close, so the following
                        // startActivity still runs and MainActivity opens.
                        finish()
                        startActivity(MainActivity::class.java)
                    } else {
                        btnCommit?.reset()
                        // Codes 1, 2 and 3 map to wrong password, locked account and unregistered
                        // number; a null result or any other code resets the button without a
                        // message.
                        when (result?.SuccStat) {
                            1 -> {
                                toast("密码输入错误")
                            }
                            2 -> {
                                toast("您的账号已被锁定!")
                            }
                            3 -> {
                                toast("您输入的手机号码尚未注册")
                            }
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    // On a network or parse failure the error is shown and the button is reset so
                    // the user can try again.
                    super.onFail(e)
                    btnCommit?.reset()
                }
            })
    }

}
