/*
 * Drives the pay flow from the game's doPay, through the pay screen, to the result the game
 * receives. It covers the screen content and method choice, Alipay orders fetched from a local
 * server, WeChat responses through WXPayEntryActivity, and failures. It also covers the
 * mini-program path that skips the pay screen. Results are compared as the full callback lines the
 * shadow records.
 */
package com.valberio.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evtelor.jrtt.R;
import com.evtelor.jrtt.wxapi.WXEntryActivity;
import com.evtelor.jrtt.wxapi.WXPayEntryActivity;
import com.ly.sdk.mgr.LYSDKManager;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTest {
    /**
     * Shared by the back button and a cancelled payment; orderId is empty in every result these
     * tests see.
     */
    private static final String CANCEL = "doPay false -1 {\"orderId\":\"\",\"msg\":\"取消支付\",\"action\":\"cancel\"}";
    private static final String PAID = "doPay true 0 {\"orderId\":\"\",\"msg\":\"支付成功\"}";
    private AppActivity activity;

    /**
     * An empty wxPayURL or aliPayURL makes that method unavailable, as the expectations below
     * show.
     */
    private void doPay(String wxPayURL, String aliPayURL, String payType) throws Exception {
        activity = launch(new Intent());
        JSONObject order = new JSONObject().put("order", "o1").put("ext", "r7-x").put("amount", 6)
                .put("productName", "Gold").put("productDesc", "60 Gold").put("rechargeId", "p1")
                .put("callbackUrl", "cb").put("wxPayURL", wxPayURL).put("wxCallbackURL", "wxcb")
                .put("aliPayURL", aliPayURL).put("aliCallbackURL", "alicb").put("payType", payType);
        LYSDKManager.getInstance().getSDKUnit().doPay(order.toString());
        idle();
    }

    private PayActivity openPay(String wxPayURL, String aliPayURL) throws Exception {
        doPay(wxPayURL, aliPayURL, "default");
        // Skips started intents without a component, such as the permission request, until the
        // explicit PayActivity intent comes.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static int icon(PayActivity pay, int id) {
        // The resource ID the image's drawable was created from, which tells the checked icon from
        // the unchecked one.
        return shadowOf(((ImageView) pay.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void payScreenShowsTheOrderAndMovesTheCheck() throws Exception {
        PayActivity pay = openPay("wx", "ali");

        // An amount of 6 is shown with two decimals, as "6.00".
        assertEquals("6.00", ((TextView) pay.findViewById(R.id.tv_price_aipay)).getText().toString());
        assertEquals("60 Gold", ((TextView) pay.findViewById(R.id.tv_wares_name_aipay)).getText().toString());
        assertEquals(View.VISIBLE, pay.findViewById(R.id.RelativeLayout2).getVisibility());
        assertEquals(R.drawable.ipay_ui_checked, icon(pay, R.id.iv_item_right1));
        // Clicking the second method's row moves the check from row 1 to row 2.
        pay.findViewById(R.id.RelativeLayout2).performClick();
        assertEquals(R.drawable.ipay_ui_unchecked, icon(pay, R.id.iv_item_right1));
        assertEquals(R.drawable.ipay_ui_checked, icon(pay, R.id.iv_item_right2));
    }

    @Test
    public void alipayOrderGoesToPayTaskUnpaidCancelsPaidSucceeds() throws Exception {
        String server = serve("{\"body\":\"alipay-order\"}");
        // Without setNextResult, PayTask's result doesn't count as paid, so the game gets the
        // cancel line.
        openPay("", server).findViewById(R.id.tv_bottom_submit_btn).performClick();
        assertEquals(CANCEL, awaitCall("doPay"));
        // The trade number is the part of ext before "-" ("r7") followed by digits. The query also
        // carries amount 6, the Alipay callback URL, a subject and ext unchanged.
        assertTrue(requests.get(0).matches("/\\?out_trade_no=r7\\d+&total_amount=6&notifyUrl=alicb&subject=.+&extend=r7-x"));

        calls.clear();
        // Status "9000" makes the next payment count as paid.
        PayTask.setNextResult("9000", "");
        openPay("", server).findViewById(R.id.tv_bottom_submit_btn).performClick();
        assertEquals(PAID, awaitCall("doPay"));
    }

    @Test
    public void wechatPayAsksForTheClientAndItsResponsesReachTheGame() throws Exception {
        String[] expected = {PAID, CANCEL, "doPay false -1 {\"orderId\":\"\",\"msg\":\"支付失败\"}"};
        int[] codes = {0, -2, -1};
        for (int i = 0; i < codes.length; i++) {
            calls.clear();
            PayActivity pay = openPay("wx", "");
            pay.findViewById(R.id.tv_bottom_submit_btn).performClick();
            // No WeChat client is installed in the test, so submit shows a toast and leaves the
            // screen open for the response.
            assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
            assertFalse(pay.isFinishing());

            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            // Feeds the response in as WeChat would; errCode 0, -2 and -1 map to paid, cancelled
            // and failed.
            Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
            assertEquals(expected[i], awaitCall("doPay"));
        }
    }

    @Test
    public void backMissingPaymentsAndServerFaultsFailThePay() throws Exception {
        // The back arrow in the title bar cancels the payment.
        openPay("wx", "").findViewById(R.id.activity_title_bar_left).performClick();
        assertEquals(CANCEL, awaitCall("doPay"));
        calls.clear();
        openPay("", "").findViewById(R.id.tv_bottom_submit_btn).performClick();
        // With neither pay URL set, submit fails with the message for no usable payment.
        assertEquals("doPay false -1 {\"orderId\":\"\",\"msg\":\"未找到可用的支付\"}", awaitCall("doPay"));
        calls.clear();
        openPay("", serve(500, new byte[0])).findViewById(R.id.tv_bottom_submit_btn).performClick();
        // An HTTP 500 reaches the game as the Volley error's class name.
        assertEquals("doPay false -1 {\"orderId\":\"\",\"msg\":\"com.android.volley.ServerError\"}", awaitCall("doPay"));
        calls.clear();
        openPay("", serve("not json")).findViewById(R.id.tv_bottom_submit_btn).performClick();
        // A body that isn't JSON gives the server-communication failure message.
        assertEquals("doPay false -1 {\"orderId\":\"\",\"msg\":\"服务端通信失败\"}", awaitCall("doPay"));
        calls.clear();
        LYSDKManager.getInstance().getSDKUnit().doPay("{}");
        // An order without its fields fails at once with code -999 and a plain message instead of
        // JSON.
        assertEquals("doPay false -999 支付参数格式不正确", awaitCall("doPay"));
    }

    @Test
    public void miniProgramPayAndItsReturnLeaveThePayScreenOut() throws Exception {
        Application.wxAppID = "wx1";
        // payType ecpss_wechat with a WeChat app ID skips the pay screen, so only the permission
        // request is started.
        doPay("wx", "ali", "ecpss_wechat");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        PayActivity pay = openPay("wx", "ali");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(new WXLaunchMiniProgram.Resp());
        // Returning from the mini program brings AppActivity back to the front.
        assertEquals(AppActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        pay.findViewById(R.id.activity_title_bar_left).performClick();
        idle();
        // Backing out of the pay screen after that return reports nothing to the game.
        assertTrue(calls.isEmpty());
    }
}
