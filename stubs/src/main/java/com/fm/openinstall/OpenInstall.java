/*
 * Stand-in for the OpenInstall SDK (a service not rebuilt here). Wake-up data is read from the
 * launching link: its query parameters but "channelCode" (the channel) as a JSON object. Install
 * data comes from OpenInstall's matching server, which is not here, so it is always empty.
 */
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenInstall {
    private static final String TAG = "OpenInstall";

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        Uri uri = intent == null ? null : intent.getData();
        Log.d(TAG, "getWakeUp " + uri);
        if (uri == null || adapter == null) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                if (!name.equals("channelCode")) {
                    data.put(name, uri.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.onWakeUp(new AppData(data.toString()));
    }

    public static void getInstall(AppInstallAdapter adapter) {
        Log.d(TAG, "getInstall: no install data");
        adapter.onInstall(new AppData(""));
    }
}
