/*
 * Hosts the Cocos2d-x game surface and relays Android lifecycle events to the FishManager
 * singleton, while acting as its FishLifeCycleListener for login, reporting, payment and exit
 * callbacks. Login input comes from three sources, checked in order: wake-up data that OpenInstall
 * captures into the static webParameters, an inviteID read from the relation.txt asset, and
 * finally OpenInstall install data. Startup attribution (GDTAction START_APP and TurboAgent
 * activation) runs either directly or after the permission request with code 1024 returns. Each ad
 * SDK call is gated by a non-empty ID from Application, so an empty ID turns that SDK off.
 */
package com.valberio.fish;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.alex.fish.core.FishLifeCycleListener;
import com.alex.fish.core.FishManager;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xunmeng.pap.action.PAPActionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

import static com.valberio.fish.Application.gdtAppID;
import static com.valberio.fish.Application.ksAppID;
import static com.valberio.fish.Application.ksAppName;
import static com.valberio.fish.Application.pddAppID;
import static com.valberio.fish.Application.wxAppID;

public class AppActivity extends Cocos2dxActivity implements FishLifeCycleListener {
    /**
     * Set once the game calls onGameLogin; after that, a wake-up logs in at once instead of only
     * storing its data. Being static, it lasts as long as the process, across activity instances.
     */
    public static boolean canLogin;
    /**
     * Latest non-empty OpenInstall wake-up data as a JSON string; onGameLogin prefers it over
     * every other login source.
     */
    public static String webParameters;

    /**
     * Receives deep-link wake-up data from OpenInstall.getWakeUp in onCreate and onNewIntent;
     * empty data is ignored.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            String bindData = appData.getData();
            if (!bindData.equals("")){
                webParameters=bindData;
                // Before login the data is only stored for onGameLogin to consume; after login it
                // is parsed, tagged with webMode and startPage schema, and passed straight to
                // onLogin. Invalid JSON is logged and dropped.
                if(canLogin){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(webParameters);
                        jsonObject.put("webMode", true);
                        jsonObject.put("startPage", "schema");
                        FishManager.getInstance().onLogin(true, 0, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FishManager.getInstance().setListener(this);
        // requestWindowFeature must come before the content view is set, which Cocos2dxActivity
        // does inside super.onCreate; otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Handles a wake-up carried by the launch intent; later intents arrive through
        // onNewIntent.
        OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);
        FishManager.getInstance().onCreate(this);

        // From API 23 the runtime permission is checked first and attribution waits for it; older
        // versions grant permissions at install, so attribution starts here.
        if (android.os.Build.VERSION.SDK_INT>=23){
            checkAndRequestPermission();
        }else{
            if (gdtAppID.length()>0){
                GDTAction.logAction("START_APP");
            }

            if (ksAppID.length()>0){
                TurboConfig turboConfig = TurboConfig.TurboConfigBuilder.create(this)
                        .setAppId(ksAppID)
                        .setAppName(ksAppName)
                        .setAppChannel(FishManager.getInstance().fetchChannelID())
                        .setEnableDebug(true)
                        .build();
                TurboAgent.init(turboConfig);
                //上报广告监测 SDK 激活事件
                TurboAgent.onAppActive();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FishManager.getInstance().onDestroy(this);
        wakeUpAdapter = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FishManager.getInstance().onPause(this);

        // TurboAgent page tracking pairs onPagePause here with onPageResume in onResume, both only
        // when ksAppID is set.
        if (ksAppID.length()>0){
            TurboAgent.onPagePause(this);
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        FishManager.getInstance().onStop(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        FishManager.getInstance().onResume(this);

        if (ksAppID.length()>0){
            TurboAgent.onPageResume(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        FishManager.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);

        // 1024 is the code used by checkAndRequestPermission; attribution runs whatever the grant
        // results are, so a denied READ_PHONE_STATE still logs START_APP.
        if (requestCode==1024){
            if (gdtAppID.length()>0){
                GDTAction.logAction("START_APP");
            }

            if (ksAppID.length()>0){
                TurboConfig turboConfig = TurboConfig.TurboConfigBuilder.create(this)
                        .setAppId(ksAppID)
                        .setAppName(ksAppName)
                        .setAppChannel(FishManager.getInstance().fetchChannelID())
                        .setEnableDebug(true)
                        .build();
                TurboAgent.init(turboConfig);
                //上报广告监测 SDK 激活事件
                TurboAgent.onAppActive();
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent rather than the launch one.
        setIntent(intent);
        //尝试从Intent中获取唤醒参数
        OpenInstall.getWakeUp(intent, wakeUpAdapter);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView surfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        surfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        // A translucent format together with setZOrderOnTop places the GL surface above the
        // window, so transparent pixels show what lies behind it.
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setZOrderOnTop(true);

        FishManager.getInstance().onCreateView(surfaceView,this);
        return surfaceView;
    }

    @TargetApi(23)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (lackedPermission.size() == 0) {
            // 权限都已经有了，那么直接调用SDK
            if (gdtAppID.length()>0){
                GDTAction.logAction("START_APP");
            }

            if (ksAppID.length()>0){
                TurboConfig turboConfig = TurboConfig.TurboConfigBuilder.create(this)
                        .setAppId(ksAppID)
                        .setAppName(ksAppName)
                        .setAppChannel(FishManager.getInstance().fetchChannelID())
                        .setEnableDebug(true)
                        .build();
                TurboAgent.init(turboConfig);
                //上报广告监测 SDK 激活事件
                TurboAgent.onAppActive();
            }
        } else {

            // 请求权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Returns false at the first PERMISSION_DENIED entry; an empty array yields true.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Static, so it can be called without an instance; it reaches the current activity through
     * getActivityInst.
     */
    public static void setMultipleTouchEnabled(boolean value){
        getActivityInst().getGLSurfaceView().setMultipleTouchEnabled(value);
    }
    public static void terminateProcess(){
        // Ends the whole process with status 0 at once, so lifecycle callbacks such as onDestroy
        // do not run.
        System.exit(0);
    }

