/*
 * Stand-in for the Umeng share SDK's platform keys (a service not rebuilt here): logs each call.
 */
package com.umeng.socialize;

import android.util.Log;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
        Log.d("PlatformConfig", "setWeixin " + appId);
    }

    public static void setQQZone(String appId, String appKey) {
        Log.d("PlatformConfig", "setQQZone " + appId);
    }
}
