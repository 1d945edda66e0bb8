/*
 * Billing stand-in for the Alipay SDK (not rebuilt here). payV2 answers unpaid ("6001") unless a
 * test's own call to setNextResult gives the answer for the next payment.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> nextResult = null;

    public PayTask(Activity activity) {
    }

    public static void setNextResult(String resultStatus, String memo) {
        nextResult = new HashMap<String, String>();
        nextResult.put("resultStatus", resultStatus);
        nextResult.put("memo", memo);
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = nextResult;
        nextResult = null;
        if (result == null) {
            result = new HashMap<String, String>();
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消，未支付");
        }
        Log.d("PayTask", "payV2 " + orderInfo + " -> " + result);
        return result;
    }
}
