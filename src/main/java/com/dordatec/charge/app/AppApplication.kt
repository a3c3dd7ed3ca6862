package com.dordatec.charge.app

import android.app.Application
import com.dordatec.charge.other.DebugLoggerTree
import com.hjq.http.EasyConfig
import com.hjq.toast.ToastUtils
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 *    desc   : 应用入口: sets up storage, logging, toasts, the HTTP client and the lists' pull-to-refresh
 *             header and footer before any screen starts.
 */
class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // AppConfig gets the context first, so its package reads work for everything set up after
        // it.
        AppConfig.init(this)
        MMKV.initialize(this)
        Timber.plant(DebugLoggerTree())
        ToastUtils.init(this)
        // Set up once here, so requests from every screen go to getHostUrl.
        EasyConfig.with(OkHttpClient())
            .setServer(AppConfig.getHostUrl())
            .into()
        // The defaults must be set before any SmartRefreshLayout is built.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> ClassicsHeader(context) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
    }
}
