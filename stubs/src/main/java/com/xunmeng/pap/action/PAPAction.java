/*
 * Stand-in for the Pinduoduo ad action SDK (an ad service not rebuilt here): logs each call.
 */
package com.xunmeng.pap.action;

import android.content.Context;
import android.util.Log;

public class PAPAction {
    public static void init(Context context, String appId, String appSecret, boolean debug) {
        Log.d("PAPAction", "init " + appId + " debug=" + debug);
    }
}