    public static String getDeviceName() {
        // Build.DEVICE is the device's industrial design name, not a user-facing model name.
        return android.os.Build.DEVICE;
    }
    public static String getDeviceUniqueId()
    {
        return FishManager.getInstance().fetchDeviceUniqueId();
    }

    @Override
    public void onGameStart() {
    }

    /**
     * Tries the login sources in priority order and returns after the first one that calls
     * onLogin; if webParameters fails to parse, the next source is tried.
     */
    @Override
    public void onGameLogin(String info) {
        canLogin = true;
        if (webParameters != null) {
            //通过邀请链接进的游戏
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(webParameters);
                jsonObject.put("webMode", true);
                jsonObject.put("startPage", "schema");
                FishManager.getInstance().onLogin(true, 0, jsonObject.toString());
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 0 means no invite; the value stays 0 when relation.txt is missing or unreadable, because
        // the exception is caught below.
        String inviteID= "0";

        try {
            InputStream is = getAssets().open("relation.txt");

            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);

            StringBuffer sb = new StringBuffer("");
            String line ;
            try {
                // Lines are joined back with newlines and the result is trimmed, so a file holding
                // 12345 and a trailing newline yields inviteID 12345.
                while ((line = bufferedReader.readLine()) != null){
                    sb.append(line);
                    sb.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedReader.close();
            inviteID = sb.toString().trim();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or 0 value falls through to OpenInstall; otherwise login starts with startPage
        // customApp and the inviteID.
        if (inviteID.length() > 0 && !inviteID.equals("0")){
            HashMap<String, Object> params = new HashMap<>();
            params.put("webMode", true);
            params.put("inviteID", inviteID);
            params.put("startPage","customApp");
            String loginStr = new JSONObject(params).toString();
            FishManager.getInstance().onLogin(true, 0, loginStr);
            return;
        }

        //默认登录，检查此设备是否是通过邀请链接进游戏的
        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData appData) {
                String bindData = appData.getData();
                if (!bindData.equals("")){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(bindData);
                        jsonObject.put("webMode", true);
                        jsonObject.put("startPage", "install");
                        FishManager.getInstance().onLogin(true, 0, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onGameReport(final String action, String scene, String roleID, String info) {
        if (gdtAppID.length() > 0) {
            if (action.equals("register") || action.equals("login")) {
                // roleID becomes GDTAction's user id for both register and login, and it is set
                // before the register event is logged.
                GDTAction.setUserUniqueId(roleID);
            }

            if (action.equals("register")) {
                //上报广点通注册事件
                GDTAction.logAction("REGISTER");
            } else if (action.equals("paySuccess")) {
                try {
                    // 支付后上报
                    JSONObject objbase = new JSONObject(info);
                    // getInt truncates a fractional amount, and the value sent is ten times the
                    // amount: amount 6 gives value 60, and amount 6.5 also gives 60.
                    int amount = objbase.getInt("amount");
                    String productName = objbase.getString("productName");
                    JSONObject extInfo = new JSONObject();
                    extInfo.put("value", (amount * 10));
                    extInfo.put("name", productName);
                    //上报广点通付费事件
                    GDTAction.logAction("PURCHASE", extInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (ksAppID.length() > 0) {
            if (action.equals("register")) {
                //上报快手注册事件
                TurboAgent.onRegister();
            } else if (action.equals("paySuccess")) {
                try {
                    // 支付后上报
                    JSONObject objbase = new JSONObject(info);
                    // TurboAgent gets the amount as an unscaled double, unlike the GDTAction value
                    // above.
                    double amount = objbase.getDouble("amount");
                    //上报快手付费事件
                    TurboAgent.onPay(amount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("level")) {
                try {
                    JSONObject objbase = new JSONObject(info);
                    int playerLevel = objbase.getInt("level");
                    //上报快手角色升级事件
                    TurboAgent.onGameUpgradeRole(playerLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (pddAppID.length() > 0) {
            if (action.equals("register")) {
                //上报拼多多注册事件
                PAPActionHelper.onEventRegister(3, true);
            } else if (action.equals("paySuccess")) {
                try {
                    // 支付后上报
                    JSONObject objbase = new JSONObject(info);
                    // getLong truncates like getInt, so 6.5 is reported as 6.
                    long amount = objbase.getLong("amount");
                    //上报拼多多下单事件
                    PAPActionHelper.onEventOrderWay(2, amount, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onGamePay(String orderID, String roleID, String rechargeID, String productName, String productDesc, int price, String ext, String extra) {
        try {
            JSONObject extinfo = new JSONObject(extra);
            String payType = "default";
            // Without a payType key, the default path through PayActivity is taken.
            if (extinfo.has("payType")){
                payType = extinfo.getString("payType");
            }
            // The mini program path needs both payType ecpss_wechat and a configured wxAppID; in
            // every other case payment goes through PayActivity.
            if (payType.equals("ecpss_wechat") && (wxAppID != null && wxAppID.length() > 0)){
                IWXAPI api = WXAPIFactory.createWXAPI(this, Application.wxAppID);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                //游戏原始ID
                req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小游戏原始id
                if (extinfo.has("wechatID")) {
                    req.userName = extinfo.getString("wechatID");
                }
                // ext, price and productDesc are joined into the query string exactly as given,
                // without URL encoding.
                req.path = "/pages/pay/pay?ext=" + ext + "&price=" + price + "&product=" + productDesc;//拉起小程序页面的可带参路径，不填默认拉起小游戏首页，对于小游戏，可以只传入 query 部分，来实现传参效果
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                // This branch only launches the mini program; no FishManager pay callback is
                // issued from here.
                api.sendReq(req);
            }else{
                JSONObject  orderJson = new JSONObject ();
                // getString throws if callbackUrl or any of the four pay URLs is absent, which
                // stops the order before PayActivity starts; only wechatID is optional.
                orderJson.put("url",extinfo.getString("callbackUrl"));
                orderJson.put("cporderid",orderID);
                orderJson.put("price",price);
                orderJson.put("waresname",productDesc);
                orderJson.put("cpprivateinfo",ext);
                //微信统一下单URL
                orderJson.put("wxPayURL",extinfo.getString("wxPayURL"));
                //微信支付回调URL
                orderJson.put("wxCallbackURL",extinfo.getString("wxCallbackURL"));
                //支付宝统一下单URL
                orderJson.put("aliPayURL",extinfo.getString("aliPayURL"));
                //支付宝支付回调URL
                orderJson.put("aliCallbackURL",extinfo.getString("aliCallbackURL"));

                if (extinfo.has("wechatID")){
                    //微信小程序原始ID
                    orderJson.put("wechatID",extinfo.getString("wechatID"));
                }
                PayActivity.startPay(orderJson.toString(), this, new PayActivity.PayCallback(){
                    @Override
                    public void onResponse(boolean isSucc, String msg) {
                        if (isSucc) {
                            FishManager.getInstance().onPaySuccess();
                        } else {
                            // A failure message that contains the cancel marker is reported as a
                            // cancellation; any other failure goes to onPayFail with code -1.
                            if (msg.contains("取消")) {
                                FishManager.getInstance().onPayCancel();
                            } else {
                                FishManager.getInstance().onPayFail(-1, msg);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGameLogout() {
    }

    @Override
    public void onGameExit() {
    }
}
