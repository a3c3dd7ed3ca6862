/*
 * Shows a feedback form and posts its text, together with the phone number stored in MMKV under
 * "user_phone", as a type 1 FeedbackApi request through EasyHttp. The commit button is registered
 * with InputTextManager alongside the text field, and then used as a status indicator. It shows
 * progress while the request runs, then error or success once the callback reports back.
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
import com.dordatec.charge.http.api.FeedbackApi
import com.dordatec.charge.manager.InputTextManager
import com.dordatec.charge.widget.SubmitButton
import com.tencent.mmkv.MMKV

class FeedbackActivity : AppActivity() {

    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_feedback_back) }
    private val etContent by lazy { findViewById<EditText>(R.id.et_feedback) }

    private val btnCommit by lazy { findViewById<SubmitButton>(R.id.btn_feedback_commit) }

    override fun getLayoutId(): Int = R.layout.activity_feedback

    override fun initView() {

        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).init()

        // The InputTextManager chain is built only when the commit button is found, with the text
        // field added and the button set as the main view.
        btnCommit?.let {
            InputTextManager.with(this)
                    .addView(etContent)
                    .setMain(it)
                    .build()
        }

        setOnClickListener(btnBack, btnCommit)
    }

    override fun initData() {
    }

    override fun onClick(view: View) {
        when (view) {
            btnBack -> finish()
            btnCommit -> addFeedback()
        }
    }

    private fun addFeedback() {
        val phone = MMKV.defaultMMKV().decodeString("user_phone")
        val content = etContent?.text.toString()

        // An empty text gets a toast and a reset of the button, so it can be pressed again, and no
        // request is sent.
        if (content.isEmpty()) {
            toast("反馈内容不能为空")
            btnCommit?.reset()
            return
        }

        // Progress is shown before the request starts, and each callback path below moves the
        // button out of that state with either showError or showSucceed.
        btnCommit?.showProgress()
        EasyHttp.post(this)
                .api(FeedbackApi().apply {
                    setType(1)
                    setContent(content)
                    setUserPhone(phone)
                })
                .request(object : HttpCallback<FeedbackApi.Feedback?>(this) {

                    override fun onSucceed(result: FeedbackApi.Feedback?) {
                        // Only a non-null result whose SuccStat is 0 counts as success. A null
                        // body or any other SuccStat is treated as failure, and FailReason is
                        // shown, which is null when the body itself is null.
                        if (result == null || result.SuccStat != 0) {
                            btnCommit?.showError()
                            toast(result?.FailReason)
                        } else {
                            btnCommit?.showSucceed()
                            toast("提交成功")
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // A request failure only switches the button to its error state and shows
                        // no toast here.
                        btnCommit?.showError()
                    }
                })
    }
}
