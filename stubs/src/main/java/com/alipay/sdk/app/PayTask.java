/*
 * Billing stand-in for the Alipay SDK (not rebuilt here). payV2 answers unpaid ("6001", user
 * cancelled) unless a test's own call to setResult gives another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";
    private static String memo = "用户取消，未支付";

    public PayTask(Activity activity) {
    }

    public static void setResult(String status, String message) {
        resultStatus = status;
        memo = message;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Log.d("PayTask", "payV2 " + orderInfo + " -> " + resultStatus);
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        return result;
    }
}
