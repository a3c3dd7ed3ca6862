/*
 * In-app browser. start packs the url and title into an intent. initData shows the title and loads
 * the url in the WebView, and a progress bar tracks the loading. Back steps through the page's own
 * history before closing the screen, and onDestroy releases the WebView.
 */
package com.dordatec.charge.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.gyf.immersionbar.ImmersionBar

/**
 *    desc   : 网页浏览: a page shown in a WebView under its title.
 */
class WebActivity : AppActivity() {

    companion object {

        private const val INTENT_KEY_URL = "url"
        private const val INTENT_KEY_TITLE = "title"

        fun start(context: Context, url: String, title: String?) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(INTENT_KEY_URL, url)
            intent.putExtra(INTENT_KEY_TITLE, title)
            // Starting an activity from a non-activity context, such as the application, needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val btnBack: TextView? by lazy { findViewById(R.id.btn_web_back) }
    private val tvTitle: TextView? by lazy { findViewById(R.id.tv_web_title) }
    private val progressBar: ProgressBar? by lazy { findViewById(R.id.pb_web) }
    private val webView: WebView? by lazy { findViewById(R.id.wv_content) }

    override fun getLayoutId(): Int = R.layout.activity_web

    override fun initView() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarDarkFont(true)
            .statusBarColor(R.color.white).init()
        setOnClickListener(btnBack)
        // Links open inside this page rather than in another app.
        webView?.webViewClient = WebViewClient()
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar?.progress = newProgress
                // The bar shows while the page loads, for example at 40, and hides at 100.
                progressBar?.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
    }

    override fun initData() {
        tvTitle?.text = intent.getStringExtra(INTENT_KEY_TITLE)
        // With no url extra, nothing is loaded.
        intent.getStringExtra(INTENT_KEY_URL)?.let { webView?.loadUrl(it) }
    }

    override fun onClick(view: View) {
        // The on-screen back button closes the screen at once, unlike the system back key below.
        if (view === btnBack) {
            finish()
        }
    }

    override fun onBackPressed() {
        // Back goes to the previous page while the WebView has one, and only then leaves the
        // screen.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy so the WebView stops and frees its resources before the
        // activity goes.
        webView?.destroy()
        super.onDestroy()
    }
}
