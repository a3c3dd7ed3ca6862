/*
 * Lets a user write a text review with a star rating for a station and post it to the server. The
 * back button closes the screen, and the commit button starts the submission. Submission reads the
 * stored user phone from MMKV, checks the text, and builds an AddCommentApi request with the
 * current time. The SubmitButton then moves from progress to succeeded or error, depending on the
 * HTTP callback.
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
import com.dordatec.charge.http.api.AddCommentApi
import com.dordatec.charge.widget.SubmitButton
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import per.wsj.library.AndRatingBar

class PostCommentActivity: AppActivity() {

    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_post_comment_back) }
    private val etContent by lazy { findViewById<EditText>(R.id.et_post_comment) }
    private val btnCommit by lazy { findViewById<SubmitButton>(R.id.btn_post_comment_commit) }
    private val ratingBar by lazy { findViewById<AndRatingBar>(R.id.rb_post_comment) }

    /**
     * Both buttons go to the single onClick handler below; the status bar is white and the layout
     * fits the system windows.
     */
    override fun initView() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).init()

        setOnClickListener(btnBack, btnCommit)
    }

    override fun onClick(view: View) {
        if (view == btnBack){
            finish()
        } else if (view == btnCommit) {
            addComment()
        }
    }

    private fun addComment() {
        val userPhone = MMKV.defaultMMKV().decodeString("user_phone")
        var content = etContent?.text.toString()
        // Empty text resets the commit button and returns, so no request is sent and the button
        // never shows progress.
        if (content.isEmpty()) {
            toast("评价内容不能为空")
            btnCommit?.reset()
            return
        }
        // Falls back to 121 when the launching intent carries no "stationId" extra.
        var stationId = intent.getIntExtra("stationId", 121)

        // Uses the device clock; the pattern gives a 19-character string such as "yyyy-MM-dd
        // HH:mm:ss" filled in.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()).toString()
        btnCommit?.showProgress()
        EasyHttp.post(this)
            .api(AddCommentApi().apply {
                setCommitTime(dateFormat)
                setContent(content)
                setUserPhone(userPhone)
                // the stars the user picked, not the bar's total star count
                setStar(ratingBar?.rating?.toInt())
                setStationId(stationId)
            })
            .request(object : HttpCallback<AddCommentApi.Result>(this){
                // Only means the call returned: the button shows success even when SuccStat is
                // non-zero, which gets the failure toast.
                override fun onSucceed(result: AddCommentApi.Result?) {
                    btnCommit?.showSucceed()
                    if (result?.SuccStat == 0) {
                        toast("评论提交成功")
                    } else {
                        toast("评论提交失败")
                    }
                }

                override fun onFail(e: Exception?) {
                    btnCommit?.showError()
                    toast("评论提交失败")
                }

            })
    }

    override fun getLayoutId(): Int = R.layout.activity_post_comment

    override fun initData() {

    }

}
