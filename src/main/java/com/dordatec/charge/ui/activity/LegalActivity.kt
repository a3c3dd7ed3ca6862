/*
 * Shows the legal terms from an HTML string resource and waits for the user's choice. Agreeing
 * stores the app version name in MMKV and opens MainActivity. Disagreeing just closes the screen.
 */
package com.dordatec.charge.ui.activity

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.app.AppConfig
import com.tencent.mmkv.MMKV

class LegalActivity : AppActivity() {

    private val tvContent by lazy { findViewById<TextView>(R.id.tv_legal_content) }

    private val btnAgree by lazy { findViewById<TextView>(R.id.btn_legal_agree) }
    private val btnDisagree by lazy { findViewById<TextView>(R.id.btn_legal_disagree) }

    override fun getLayoutId(): Int = R.layout.activity_legal


    override fun initView() {

        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.white).init()

        // The flag-taking Html.fromHtml overload needs API 24 (N), so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvContent?.text = Html.fromHtml(getString(R.string.legal_content), Html.FROM_HTML_MODE_LEGACY)
        } else {
            tvContent?.text = Html.fromHtml(getString(R.string.legal_content))
        }

        setOnClickListener(btnAgree, btnDisagree)
    }

    override fun initData() {
    }

    override fun onClick(view: View) {
        when(view) {
            btnAgree -> {
                // Remember which version the terms were accepted for
                MMKV.defaultMMKV().encode("user_app_name", AppConfig.getVersionName())
                startActivity(MainActivity::class.java)
                // Finishing after starting MainActivity takes this screen off the back stack, so
                // Back from the main screen does not return to the terms.
                finish()
            }
            // Nothing is stored on refusal; the screen simply closes.
            btnDisagree -> finish()
        }
    }
}
