/*
 * Settings screen that sends taps to password change, certification, logout or back. initView
 * registers the four lazily found views with the shared click handler, and onClick picks the
 * action by comparing the tapped view with each one. Logout deletes the stored session keys from
 * the default MMKV store, opens the security-code login screen, and then calls finishAllActivities
 * with MainActivity's class.
 */
package com.dordatec.charge.ui.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.http.api.UserRealInfoApi
import com.dordatec.charge.manager.ActivityManager
import com.tencent.mmkv.MMKV

/**
 * 设置页面
 */
class SetupActivity : AppActivity() {

    /**
     * Each view is looked up on first use, so none may be read before the layout from getLayoutId
     * is set; the nullable type means a missing id yields null, not an exception.
     */
    private val btnChangePassword by lazy { findViewById<RelativeLayout?>(R.id.btn_set_up_change_password) }
    private val btnCertification by lazy { findViewById<RelativeLayout?>(R.id.btn_set_up_certification) }
    private val btnLogout by lazy { findViewById<TextView?>(R.id.btn_setup_logout) }
    private val btnBack by lazy { findViewById<ImageView?>(R.id.btn_set_up_back) }

    override fun getLayoutId(): Int {
        return R.layout.activity_setup
    }

    override fun initView() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).init()
        setOnClickListener(btnChangePassword, btnCertification, btnLogout, btnBack)
    }

    override fun initData() { }

    override fun onClick(view: View) {
        when (view) {
            btnChangePassword -> {
                val intent = Intent(this, ChangePasswordActivity::class.java)
                intent.putExtra("from", "reset")
                startActivity(intent)
            }
            btnCertification -> {
                startActivity(CertificationActivity::class.java)
            }
            btnLogout -> {
                // Removes the phone, token and saved coordinates; user_lat and user_lng are the
                // same keys StationsActivity reads for its station search, so that screen gets no
                // stored position after logout.
                val kv = MMKV.defaultMMKV()
                kv.remove("user_phone")
                kv.remove("Token")
                kv.remove("user_lat")
                kv.remove("user_lng")
                val intent = Intent(this, SecurityCodeLoginActivity::class.java)
                // The login screen is started with the logout flag before finishAllActivities
                // runs, so a new screen is already on the way while the old ones close.
                intent.putExtra("logout", true)
                startActivity(intent)
                ActivityManager.getInstance().finishAllActivities(MainActivity::class.java)
            }
            btnBack -> {
                finish()
            }
        }
    }

    private fun queryUserRealInfo() {
        EasyHttp.post(this)
            .api(UserRealInfoApi())
            .request(object : HttpCallback<UserRealInfoApi.Result?>(this) {
                override fun onSucceed(result: UserRealInfoApi.Result?) {
                }
            })
    }
}
