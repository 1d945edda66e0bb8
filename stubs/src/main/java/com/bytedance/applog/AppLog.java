/*
 * Stand-in for the ByteDance AppLog SDK (an ad service not rebuilt here): logs each call.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    public static void setEnableLog(boolean enable) {
        Log.d("AppLog", "setEnableLog " + enable);
    }

    public static void init(Context context, InitConfig config) {
        Log.d("AppLog", "init " + config);
    }
}
