/*
 * Keeps one shared instance that connects a game's Application and Activity lifecycle to the
 * LYSDKManager layer and to optional analytics, share and jrtt SDKs. init must run first with the
 * Application: it stores the keys whose non-empty values the support checks read, and it wipes
 * local app data when the installed version code rises. attachBaseContext and onCreate start the
 * OAID lookup unless forceDisableOAID was called first, and the asynchronous result lands in the
 * field that fetchOAID reads. Login, pay and account events go to native code through
 * nativeCallback, and fetchDeviceUniqueId returns the first non-empty identifier in a fixed order,
 * ending with a random UUID.
 */
package com.alex.fish.core;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.ly.sdk.mgr.LYSDKManager;
import com.ly.sdk.unit.LYSDKUnitLogic;
import com.ly.sdk.util.LYSDKUtil;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONObject;

public class FishManager {
    /**
     * Request codes 997 to 999 are passed with permission requests, and onRequestPermissionsResult
     * matches on them to resume the deferred action.
     */
    public static final int initRequestFlag = 999;
    public static final int savePictureFlag = 998;
    public static final int requestInstallFlag = 997;
    /**
     * Created eagerly, so getInstance never returns null, and all state below is shared through
     * this one object.
     */
    private static FishManager instance = new FishManager();
    /**
     * When true, fetchIMEI checks the permission through the reflective v4 helper instead of
     * ContextCompat.
     */
    public static boolean forceAndroidSupportV4 = false;
    /**
     * Has to be set before attachBaseContext and onCreate, which both skip OAID setup when it is
     * true, leaving oaid empty.
     */
    private static boolean forceDisableOAID = false;
    /**
     * Null until init, and fetchChannelID and fetchIMEI return an empty string while it is null.
     */
    private Application application = null;
    private Activity activity = null;
    /**
     * An empty string means the feature is off; the support checks call length() on these, so init
     * expects non-null strings.
     */
    private String umAppKey = "";
    private String wxAppID = "";
    private String wxAppSecret = "";
    private String qqAppID = "";
    private String qqAppSecret = "";
    private String jrttAppID = "";
    /**
     * Written from the OAID callback, possibly after onCreate has returned, so it stays empty
     * until then or when the device gives no OAID.
     */
    private String oaid = "";
    private FishLifeCycleListener listener = null;

    public static FishManager getInstance() {
        return instance;
    }

    /**
     * Analytics starts only with a non-empty appKey, and each share platform is registered only
     * when both its ID and its secret are non-empty.
     */
    public void init(Application application, String appKey, String wxAppID, String wxAppSecret, String qqAppID, String qqAppSecret, String jrttAppID) {
        this.application = application;
        this.umAppKey = appKey;
        this.wxAppID = wxAppID;
        this.wxAppSecret = wxAppSecret;
        this.qqAppID = qqAppID;
        this.qqAppSecret = qqAppSecret;
        this.jrttAppID = jrttAppID;

        if (this.umAppKey.length() > 0) {
            // application is assigned above, so fetchChannelID reads the asset file instead of
            // taking its uninitialised path.
            UMConfigure.init(application, appKey, fetchChannelID(), UMConfigure.DEVICE_TYPE_PHONE, "");
            if (wxAppID.length() > 0 && wxAppSecret.length() > 0) {
                PlatformConfig.setWeixin(wxAppID, wxAppSecret);
            }
            if (qqAppID.length() > 0 && qqAppSecret.length() > 0) {
                PlatformConfig.setQQZone(qqAppID, qqAppSecret);
            }
        }

        // Suppress the hidden API usage warning dialog via reflection
        try {
            Class clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getDeclaredMethod("currentActivityThread");
            method.setAccessible(true);
            Object activityThread = method.invoke(null);
            Field mHiddenApiWarningShown = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clear cached app data when the installed version is newer than the last seen one
        SharedPreferences sharedPreferences = application.getSharedPreferences("cache_controller", Context.MODE_PRIVATE);
        // The default of -1 makes a first launch count as an upgrade, because any real version
        // code is larger; stored 12 with installed 13 wipes and stores 13, while stored 13 does
        // nothing.
        long lastVersionCode = sharedPreferences.getLong("version_code", -1);
        long currentVersionCode = getAppVersionCode(application);
        if (lastVersionCode < currentVersionCode) {
            // Each call also removes the directory itself, and a failed child stops deletion of
            // the rest of that directory.
            deleteFilesByDirectory(application.getCacheDir());
            deleteFilesByDirectory(application.getFilesDir());
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                deleteFilesByDirectory(application.getExternalCacheDir());
            }
            deleteFilesByDirectory(new File("/data/data/" + application.getPackageName() + "/shared_prefs"));
            deleteFilesByDirectory(new File("/data/data/" + application.getPackageName() + "/databases"));
            // The new version is written only after the wipe, so the record survives it and the
            // wipe does not repeat on the next launch.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("version_code", currentVersionCode);
            editor.commit();
        }
    }

