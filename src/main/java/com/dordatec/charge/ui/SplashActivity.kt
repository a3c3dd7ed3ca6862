/*
 * Shows a full-screen splash for two seconds, then opens the main screen when the stored
 * "user_app_name" value equals the current version name, or the legal screen otherwise, and
 * finishes. initView reads that value and schedules the switch on a timer. initData runs alongside
 * the timer: it shows a debug label in debug builds and puts an Authorization header on the HTTP
 * client, taking the token from the stored "Token" or from a token request. initActivity drops a
 * second splash opened from the launcher, and onDestroy cancels the timer.
 */
package com.dordatec.charge.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.app.AppConfig
import com.dordatec.charge.http.api.TokenApi
import com.dordatec.charge.ui.activity.LegalActivity
import com.dordatec.charge.ui.activity.MainActivity
import com.dordatec.charge.widget.SlantedTextView
import com.tencent.mmkv.MMKV
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppActivity()  {
    private val debugView by lazy { findViewById<SlantedTextView>(R.id.iv_splash_debug) }
    /**
     * The scheduled task runs on this timer's background thread, not on the main thread.
     */
    private val timer = Timer()
    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {
        // Read once, before the delay starts, so the choice of next screen uses the value stored
        // at this moment.
        val version = MMKV.defaultMMKV().decodeString("user_app_name", "")
        timer.schedule(object : TimerTask() {
            override fun run() {
                // 是否第一次启动
                if (version == AppConfig.getVersionName()) {
                    // 跳转到首页界面
                    startActivity(MainActivity::class.java)
                } else {
                    startActivity(LegalActivity::class.java)
                }
                // 关闭启动页
                finish()
            }
        }, 2000)

    }

    override fun initData() {
        if (debugView != null) {
            debugView?.text = "测试"
            if (AppConfig.isDebug()) {
                debugView?.visibility = View.VISIBLE
            } else {
                debugView?.visibility = View.INVISIBLE
            }
        }
        val mmkv = MMKV.defaultMMKV();
        val token: String? = mmkv.decodeString("Token")
        // A missing or empty token triggers a request, and the splash does not wait for it, so the
        // timer may open the next screen before the header is set.
        if (token.isNullOrEmpty()) {
            EasyHttp.post(this)
                .api(TokenApi())
                .request(object : HttpCallback<TokenApi.Token?>(this) {
                    override fun onSucceed(result: TokenApi.Token?, cache: Boolean) {
                        val token = result?.token
                        Timber.d("返回结果=${!result?.token.isNullOrEmpty()}")
                        // 缓存 Token
                        if (!token.isNullOrEmpty()) {
                            mmkv.encode("Token", token);
                            EasyConfig.getInstance().addHeader("Authorization", "Bearer $token");
                        }
                    }

                })
        } else {
            EasyConfig.getInstance().addHeader("Authorization", "Bearer $token");
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig() // 隐藏状态栏和底部导航栏
            .hideBar(BarHide.FLAG_HIDE_BAR);
    }

    override fun initActivity() {
        // 如果当前 Activity 不是任务的根 Activity
        if (!isTaskRoot) {
            // 如果当前 Activity 是通过桌面图标启动进入的
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)  && Intent.ACTION_MAIN == intent.action) {
                // 应用已在运行，不再重复显示启动页
                finish()
                return
            }
        }
        // Reached only when this is the task root or was not started from the launcher.
        super.initActivity()
    }

    /**
     * 防止用户返回键退出此界面
     */
    override fun onBackPressed() {}

    override fun onDestroy() {
        // A splash left before the two seconds are up starts no next screen.
        timer.cancel()
        super.onDestroy()
    }
}
