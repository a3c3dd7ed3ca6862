/*
 * Drives one screen that handles three flows chosen by the "from" intent extra: "reset" (current
 * password shown), "forget" and "register". initData shows or hides the current-password row and
 * registers the fields for that flow with InputTextManager. onClick checks the inputs in a fixed
 * order, then calls register or resetPassword. The code button starts a 60-second countdown and
 * requests an SMS code. Every request posts through EasyHttp, and a reply with SuccStat 0 goes on
 * to SecurityCodeLoginActivity.
 */
package com.dordatec.charge.ui.activity

import android.os.CountDownTimer
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.gzuliyujiang.oaid.DeviceID
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.RegisterApi
import com.dordatec.charge.http.api.ResetPasswordApi
import com.dordatec.charge.http.api.SecurityCodeApi
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.widget.PasswordEditText
import com.dordatec.charge.widget.SubmitButton

class ChangePasswordActivity : AppActivity() {

    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_change_password_back) }
    private val etCurrent by lazy { findViewById<PasswordEditText>(R.id.et_current_password) }
    private val etNew by lazy { findViewById<PasswordEditText>(R.id.et_new_password) }
    private val etNew2 by lazy { findViewById<PasswordEditText>(R.id.et_new_password2) }
    private val rlCurrent by lazy { findViewById<RelativeLayout>(R.id.rl_current_password) }
    private val divider by lazy { findViewById<View>(R.id.divider_current_password) }
    private val btnCommit by lazy { findViewById<SubmitButton>(R.id.btn_phone_password_commit) }
    private val etPhone by lazy { findViewById<EditText>(R.id.et_phone) }
    private val etCode by lazy { findViewById<EditText>(R.id.et_security_code) }
    private val btnCode by lazy { findViewById<TextView>(R.id.btn_phone_security_code) }
    private val tvTitle by lazy { findViewById<TextView>(R.id.tv_title) }

    /**
     * Set once in initData, then read again in onClick to decide whether the current password is
     * required and which API the commit button calls.
     */
    private var from: String = ""
    /**
     * Holds the running countdown so that onDestroy can cancel it and no tick touches the views
     * after the activity is gone.
     */
    private var timer: CountDownTimer? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_change_password
    }

    override fun initView() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(R.color.white)
            .init()

        setOnClickListener(btnBack, btnCommit, btnCode)
    }

    override fun initData() {
        // A missing extra gives null, and null.toString() yields "null", which matches no branch
        // below: the title stays as laid out, no fields are registered, and commit later calls
        // neither API.
        from = intent.getStringExtra("from").toString()
        when (from) {
            "reset" -> {
                tvTitle?.text = "修改登录密码"
                rlCurrent?.visibility = View.VISIBLE
                divider?.visibility = View.VISIBLE
                addInput(etCurrent, etPhone, etCode, etNew, etNew2)
            }
            "forget" -> {
                tvTitle?.text = "忘记密码"
                rlCurrent?.visibility = View.GONE
                divider?.visibility = View.GONE
                addInput(etPhone, etCode, etNew, etNew2)
            }
            "register" -> {
                tvTitle?.text = "注册"
                rlCurrent?.visibility = View.GONE
                divider?.visibility = View.GONE
                addInput(etPhone, etCode, etNew, etNew2)
            }
        }
    }

    /**
     * Does nothing if the commit button is not in the layout; otherwise each given field is added
     * to the builder, with btnCommit set as the main view.
     */
    private fun addInput(vararg views: TextView?) {
        val main = btnCommit ?: return
        val builder = InputTextManager.with(this)
        for (view in views) {
            builder.addView(view)
        }
        builder.setMain(main).build()
    }

    override fun onClick(view: View) {
        // Every field is read on each click, even for the back button. A view missing from the
        // layout gives the string "null", which is not empty, so its check below passes.
        val current = etCurrent?.text.toString()
        val new = etNew?.text.toString()
        val new2 = etNew2?.text.toString()
        val phone = etPhone?.text.toString()
        val code = etCode?.text.toString()

        when (view) {
            btnBack -> finish()
            btnCommit -> {
                // Validate the input fields before submitting
                if (phone.isEmpty()) {
                    val shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim)
                    etPhone?.startAnimation(shake)
                    toast("手机号输入有误")
                    return
                }
                if (code.isEmpty()) {
                    val shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim)
                    etCode?.startAnimation(shake)
                    toast("验证码输入有误")
                    return
                }

                if (from == "reset" && current.isEmpty()) {
                    val shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim)
                    etCurrent?.startAnimation(shake)
                    toast("当前密码输入有误")
                    btnCommit?.reset()
                    return
                }
                if (new.isEmpty()) {
                    val shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim)
                    etNew?.startAnimation(shake)
                    toast("新密码输入有误")
                    btnCommit?.reset()
                    return
                }
                if (new2.isEmpty()) {
                    val shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim)
                    etNew2?.startAnimation(shake)
                    toast("确认新密码输入有误")
                    btnCommit?.reset()
                    return
                }
                // Exact string comparison, so "abc1" and "abc1 " count as different and the submit
                // is refused.
                if (new != new2) {
                    toast("两次密码输入不一致")
                    btnCommit?.reset()
                    return
                }
                // "forget" and "reset" share resetPassword. The current password is checked above
                // but is not sent with the request.
                when (from) {
                    "register" -> register(phone, code)
                    "reset", "forget" -> resetPassword(phone, code)
                }

            }
            btnCode -> {
                if (phone.isEmpty()) {
                    val shake = AnimationUtils.loadAnimation(this, R.anim.shake_anim)
                    etPhone?.startAnimation(shake)
                    toast("手机号输入有误")
                    return
                }
                // Disabling the button first stops a second tap from starting another countdown
                // while one is running.
                btnCode?.isEnabled = false
                btnCode?.text = "60秒"
                timer = object : CountDownTimer(60000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division truncates, so 59400 ms left shows as "59".
                        btnCode?.text = "${millisUntilFinished / 1000}秒"
                    }

                    override fun onFinish() {
                        btnCode?.isEnabled = true
                        btnCode?.text = "重新发送"
                    }
                }
                timer?.start()
                // The code is requested right after the countdown starts, and it does not wait for
                // the reply. A failed request leaves the countdown running.
                getSecurityCode(phone)
            }
        }

    }

    private fun register(phone: String, code: String) {
        // Uses the OAID when it is supported and not empty, and otherwise falls back to the
        // Android ID. Either one is sent as the identify id.
        val oaid = if (DeviceID.supportedOAID(this)) {
            DeviceID.getOAID().ifEmpty { DeviceID.getAndroidID(this) }
        } else {
            DeviceID.getAndroidID(this)
        }
        EasyHttp.post(this)
            .api(RegisterApi().apply {
                setUserPhone(phone)
                // Reads etNew again when the request is built, so the value sent is the field's
                // text at that moment, not the `new` value checked in onClick.
                setPassword(etNew?.text.toString())
                setSecurityCode(code)
                setIdentifyId(oaid)
            }).request(object : HttpCallback<RegisterApi.Result>(this) {

                override fun onSucceed(result: RegisterApi.Result?) {
                    // A null result fails this check and goes to the else branch. There the button
                    // is reset, but no toast appears because a null FailReason matches no case.
                    if (result?.SuccStat == 0) {
                        toast("注册成功， 请重新登录")
                        startActivity(SecurityCodeLoginActivity::class.java)
                        finish()
                    } else {
                        btnCommit?.reset()
                        // Only codes 2, 3 and -1 show a message. Any other failure just resets the
                        // button.
                        when (result?.FailReason) {
                            2 -> toast("该手机号已经被注册")
                            3 -> toast("短信验证码错误")
                            -1 -> toast("系统繁忙，请稍后重试")
                        }
                    }

                }
            })
    }

    private fun resetPassword(phone: String, code: String) {
        EasyHttp.post(this)
            .api(ResetPasswordApi().apply {
                setUserPhone(phone)
                setPassword(etNew?.text.toString())
                setSecurityCode(code)
            }).request(object : HttpCallback<ResetPasswordApi.Result>(this) {

                override fun onSucceed(result: ResetPasswordApi.Result?) {
                    // Same success test as register: on success the user is sent to the SMS-code
                    // login screen and this activity finishes.
                    if (result?.SuccStat == 0) {
                        toast("密码修改成功， 请重新登录")
                        startActivity(SecurityCodeLoginActivity::class.java)
                        finish()
                    } else {
                        btnCommit?.reset()
                        // This flow has no "already registered" case, so only 3 and -1 show a
                        // message.
                        when (result?.FailReason) {
                            3 -> toast("短信验证码错误")
                            -1 -> toast("系统繁忙，请稍后重试")
                        }
                    }
                }
            })
    }
    /**
     * Requests an SMS verification code for the given phone number.
     */
    private fun getSecurityCode(phone: String) {
        EasyHttp.post(this)
            .api(SecurityCodeApi().apply {
                setUserPhone(phone)
            }).request(object : HttpCallback<SecurityCodeApi.Result>(this) {

                override fun onSucceed(result: SecurityCodeApi.Result?) {
                    if (result?.SuccStat == 0) {
                        // On success, focus moves to the code field so the user can type the code
                        // they received.
                        etCode?.requestFocus()
                        toast("验证码已发出，请注意查收")
                    } else {
                        // The failure codes here (1, 2, 500) differ from the ones for register and
                        // reset. A failure does not re-enable btnCode, so the user must wait for
                        // the countdown to end.
                        when (result?.FailReason) {
                            1 -> toast("您今天的验证码获取已达上限")
                            2 -> toast("您输入的手机号码不正确")
                            500 -> toast("系统错误，请稍后重试")
                        }
                    }
                }
            })
    }

    override fun onDestroy() {
        // The timer is cancelled before super.onDestroy so that onTick and onFinish cannot run
        // against a destroyed activity.
        timer?.cancel()
        super.onDestroy()
    }
}
