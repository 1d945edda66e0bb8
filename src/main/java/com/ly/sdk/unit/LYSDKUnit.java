package com.ly.sdk.unit;

import android.content.Context;

import com.ly.sdk.util.LYSDKUtil;

/**
 * Base of the SDK units that LYSDKManager creates by name. Each call only logs; a unit such as
 * LYSDKUnitLogic overrides the calls it handles and calls super first.
 */
public class LYSDKUnit {
    protected final String TAG = getClass().getSimpleName();

    public LYSDKUnit(Context ctx) {
        LYSDKUtil.log(TAG, "created");
    }

    public void doInit(Context ctx, String extra) {
        LYSDKUtil.log(TAG, "doInit: " + extra);
    }

    public void doLogin(String extra) {
        LYSDKUtil.log(TAG, "doLogin: " + extra);
    }

    public void doLogout(String extra) {
        LYSDKUtil.log(TAG, "doLogout: " + extra);
    }

    public void doPay(String extra) {
        LYSDKUtil.log(TAG, "doPay: " + extra);
    }

    public void doReport(String extra) {
        LYSDKUtil.log(TAG, "doReport: " + extra);
    }

    public void doExit() {
        LYSDKUtil.log(TAG, "doExit");
    }

    public void doResume() {
        LYSDKUtil.log(TAG, "doResume");
    }

    public void doPause() {
        LYSDKUtil.log(TAG, "doPause");
    }

    public void doStop() {
        LYSDKUtil.log(TAG, "doStop");
    }

    public void doDestory() {
        LYSDKUtil.log(TAG, "doDestory");
    }
}
