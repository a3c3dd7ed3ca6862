/*
 * Submits a real name and ID number, with the phone number stored under "user_phone", for
 * real-name verification, and shows the outcome on a SubmitButton. initView links both inputs to
 * the button through InputTextManager and sends back and commit taps to onClick. certification
 * checks that both fields are filled, switches the button to progress and posts CertificationApi,
 * then moves the button to its success or error state.
 */
package com.dordatec.charge.ui.activity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.CertificationApi
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.widget.SubmitButton
import com.tencent.mmkv.MMKV

class CertificationActivity : AppActivity() {
    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_certification_back) }
    private val etName by lazy { findViewById<EditText>(R.id.et_certification_name) }
    private val etId by lazy { findViewById<EditText>(R.id.et_certification_id) }
    private val btnCommit by lazy { findViewById<SubmitButton>(R.id.btn_certification_commit) }
    override fun getLayoutId(): Int {
        return R.layout.activity_certification
    }

    override fun initView() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true) //使用该属性,必须指定状态栏颜色
            .statusBarColor(R.color.white)
            .init()
        // The input manager is only built when the button exists in the layout.
        if (btnCommit != null) {
            InputTextManager.with(this)
                .addView(etId)
                .addView(etName)
                .setMain(btnCommit)
                .build()
        }
        setOnClickListener(btnBack, btnCommit)
    }

    override fun initData() {

    }

    override fun onClick(view: View) {
        if (view === btnBack) {
            finish()
        } else if (view === btnCommit) {
            certification()
        }
    }

    private fun certification() {
        val mmkv = MMKV.defaultMMKV();
        // The phone is not checked here; it goes into the request as read.
        val phone = mmkv.decodeString("user_phone");
        val name = etName?.text.toString()
        val idcard = etId?.text.toString()
        // Only emptiness is checked; resetting the button lets the user fix the field and tap
        // again.
        if (name.isEmpty()) {
            toast("真实姓名不能为空")
            btnCommit?.reset()
            return
        }
        if (idcard.isEmpty()) {
            toast("身份证号不能为空")
            btnCommit?.reset()
            return
        }
        // Progress is shown only once both fields pass, so a rejected submit never leaves the
        // button spinning.
        btnCommit?.showProgress()
        EasyHttp.post(this)
            .api(CertificationApi().apply {
                setUserIdNo(idcard)
                setUserRealName(name)
                setUserPhone(phone)
            })
            .request(object : HttpCallback<CertificationApi.Result?>(this) {
                override fun onSucceed(result: CertificationApi.Result?) {
                    //  返回码 0 代表实名认证成功
                    if (result != null && result.SuccStat == 0) {
                        btnCommit?.showSucceed()
                        toast("实名认证成功")
                    } else {
                        // A null result or nonzero code shows the error state and the server's
                        // failReason.
                        btnCommit?.showError()
                        toast(result?.FailReason)
                    }
                }

                // A request that fails outright shows a fixed message rather than a server reason.
                override fun onFail(e: Exception?) {
                    toast("实名认证失败")
                    btnCommit?.showError()
                }
            })
    }
}
