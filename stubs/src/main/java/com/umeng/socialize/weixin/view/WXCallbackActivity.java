/*
 * Stand-in for the Umeng share SDK's WeChat callback activity (a service not rebuilt here):
 * it hands WeChat's intent to the WeChat SDK, and a response ends the activity.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("WXCallbackActivity", "onReq " + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WXCallbackActivity", "onResp " + baseResp.getType() + " " + baseResp.errCode);
        finish();
    }
}