    public void setListener(FishLifeCycleListener listener) {
        this.listener = listener;
    }

    public FishLifeCycleListener getListener() {
        return listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getJrttAppID() {
        return jrttAppID;
    }

    public void forceAndroidSupportV4() {
        forceAndroidSupportV4 = true;
    }

    public void forceDisableOAID() {
        forceDisableOAID = true;
    }

    /**
     * Initialises the JLibrary entry ahead of the MdidSdkHelper call in onCreate, and is skipped
     * under the same flag.
     */
    public void attachBaseContext(Context context) {
        if (forceDisableOAID == false) {
            JLibrary.InitEntry(context);
        }
    }
    public void onCreate(Activity activity) {
        // Stored for getActivity, which the jrtt init in onRequestPermissionsResult uses.
        this.activity = activity;
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (supportUmeng()) {
            UMGameAgent.init(activity);
        }
        if (forceDisableOAID == false) {
            MdidSdkHelper.InitSdk(activity, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean b, IdSupplier idSupplier) {
                    // When the OAID is not supported, the field keeps its previous value.
                    if (b) {
                        FishManager.getInstance().oaid = idSupplier.getOAID();
                    }
                }
            });
        }
    }

    public void onResume(Activity activity) {
        LYSDKManager.getInstance().getSDKUnit().doResume();

        // Keep-screen-on is set on resume and cleared on pause, stop and destroy, so the screen
        // can sleep while the game is in the background.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (supportUmeng()) {
            UMGameAgent.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        LYSDKManager.getInstance().getSDKUnit().doPause();

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (supportUmeng()) {
            UMGameAgent.onPause(activity);
        }
    }

    public void onStop(Activity activity) {
        LYSDKManager.getInstance().getSDKUnit().doStop();

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onDestroy(Activity activity) {
        LYSDKManager.getInstance().getSDKUnit().doDestory();

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Acts only on the request code; codes other than the three flags are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (requestCode == savePictureFlag) {
            LYSDKUnitLogic.restoreSaveBitmap();
        } else if (requestCode == initRequestFlag) {
            if (supportJrttSDK()) {
                final InitConfig config = new InitConfig(getJrttAppID(), fetchChannelID());
                config.setUriConfig(0);
                AppLog.setEnableLog(false);
                AppLog.init(getActivity(), config);
            }
        } else if (requestCode == requestInstallFlag) {
            LYSDKUnitLogic.restoreDownloadAPK();
        }
    }

    public void onCreateView(GLSurfaceView glSurfaceView, Activity activity) {
        // Also overwrites the stored activity, and hands the GLSurfaceView to LYSDKManager.
        this.activity = activity;
        LYSDKManager.getInstance().init(activity, glSurfaceView);
    }

    /**
     * Each result handler sends an event name, a success flag, an error code and a message to the
     * native side.
     */
    public void onLogin(boolean success, int errorCode, String errorMsg) {
        LYSDKManager.getInstance().nativeCallback("doLogin", success, errorCode, errorMsg);
    }

    public void onPaySuccess() {
        // Pay messages are wrapped by LYSDKUtil before they are passed on.
        LYSDKManager.getInstance().nativeCallback("doPay", true, 0, LYSDKUtil.makePayCallbackResultMsg("", "支付成功"));
    }

    public void onPayFail(int errorCode, String errorMsg) {
        LYSDKManager.getInstance().nativeCallback("doPay", false, errorCode, LYSDKUtil.makePayCallbackResultMsg("", errorMsg));
    }

    public void onPayCancel() {
        // A cancel is reported as a failure with code -1 and a cancel-action message.
        LYSDKManager.getInstance().nativeCallback("doPay", false, -1, LYSDKUtil.makePayCallbackResultMsgWithCancelAction("", "取消支付"));
    }

    public void onAccountLogout() {
        LYSDKManager.getInstance().nativeCallback("forceLogout", false, 0, "");
    }

    public void onAcccountSwitch()  {
        LYSDKManager.getInstance().nativeCallback("doSwitch", true, 0, "");
    }

    /**
     * Reads assets/channel.txt as JSON and returns its umChannel value; for example
     * {"umChannel":"tt"} gives "tt". A missing file, bad JSON or a missing key falls back to "by",
     * and the method returns "" before init.
     */
    public String fetchChannelID() {
        if (application == null) {
            System.out.println("FishCore: fetchChannelID调用失败，未初始化");
            return "";
        }

        String channel = "by";
        try {
            InputStream inputStream = application.getAssets().open("channel.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuffer stringBuffer = new StringBuffer("");
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                    // Lines are joined with newlines, and trim removes the last one before
                    // parsing.
                    stringBuffer.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader.close();
            String content = stringBuffer.toString().trim();
            JSONObject jsonObject = new JSONObject(content);
            channel = jsonObject.getString("umChannel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    public boolean supportUmeng() {
        return umAppKey.length() > 0;
    }

    /**
     * Both share checks repeat the rule init uses to register platforms: an analytics key plus a
     * non-empty ID and secret.
     */
    public boolean supportWXShare() {
        if (!supportUmeng()) {
            return false;
        }

        return (wxAppID.length() > 0 && wxAppSecret.length() > 0);
    }

    public boolean supportQQShare() {
        if (!supportUmeng()) {
            return false;
        }
        return (qqAppID.length() > 0 && qqAppSecret.length() > 0);
    }

    public boolean supportJrttSDK() {
        return (jrttAppID.length() > 0);
    }

    /**
     * Returns "" when the manager is not initialised, when READ_PHONE_STATE is not granted, or
     * when the device reports a null or all-zero ID; the two branches differ only in how
     * permission is checked.
     */
    public String fetchIMEI() {
        String iMEI = "";
        if (forceAndroidSupportV4) {
            if (application == null) {
                return iMEI;
            }
            // The v4 helper returns 1 when reflection fails, which differs from PERMISSION_GRANTED
            // (0), so the IMEI is then treated as unavailable.
            if (v4_checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return iMEI;
            }

            TelephonyManager telephonyManager = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
            iMEI = telephonyManager.getDeviceId();
            if (iMEI == null || iMEI.equals("000000000000000")) {
                iMEI = "";
            }
        } else {
            if (application == null) {
                return iMEI;
            }
            if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return iMEI;
            }

            TelephonyManager telephonyManager = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
            iMEI = telephonyManager.getDeviceId();
            if (iMEI == null || iMEI.equals("000000000000000")) {
                iMEI = "";
            }
        }
        return iMEI;
    }

    /**
     * Formats each interface's hardware address as colon-separated uppercase hex, keeps only the
     * one named wlan0, and returns it without colons; it returns "" when there is no wlan0 or a
     * SocketException occurs.
     */
    public String fetchMacAddress() {
        byte[] mac = null;
        StringBuilder sb = new StringBuilder();
        String macAddress = "";

        try {
            for (Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces(); niList.hasMoreElements(); ) {
                NetworkInterface intf = niList.nextElement();
                mac = intf.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }

                sb.delete(0, sb.length());
                for (byte b : mac)        {
                    // Formatter treats a negative byte as unsigned for %X, so the byte 0xAB gives
                    // "AB:" rather than a sign-extended value.
                    sb.append(String.format("%02X:", b));
                }
                if (sb.length() > 0) {
                    // Drops the trailing colon, turning "02:AB:" into "02:AB".
                    sb.deleteCharAt(sb.length() - 1);
                }

                String tempMac = sb.toString();
                if (intf.getName().equals("wlan0")) {
                    macAddress = tempMac;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return macAddress.replace(":", "");
    }

    public String fetchAndroidID() {
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String fetchOAID() {
        return oaid;
    }

    /**
     * Identifiers are tried in order: IMEI, OAID, Android ID, then wlan0 MAC.
     */
    public String fetchDeviceUniqueId() {
        String id = fetchIMEI();
        if (id.length() > 0) {
            return id;
        }

        id = fetchOAID();
        if(id.length() > 0) {
            return id;
        }

        id = fetchAndroidID();
        if (id.length() > 0) {
            return id;
        }

        id = fetchMacAddress();
        if (id.length() > 0) {
            return id;
        }

        // The UUID is not stored, so every call that reaches this step returns a different
        // 32-character hex string.
        id = UUID.randomUUID().toString().replace("-", "");
        return id;
    }

    /**
     * Deletes depth-first, and a plain file goes straight to delete(). The method returns false at
     * the first failed child, leaving later entries in place.
     */
    private static boolean deleteFilesByDirectory(File directory) {
        if (directory != null && directory.isDirectory()) {
            for (String child : directory.list()) {
                boolean success = deleteFilesByDirectory(new File(directory, child));
                if (!success) {
                    return false;
                }
            }
        }
        return directory.delete();
    }

    private static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices use the int versionCode. A
            // missing package leaves the result at 0.
            appVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return appVersionCode;
    }

    /**
     * Looks up the support-library ContextCompat by reflection, so this code has no compile-time
     * dependency on it. It returns 1 when the class or method is missing or the call fails.
     */
    public static int v4_checkSelfPermission(final Context context, String permission) {
        int ret = 1;
        try {
            Class<?> compatClass = Class.forName("android.support.v4.content.ContextCompat");
            Method checkSelfPermissionMethod = compatClass.getMethod("checkSelfPermission", new Class<?>[]{Context.class, String.class});
            ret = (Integer) checkSelfPermissionMethod.invoke(null, context, permission);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The reflective requestPermissions call reports its results to onRequestPermissionsResult
     * with the same requestCode; failures are only printed.
     */
    public static void v4_requestPermissions(Activity activity, String[] permissions, int requestCode){
        try {
            Class<?> supportActivityCompatClass = Class.forName("android.support.v4.app.ActivityCompat");
            Method requestPermissionsMethod = supportActivityCompatClass.getMethod("requestPermissions",
                    new Class<?>[]{Activity.class, String[].class, int.class});
            requestPermissionsMethod.invoke(null, activity, permissions, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
