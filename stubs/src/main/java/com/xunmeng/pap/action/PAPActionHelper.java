/*
 * Stand-in for the Pinduoduo ad action SDK's events (an ad service not rebuilt here): logs each call.
 */
package com.xunmeng.pap.action;

import android.util.Log;

public class PAPActionHelper {
    public static void onEventRegister(int type, boolean success) {
        Log.d("PAPActionHelper", "onEventRegister " + type + " " + success);
    }

    public static void onEventOrderWay(int type, long amount, boolean success) {
        Log.d("PAPActionHelper", "onEventOrderWay " + type + " " + amount + " " + success);
    }
}
