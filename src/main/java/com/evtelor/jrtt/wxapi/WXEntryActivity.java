/*
 * Routes WeChat SDK responses. For type 19 it clears the callback held by PayActivity and opens
 * AppActivity, and any other response goes to the inherited handler.
 */
package com.evtelor.jrtt.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;
import com.valberio.fish.AppActivity;
import com.valberio.fish.PayActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    public void onResp(BaseResp baseResp) {
        // Response type 19: returning from a launched mini program
        if (19 == baseResp.getType()) {
            PayActivity.clearCallback();
            startActivity(new Intent(this, AppActivity.class));
        } else {
            super.onResp(baseResp);
        }
    }
}
