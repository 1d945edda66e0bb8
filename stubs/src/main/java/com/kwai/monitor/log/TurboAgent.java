/*
 * Stand-in for the Kuaishou ad monitor SDK (an ad service not rebuilt here): logs each call.
 */
package com.kwai.monitor.log;

import android.app.Activity;
import android.util.Log;

/**
 * Each call here only writes a log line under this tag, which ReportTest reads back.
 */
public class TurboAgent {
    private static final String TAG = "TurboAgent";

    public static void init(TurboConfig config) {
        Log.d(TAG, "init " + config);
    }

    public static void onAppActive() {
        Log.d(TAG, "onAppActive");
    }

    public static void onPageResume(Activity activity) {
        Log.d(TAG, "onPageResume");
    }

    public static void onPagePause(Activity activity) {
        Log.d(TAG, "onPagePause");
    }

    public static void onRegister() {
        Log.d(TAG, "onRegister");
    }

    public static void onPay(double amount) {
        Log.d(TAG, "onPay " + amount);
    }

    public static void onGameUpgradeRole(int level) {
        Log.d(TAG, "onGameUpgradeRole " + level);
    }
}
