/*
 * Receives the intent WeChat sends back after a payment and has the WeChat API parse it. Only pay
 * responses are forwarded, and only to the PayActivity instance that is open at that moment. The
 * activity then closes itself. The API object is built once in onCreate with PayActivity's app ID
 * and is reused for later intents.
 */
package com.evtelor.jrtt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valberio.fish.PayActivity;

/**
 * WeChat opens this activity with the pay result; the result goes to the open PayActivity.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, PayActivity.wxAppID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns the newest delivery when this activity
        // is reused instead of recreated.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Other response types are dropped, and so is a result that comes when no PayActivity is
        // open; the activity still finishes below.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && PayActivity.instance != null) {
            PayActivity.instance.wxPayCallback(baseResp.errCode, baseResp.errStr);
        }
        finish();
    }
}
