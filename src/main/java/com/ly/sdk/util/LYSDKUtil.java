/*
 * Static helpers of the SDK: a debug flag loaded from manifest meta-data that gates log, the
 * lookup of the unit's class name, and JSON builders for pay results. debugMode starts false, so
 * log prints nothing until initDebugMode has read the flag.
 */
package com.ly.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the SDK configuration from the manifest's application meta-data: "LYSDK_UNIT" names the
 * unit class inside com.ly.sdk.unit, "LYSDK_DEBUG" turns logging on.
 */
public class LYSDKUtil {
    private static boolean debugMode = false;

    public static void initDebugMode(Context context) {
        Bundle metaData = getMetaData(context);
        debugMode = metaData != null && metaData.getBoolean("LYSDK_DEBUG", false);
    }

    public static void log(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    /**
     * @return the unit's simple class name, or null when the manifest names none
     */
    public static String parseSDKClassname(Context context) {
        Bundle metaData = getMetaData(context);
        // getString gives null when the key is missing or doesn't hold a string, so callers must
        // handle null as well as a missing manifest.
        return metaData == null ? null : metaData.getString("LYSDK_UNIT");
    }

    public static String makePayCallbackResultMsg(String orderId, String msg) {
        return makePayResult(orderId, msg, false);
    }

    public static String makePayCallbackResultMsgWithCancelAction(String orderId, String msg) {
        return makePayResult(orderId, msg, true);
    }

    /**
     * Both public builders go through here. For example, order "o1" with msg "ok" gives
     * {"orderId":"o1","msg":"ok"}, and the cancel variant appends "action":"cancel". Because the
     * keys are fixed literals, put does not throw in practice. A null orderId or msg leaves its
     * key out, since org.json's put with null removes the key.
     */
    private static String makePayResult(String orderId, String msg, boolean cancel) {
        JSONObject object = new JSONObject();
        try {
            object.put("orderId", orderId);
            object.put("msg", msg);
            if (cancel) {
                object.put("action", "cancel");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application element has no meta-data entries; callers
            // treat that as unset.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
