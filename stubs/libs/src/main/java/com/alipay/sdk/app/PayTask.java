// Stand-in for the payment service (billing): every payment answers unpaid, resultStatus "6001"
// (cancelled by the user). Only a test sets a different answer, through setNextResult, which is
// used by the next payment alone.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> sNextResult;

    public PayTask(Activity activity) {
    }

    /** Sets the answer of the next payment only. */
    public static synchronized void setNextResult(Map<String, String> result) {
        sNextResult = result;
    }

    /**
     * Unlike the Alipay SDK, which runs the payment and waits for it, this answers at once;
     * orderInfo, showLoading and the activity are ignored.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result;
        synchronized (PayTask.class) {
            result = sNextResult;
            sNextResult = null;
        }
        if (result != null) {
            return new HashMap<>(result);
        }
        Map<String, String> unpaid = new HashMap<>();
        unpaid.put("resultStatus", "6001");
        return unpaid;
    }
}
