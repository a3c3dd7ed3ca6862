package com.dordatec.charge.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import okhttp3.Call

/**
 *    desc   : 业务 Fragment 基类: its view is inflated once and kept, so the views it looked up stay
 *             valid when the pager rebuilds it; the wait dialog and request reports go to the
 *             activity it is attached to.
 */
abstract class AppFragment<A : AppActivity> : Fragment(), OnHttpListener<Any>, View.OnClickListener {

    private var rootView: View? = null

    abstract fun getLayoutId(): Int

    abstract fun initView()

    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The kept view is reused; it is removed from its old parent first, because a view can
        // have only one parent.
        val view = rootView ?: inflater.inflate(getLayoutId(), container, false)
        (view.parent as? ViewGroup)?.removeView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views and data are set up only the first time, since the kept view already holds them.
        if (rootView == null) {
            rootView = view
            initView()
            initData()
        }
    }

    /** The screens read the context as present: they use it only while attached. */
    override fun getContext(): Context {
        // Throws instead of returning null when not attached.
        return super.getContext() ?: throw IllegalStateException("Fragment $this is not attached to a context")
    }

    @Suppress("UNCHECKED_CAST")
    fun getAttachActivity(): A? {
        // Null when detached; the generic cast is checked only against AppActivity, not A.
        return activity as? A
    }

    fun <V : View> findViewById(@IdRes id: Int): V? {
        // Null before the first view is created.
        return rootView?.findViewById(id)
    }

    fun setOnClickListener(vararg views: View?) {
        for (view in views) {
            view?.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {}

    fun startActivity(clazz: Class<out Activity>) {
        startActivity(Intent(requireContext(), clazz))
    }

    fun toast(text: CharSequence?) {
        ToastUtils.show(text)
    }

    fun toast(obj: Any?) {
        ToastUtils.show(obj)
    }

    /**
     * These forward to the activity; a detached fragment does nothing.
     */
    fun openDialog(open: Boolean) {
        getAttachActivity()?.openDialog(open)
    }

    fun showDialog() {
        getAttachActivity()?.showDialog()
    }

    fun hideDialog() {
        getAttachActivity()?.hideDialog()
    }

    /**
     * Start and end go to the activity, so its shared wait dialog follows this fragment's requests
     * too.
     */
    override fun onStart(call: Call?) {
        getAttachActivity()?.onStart(call)
    }

    override fun onSucceed(result: Any?) {}

    override fun onFail(e: Exception?) {
        toast(e?.message)
    }

    override fun onEnd(call: Call?) {
        getAttachActivity()?.onEnd(call)
    }
}
