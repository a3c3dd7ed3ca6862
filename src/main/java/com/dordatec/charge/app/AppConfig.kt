package com.dordatec.charge.app

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 *    desc   : App 配置: build facts read from the installed package, and the server addresses.
 */
object AppConfig {

    /** The manifest's versionName, used until the application context is known. */
    private const val VERSION_NAME = "1.0.0"

    /**
     * Only the application context is kept, so this object holds no activity alive.
     */
    private var context: Context? = null

    /** Called once by the Application so the package's own facts can be read. */
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun isDebug(): Boolean {
        // Before init the flags read as 0, so the build counts as not debuggable.
        val flags = context?.applicationInfo?.flags ?: 0
        return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    @JvmStatic
    fun getVersionName(): String {
        // Before init the constant is returned and the package manager is not asked.
        val context = context ?: return VERSION_NAME
        @Suppress("DEPRECATION")
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: VERSION_NAME
    }

    /** No crash-report app id is configured for this build. */
    @JvmStatic
    fun getBuglyId(): String {
        return ""
    }

    /** The server address; the system property "charge.server" sets it. */
    @JvmStatic
    fun getHostUrl(): String {
        return System.getProperty("charge.server", "http://127.0.0.1:8080")
    }

    @JvmStatic
    fun getHostImgUrl(): String {
        return getHostUrl() + "/img"
    }
}
