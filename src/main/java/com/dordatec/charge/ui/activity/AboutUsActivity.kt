/*
 * Shows an about page whose back button closes it and whose two rows open the privacy policy and
 * the user agreement. Each opens in WebActivity with a fixed address and title. initView sets a
 * white status bar and sends taps on all three views to onClick.
 */
package com.dordatec.charge.ui.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.gyf.immersionbar.ImmersionBar
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.web.WebActivity

class AboutUsActivity : AppActivity() {
    private val btnPrivacy by lazy { findViewById<RelativeLayout>(R.id.btn_about_us_privacy) }
    private val btnUser by lazy { findViewById<RelativeLayout>(R.id.btn_about_us_user) }
    private val btnBack by lazy { findViewById<ImageView>(R.id.btn_about_us_back) }
    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun initView() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true) //使用该属性,必须指定状态栏颜色
            .statusBarColor(R.color.white)
            .init()
        setOnClickListener(btnBack, btnUser, btnPrivacy)
    }

    override fun initData() {

    }

    override fun onClick(view: View) {
        // Views are compared by identity with the lazily found ones, so a tap on any other view
        // does nothing.
        if (view === btnBack) {
            finish()
        } else if (view === btnPrivacy) {
            WebActivity.start(
                this,
                "https://www.chargeportal.example/legal/privacy.html",
                "云帆充电隐私权政策"
            )
        } else if (view === btnUser) {
            WebActivity.start(
                this,
                "https://www.chargeportal.example/legal/useragree.html",
                "云帆充电用户协议"
            )
        }
    }
}
