// Stand-in for the crash-report service, which cannot be had here: setting it up does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        // No crash reports are collected or sent.
    }
}
