/*
 * Base for the app's screens. onCreate registers the activity with ActivityManager and runs
 * initActivity, which sets the layout and applies the status bar, then calls the subclass's
 * initView and then initData. Request callbacks arrive through OnHttpListener. Once
 * openDialog(true) has been called, each request's onStart shows one cached wait dialog and its
 * onEnd hides it. onDestroy dismisses that dialog and unregisters the activity.
 */
package com.dordatec.charge.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dordatec.charge.base.BaseDialog
import com.dordatec.charge.manager.ActivityManager
import com.dordatec.charge.ui.dialog.WaitDialog
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import okhttp3.Call

/**
 *    desc   : 业务 Activity 基类: sets the layout, the status bar and the views up, reports the
 *             requests it makes and shows the wait dialog for them once openDialog(true) is called.
 */
abstract class AppActivity : AppCompatActivity(), OnHttpListener<Any>, View.OnClickListener {

    /** Whether a request's start shows the wait dialog and its end hides it. */
    private var dialogEnabled = false
    /**
     * Built on the first showDialog and reused after that; cleared in onDestroy.
     */
    private var dialog: BaseDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityManager.getInstance().addActivity(this)
        initActivity()
    }

    open fun initActivity() {
        // The layout must be set first, because initView looks its views up in it.
        setContentView(getLayoutId())
        createStatusBarConfig().init()
        // Subclasses that set up ImmersionBar again in initView run after this default, so their
        // settings are applied last.
        initView()
        initData()
    }

    open fun createStatusBarConfig(): ImmersionBar {
        return ImmersionBar.with(this)
    }

    fun setOnClickListener(vararg views: View?) {
        for (view in views) {
            view?.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {}

    fun startActivity(clazz: Class<out Activity>) {
        startActivity(Intent(this, clazz))
    }

    fun toast(text: CharSequence?) {
        ToastUtils.show(text)
    }

    fun toast(obj: Any?) {
        ToastUtils.show(obj)
    }

    fun openDialog(open: Boolean) {
        dialogEnabled = open
    }

    fun showDialog() {
        // Posted to the UI thread so request callbacks on any thread can call it; a finishing or
        // destroyed activity gets no dialog.
        runOnUiThread {
            if (isFinishing || isDestroyed) {
                return@runOnUiThread
            }
            val waitDialog = dialog ?: WaitDialog.Builder(this).create().also { dialog = it }
            // Overlapping starts, such as two requests at once, leave the single dialog showing
            // rather than opening a second one.
            if (!waitDialog.isShowing) {
                waitDialog.show()
            }
        }
    }

    fun hideDialog() {
        runOnUiThread {
            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }
        }
    }

    override fun onStart(call: Call?) {
        if (dialogEnabled) {
            showDialog()
        }
    }

    override fun onSucceed(result: Any?) {}

    override fun onFail(e: Exception?) {
        toast(e?.message)
    }

    override fun onEnd(call: Call?) {
        if (dialogEnabled) {
            hideDialog()
        }
    }

    override fun onDestroy() {
        // Dismissed and dropped before super.onDestroy so the dialog does not outlive the
        // activity.
        dialog?.dismiss()
        dialog = null
        ActivityManager.getInstance().removeActivity(this)
        super.onDestroy()
    }
}
