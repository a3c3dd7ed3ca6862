/*
 * Tags each Timber debug log with the calling file and line number instead of the class name.
 */
package com.dordatec.charge.other

import android.os.Build
import timber.log.Timber

@Suppress("DEPRECATION")
class DebugLoggerTree : Timber.DebugTree() {

    companion object {
        // 最大长度
        private const val MAX_TAG_LENGTH = 23
    }

    // Timber 默认的tag是调用类的名称，这里改成文件名和行号
    override fun createStackElementTag(element: StackTraceElement): String {
        // For example, (MainActivity.kt:42) has 20 characters, so it stays whole even on old API
        // levels.
        var s = "(" + element.fileName + ":" + element.lineNumber + ")"
        // API 26 以下 tag 不能超过 23 个字符
        return if (s.length > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) s.substring(
            0,
            MAX_TAG_LENGTH
        ) else s
    }
}
