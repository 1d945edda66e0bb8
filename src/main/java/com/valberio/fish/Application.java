/*
 * Sets up the process before any activity runs: it records the application context, starts
 * OpenInstall and FishManager, and starts GDTAction and PAPAction only when their IDs are
 * non-empty. The static ID fields form the shared configuration that AppActivity reads to gate its
 * own attribution and WeChat calls.
 */
package com.valberio.fish;

import android.content.Context;

import com.alex.fish.core.FishManager;
import com.fentenix.AppContextHolder;
import com.fm.openinstall.OpenInstall;
import com.qq.gdt.action.GDTAction;
import com.xunmeng.pap.action.PAPAction;

public class Application extends android.app.Application {
    public static String umAppKey = "YOUR_UMENG_APP_KEY";

    /**
     * An empty ID turns that SDK off here and in AppActivity; ksAppID and ksAppName are read only
     * by AppActivity.
     */
    public static String gdtAppID = "";
    public static String gdtAppSecret = "";

    public static String jrttAppID = "YOUR_JRTT_APP_ID";

    public static String pddAppID ="";
    public static String pddAppSecret ="";

    public static String wxAppID = "";
    public static String wxAppSecret = "";

    public static String qqAppID = "";
    public static String qqAppSecret = "";

    public static String ksAppID = "";
    public static String ksAppName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.getInstance().setContext(this);

        OpenInstall.init(this);
        FishManager.getInstance().init(this, umAppKey,wxAppID,wxAppSecret,qqAppID,qqAppSecret,jrttAppID);

        if (gdtAppID.length()>0) {
            // gdtAppId, gdtAppSecret为广点通分配的appid和secret, channelId为这个包渠道编号。
            GDTAction.init(this,gdtAppID,gdtAppSecret, FishManager.getInstance().fetchChannelID());
        }

        if (pddAppID.length()>0) {
            // pddAppId, pddAppSecret为拼多多分配的appid和secret
            PAPAction.init(this, Application.pddAppID, Application.pddAppSecret, true);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android calls attachBaseContext before onCreate, so FishManager receives the base
        // context before its init runs.
        FishManager.getInstance().attachBaseContext(base);
    }
}
