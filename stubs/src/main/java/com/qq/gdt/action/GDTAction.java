/*
 * Stand-in for the GDT ad action SDK (an ad service not rebuilt here): logs each call.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {
    private static final String TAG = "GDTAction";

    public static void init(Context context, String appId, String appSecret, String channel) {
        Log.d(TAG, "init " + appId + " channel=" + channel);
    }

    public static void logAction(String action) {
        Log.d(TAG, "logAction " + action);
    }

    public static void logAction(String action, JSONObject info) {
        Log.d(TAG, "logAction " + action + " " + info);
    }

    public static void setUserUniqueId(String userId) {
        Log.d(TAG, "setUserUniqueId " + userId);
    }
}
