/*
 * Bridges SDK calls to Android services. Init checks runtime permissions and may start AppLog
 * analytics. Login, logout, pay and exit are passed on to FishManager's listener on the main
 * thread. doReport dispatches on JSON keys to analytics reporting, capability probes, sharing,
 * saving an image with an optional QR code to the gallery, clipboard copy or an APK update
 * download. Results return through LYSDKManager.nativeCallback as method name, success flag, code
 * and message. Saving and APK download keep their last arguments in static fields, so the public
 * restore methods can rerun them with hasRequest true, after which a still-missing permission is
 * reported rather than asked for again.
 */
package com.ly.sdk.unit;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alex.fish.core.FishManager;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.ly.sdk.mgr.LYSDKManager;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides LYSDKUnit's hooks, calling each super method before acting. All state it keeps is
 * static, so every instance shares the pending save and download requests.
 */
public class LYSDKUnitLogic extends LYSDKUnit {
    public LYSDKUnitLogic(Context ctx) {
        super(ctx);
    }

    /**
     * Checks the listed permissions against FishManager's activity and requests any missing ones
     * in one batch with initRequestFlag; in that case AppLog is not started here. onGameStart
     * fires either way, without waiting for the permission result.
     */
    @Override
    public void doInit(Context ctx, String extra) {
        super.doInit(ctx, extra);

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES
        };
        // Collects only permissions not yet granted, so an empty list means all eight are held.
        ArrayList<String> array = new ArrayList<>();
        for (String permission : permissions) {
            // forceAndroidSupportV4 selects FishManager's v4 wrappers instead of the androidx
            // ContextCompat check; the same switch governs the request call below.
            int permissionval = FishManager.forceAndroidSupportV4 ?
                    FishManager.v4_checkSelfPermission(FishManager.getInstance().getActivity(), permission) :
                    ContextCompat.checkSelfPermission(FishManager.getInstance().getActivity(), permission);
            if (permissionval != PackageManager.PERMISSION_GRANTED) {
                array.add(permission);
            }
        }
        if (array.size() > 0) {
            if (FishManager.forceAndroidSupportV4) {
                FishManager.v4_requestPermissions(FishManager.getInstance().getActivity(), array.toArray(new String[0]), FishManager.initRequestFlag);
            } else {
                ActivityCompat.requestPermissions(FishManager.getInstance().getActivity(), array.toArray(new String[0]), FishManager.initRequestFlag);
            }
        } else {
            // 开启头条SDK
            if (FishManager.getInstance().supportJrttSDK()) {
                // AppLog is initialised with the configured app id and the channel id, only when
                // the Jrtt switch is on and no permission was missing.
                InitConfig config = new InitConfig(FishManager.getInstance().getJrttAppID(), FishManager.getInstance().fetchChannelID());
                config.setUriConfig(0);
                AppLog.setEnableLog(false);
                AppLog.init(FishManager.getInstance().getActivity(), config);
            }
        }

        // 回调初始化完成
        if (FishManager.getInstance().getListener() != null) {
            // Called synchronously on the init caller's thread, unlike the other listener
            // callbacks, which are posted to the main looper.
            FishManager.getInstance().getListener().onGameStart();
        }
    }

    /**
     * Forwards the raw extra string unchanged to onGameLogin on the main thread; the listener is
     * looked up when the runnable runs, so a listener cleared in between is skipped.
     */
    @Override
    public void doLogin(String extra) {
        super.doLogin(extra);

        // 回调登陆事件
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (FishManager.getInstance().getListener() != null) {
                    FishManager.getInstance().getListener().onGameLogin(extra);
                }
            }
        });
    }

    /**
     * Same main-thread forwarding as doLogin, but onGameLogout receives no payload.
     */
    @Override
    public void doLogout(String extra) {
        super.doLogout(extra);

        // 回调登出事件
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (FishManager.getInstance().getListener() != null) {
                    FishManager.getInstance().getListener().onGameLogout();
                }
            }
        });
    }

    /**
     * Parses the payment JSON on the caller's thread; a missing key or wrong type throws
     * JSONException, which is reported as a doPay failure with code -999 and no listener call. On
     * success every field plus the original string goes to onGamePay on the main thread.
     */
    @Override
    public void doPay(String extra) {
        super.doPay(extra);

        try {
            JSONObject object = new JSONObject(extra);

            final String orderID = object.getString("order");                   // 订单号
            final String ext = object.getString("ext");                         // 带入的扩展参数
            final int amount = object.getInt("amount");
            final String productName = object.getString("productName");         // 商品名称
            final String productDesc = object.getString("productDesc");
            final String rechargeID = object.getString("rechargeId");
            // The role id is the part of ext before the first '-': ext "1001-7" gives "1001", and
            // an ext without '-' is used whole.
            final String roleID = ext.split("-")[0];

            // 回调支付接口
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (FishManager.getInstance().getListener() != null) {
                        FishManager.getInstance().getListener().onGamePay(orderID, roleID, rechargeID, productName, productDesc, amount, ext, extra);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

            LYSDKManager.getInstance().nativeCallback("doPay", false, -999, "支付参数格式不正确");
        }
    }

    /**
     * Parsing and dispatch both happen inside a main-thread runnable, so results arrive
     * asynchronously and any exception is only printed, with no callback. A payload with both
     * action and scene is an analytics report; anything else is a command chosen by which key it
     * contains.
     */
    @Override
    public void doReport(String extra) {
        super.doReport(extra);

        // 回调上报接口
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject(extra);

                    // 如果有action和scene，说明是上报接口，否则是额外接口
                    if (object.has("action") && object.has("scene")) {
                        String action = object.getString("action");
                        // roleId is required here: without it getString throws and the whole
                        // report, including the listener call, is dropped.
                        String roleID = object.getString("roleId");
                        // Umeng profile sign-in happens for login and register regardless of
                        // reportURL.
                        if (FishManager.getInstance().supportUmeng() && (action.equals("login") || action.equals("register"))) {
                            UMGameAgent.onProfileSignIn(roleID);
                        }
                        // A non-empty reportURL chooses between two mutually exclusive channels:
                        // AppLog events when Jrtt is enabled, otherwise a direct HTTP GET through
                        // doUpload.
                        if (object.has("reportURL") && object.getString("reportURL").length() > 0) {
                            if (FishManager.getInstance().supportJrttSDK()) {
                                if (action.equals("register")) {
                                    GameReportHelper.onEventRegister("mobile", true);
                                } else if (action.equals("paySuccess") && object.has("rechargeId")) {
                                    GameReportHelper.onEventPurchase("道具", object.getString("productName"), object.getString("rechargeId"), 1, "default", "¥",true, object.getInt("amount"));
                                }
                            } else {
                                // Only these four actions are uploaded; other actions reach just
                                // the listener.
                                if (action.equals("register") || action.equals("login") || action.equals("active") || action.equals("paySuccess")) {
                                    doUpload(object.getString("reportURL"), object.has("roleId") ? object.getString("roleId") : "");
                                }
                            }
                        }

                        // The listener sees every report action, after the reporting above has
                        // run.
                        if (FishManager.getInstance().getListener() != null) {
                            FishManager.getInstance().getListener().onGameReport(action, object.getString("scene"), object.getString("roleId"), extra);
                        }
                    } else {
                        // Capability probes are checked in list order; the first key found answers
                        // and returns, so later keys and the command branches below are ignored
                        // for that payload.
                        ArrayList<String> checkAlias = new ArrayList<>();
                        checkAlias.add("checkShare");
                        checkAlias.add("checkShareCallbcak");
                        checkAlias.add("checkSave");
                        checkAlias.add("checkClipboard");
                        // checkUpdateAPK is recognised only on the androidx path; with
                        // forceAndroidSupportV4 the key gets no answer here and the payload falls
                        // through to the commands.
                        if (!FishManager.forceAndroidSupportV4) {
                            checkAlias.add("checkUpdateAPK");
                        }
                        for (int i = 0; i < checkAlias.size(); ++i) {
                            String checkKey = checkAlias.get(i);
                            if (object.has(checkKey)) {
                                // Both share probes answer only when QQ or WX sharing is enabled;
                                // otherwise nothing is sent back, yet the method still returns.
                                // checkShare replies with the text canShare, while the other
                                // probes echo their own key.
                                if (checkKey.equals("checkShare")) {
                                    if (FishManager.getInstance().supportQQShare() || FishManager.getInstance().supportWXShare()) {
                                        LYSDKManager.getInstance().nativeCallback("doReport", true, 0, "canShare");
                                    }
                                } else if (checkKey.equals("checkShareCallbcak")) {
                                    if (FishManager.getInstance().supportQQShare() || FishManager.getInstance().supportWXShare()) {
                                        LYSDKManager.getInstance().nativeCallback("doReport", true, 0, checkKey);
                                    }
                                } else {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, 0, checkKey);
                                }
                                return;
                            }
                        }
                        // shareState and all four share strings are mandatory once isShare is
                        // present.
                        if (object.has("isShare")) {
                            int shareState = object.getInt("shareState");
                            String shareURL = object.getString("shareURL");
                            String shareTitle = object.getString("shareTitle");
                            String shareDescription = object.getString("shareDescription");
                            String shareThumb = object.getString("shareThumb");

                            // Maps share progress to isShare codes: 0 on start, 1 on success, -1
                            // on cancel and -2 on error. All are sent with success flag true, so
                            // the code carries the outcome.
                            UMShareListener listener = new UMShareListener() {
                                @Override
                                public void onStart(SHARE_MEDIA share_media) {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, 0, "isShare");
                                }

                                @Override
                                public void onResult(SHARE_MEDIA share_media) {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, 1, "isShare");
                                }

                                @Override
                                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, -2, "isShare");
                                }

                                @Override
                                public void onCancel(SHARE_MEDIA share_media) {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, -1, "isShare");
                                }
                            };

                            ShareAction action = new ShareAction(FishManager.getInstance().getActivity()).setCallback(listener);
                            // The platform list follows the enabled switches; with neither enabled
                            // no display list is set.
                            if (FishManager.getInstance().supportQQShare() && FishManager.getInstance().supportWXShare()) {
                                action.setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
                            } else if (FishManager.getInstance().supportWXShare()) {
                                action.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
                            } else if (FishManager.getInstance().supportQQShare()) {
                                action.setDisplayList(SHARE_MEDIA.QQ);
                            }
                            // shareState 0 shares only the thumb image; any other value shares a
                            // web link with title, description and the thumb as its preview.
                            if (shareState == 0) {
                                action.withMedia(new UMImage(FishManager.getInstance().getActivity(), shareThumb));
                            } else {
                                action.withMedia(new UMWeb(shareURL, shareTitle, shareDescription, new UMImage(FishManager.getInstance().getActivity(), shareThumb)));
                            }
                            action.open();
                        } else if (object.has("saveAlbum")) {
                            // Without qrCode, qrCode stays null and qrPosition keeps "0", which
                            // saveBitmap never parses because it tests qrCode first. The file name
                            // defaults to invite.jpg.
                            String imageURL = object.getString("imageURL");
                            String qrCode = null;
                            String qrPosition = "0";
                            if (object.has("qrCode")) {
                                qrCode = object.getString("qrCode");
                                qrPosition = object.getString("qrPosition");
                            }
                            String saveName = object.has("saveName") ? object.getString("saveName") : "invite.jpg";
                            saveBitmap(imageURL, qrCode, qrPosition, saveName,false);
                        } else if (object.has("copyToClipboard")) {
                            // Copies content as plain text; this command sends no doReport result.
                            ClipboardManager cmb = (ClipboardManager)FishManager.getInstance().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("Label", object.getString("content")));
                        } else if (object.has("updateAPK")) {
                            // An empty apkURL is silently ignored; otherwise the update starts
                            // with hasRequest false, so missing storage permissions are requested
                            // rather than reported.
                            String apkURL = object.getString("apkURL");
                            int version = object.getInt("version");
                            if (apkURL.length() > 0) {
                                downloadAPK(apkURL, version, FishManager.getInstance().getActivity(), false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts onGameExit to the main thread, like the other lifecycle forwards.
     */
    @Override
    public void doExit() {
        super.doExit();

        // 回调退出事件
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (FishManager.getInstance().getListener() != null) {
                    FishManager.getInstance().getListener().onGameExit();
                }
            }
        });
    }

    /**
     * Last saveBitmap arguments, kept so restoreSaveBitmap can rerun the save after a permission
     * request or after the image reaches the cache. Every saveBitmap call overwrites them, so only
     * the latest request survives.
     */
    private static String holder_imageURL = "";
    private static String holder_qrCode = "";
    private static String holder_qrPosition = "";
    private static String holder_imageName = "";

    /**
     * Replays the stored save with hasRequest true. It does nothing until a save with a non-empty
     * URL and name has been stored, since the holders start empty.
     */
    public static void restoreSaveBitmap() {
        if (holder_imageURL != null && holder_imageURL.length() > 0) {
            if (holder_imageName != null && holder_imageName.length() > 0) {
                saveBitmap(holder_imageURL, holder_qrCode, holder_qrPosition, holder_imageName, true);
            }
        }
    }

    /**
     * Saves a remote image, optionally stamped with a QR code, to DCIM/Camera in up to three
     * passes. The first pass may only request permissions, a later pass may only download into the
     * app cache, and the pass that finds both permission and cache composes and writes. saveAlbum
     * codes: 0 saved, -1 failure while composing or writing, -2 download failure, -3 permissions
     * still missing after a request.
     */
    private static void saveBitmap(final String imageURL, String qrCode, String qrPosition, String imageName, boolean hasRequest) {
        final Activity activity = FishManager.getInstance().getActivity();

        // Stored before the permission check so a rerun sees the same request; the compose step
        // below reads QR data and the file name from these holders, not the parameters.
        holder_imageURL = imageURL;
        holder_qrCode = qrCode;
        holder_qrPosition = qrPosition;
        holder_imageName = imageName;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        ArrayList<String> array = new ArrayList<>();
        for (String permission : permissions) {
            int permissionval = FishManager.forceAndroidSupportV4 ?
                    FishManager.v4_checkSelfPermission(activity, permission) :
                    ContextCompat.checkSelfPermission(activity, permission);
            if (permissionval != PackageManager.PERMISSION_GRANTED) {
                array.add(permission);
            }
        }
        // With hasRequest false it asks with savePictureFlag and stops, leaving the rerun to
        // restoreSaveBitmap. With hasRequest true the user has already been asked, so it reports
        // -3 instead.
        if (array.size() > 0) {
            if (!hasRequest) {
                if (FishManager.forceAndroidSupportV4) {
                    FishManager.v4_requestPermissions(activity, array.toArray(new String[0]), FishManager.savePictureFlag);
                } else {
                    ActivityCompat.requestPermissions(activity, array.toArray(new String[0]), FishManager.savePictureFlag);
                }
                return;
            } else {
                LYSDKManager.getInstance().nativeCallback("doReport", false, -3, "saveAlbum");
                return;
            }
        }

        // The cache lives under the app's private files dir; the final image goes to the shared
        // DCIM/Camera folder, which needs the storage permissions checked above.
        String path = activity.getFilesDir().getAbsolutePath() + "/cache";
        String saveFilePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        try {
            File parent = new File(path);
            if (!parent.exists()) {
                parent.mkdirs();
            }
            // The URL-encoded image URL becomes the cache file name, so each distinct URL is
            // downloaded once and reused by later saves.
            String targetName = URLEncoder.encode(imageURL, "utf-8");
            final File cacheFile = new File(path + "/" + targetName);
            // The download runs on a new thread and this call returns with no callback; the result
            // comes from the rerun or the error path.
            if (!cacheFile.exists()) {
                // 先下载到缓存，完成后重新执行保存
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(imageURL);
                            DataInputStream dataInputStream = new DataInputStream(url.openStream());
                            FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length;
                            // Buffers the whole response in memory, then writes it to the cache
                            // file in one go.
                            while ((length = dataInputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, length);
                            }
                            fileOutputStream.write(output.toByteArray());
                            dataInputStream.close();
                            fileOutputStream.close();

                            // Reruns the save with hasRequest true on this background thread,
                            // which now finds the cache file and composes there.
                            restoreSaveBitmap();
                        } catch (Exception e) {
                            // Deleting the partial file makes a later save retry the download
                            // instead of decoding a truncated cache entry.
                            cacheFile.delete();
                            LYSDKManager.getInstance().nativeCallback("doReport", false, -2, "saveAlbum");
                        }
                    }
                }).start();
                return;
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(path + "/" + targetName);
                if (holder_qrCode != null && holder_qrCode.length() > 0) {
                    // qrPosition 格式: x,y,size
                    String[] split = holder_qrPosition.split(",");
                    // Example: "40,60,200" makes a 200 by 200 QR code drawn with its top-left
                    // corner at (40, 60). Fewer than three parts or non-numeric parts throw and
                    // end in -1.
                    Bitmap qrBmp = createQRCode(holder_qrCode, Integer.parseInt(split[2]));
                    bitmap = mixtureBitmap(bitmap, qrBmp, Float.parseFloat(split[0]), Float.parseFloat(split[1]));
                }

                File file = new File(saveFilePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(saveFilePath + "/" + holder_imageName);
                // Written as JPEG at quality 80, whatever extension the stored name has.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            LYSDKManager.getInstance().nativeCallback("doReport", false, -1, "saveAlbum");
            return;
        }

        // Success is reported before the media scanner broadcast, which asks the system to index
        // the new file so it appears in the gallery.
        LYSDKManager.getInstance().nativeCallback("doReport", true, 0, "saveAlbum");

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(saveFilePath + "/" + holder_imageName));
        intent.setData(uri);
        activity.sendBroadcast(intent);
    }

    /**
     * Encodes the text as a square QR code of size pixels, using UTF-8, error correction level H
     * and a one-module quiet zone. It then copies the BitMatrix into opaque black and white ARGB
     * pixels. Returns null when encoding throws WriterException.
     */
    private static Bitmap createQRCode(String url, int size) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);

            QRCodeWriter writer = new QRCodeWriter();

            BitMatrix bm = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints);

            // Row-major pixel buffer: module (x, y) lands at y * size + x, so size 200 needs 40000
            // entries.
            int[] pixels = new int[size * size];

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bm.get(x, y)) {
                        pixels[y * size + x] = 0xff000000;
                    } else {
                        pixels[y * size + x] = 0xffffffff;
                    }

                }
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a new ARGB_8888 bitmap with first's dimensions, drawing first at the origin and
     * second on top at (fromX, fromY); parts of second outside first's bounds are clipped. Returns
     * null when either input is null, as after a failed decode or QR creation.
     */
    private static Bitmap mixtureBitmap(Bitmap first, Bitmap second, float fromX, float fromY) {
        if (first == null || second == null) {
            return null;
        }

        Bitmap newBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBitmap);
        cv.drawBitmap(first, 0, 0, null);
        cv.drawBitmap(second, fromX, fromY, null);
        cv.save();
        cv.restore();
        return newBitmap;
    }

    /**
     * Appends the device fields directly to url, so url must already end with ? or & to form a
     * valid query; a reportURL ending in "report?" gives "report?os=0&roleId=1001&imei=...". Sends
     * a GET on a Volley queue created per call, and the outcome is only printed.
     */
    private static void doUpload(String url, String roleId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        RequestQueue mQueue = Volley.newRequestQueue(FishManager.getInstance().getActivity());
        String finalURL = url + "os=0&roleId=" + roleId + "&imei=" + FishManager.getInstance().fetchIMEI() + "&androidId=" + FishManager.getInstance().fetchAndroidID() + "&mac=" + FishManager.getInstance().fetchMacAddress() + "&oaid=" + FishManager.getInstance().fetchOAID();
        System.out.println("Kai 开始上报信息 " + finalURL);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, finalURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("Kai 上报信息成功");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Kai 上报信息失败");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * Last update request, kept so restoreDownloadAPK can rerun it after the storage permission
     * request; each downloadAPK call overwrites both fields.
     */
    private static int apkVersion = 0;
    private static String apkURL = "";

    /**
     * Replays the stored update with hasRequest true on FishManager's current activity; nothing
     * happens while apkURL is empty.
     */
    public static void restoreDownloadAPK() {
        if (apkURL != null && apkURL.length() > 0) {
            downloadAPK(apkURL, apkVersion, FishManager.getInstance().getActivity(), true);
        }
    }

    /**
     * Downloads the update APK to the public Downloads folder on a background thread, then
     * launches the system installer on the main thread. updateAPK codes: -99 progress, 0 installer
     * started, 1 failure or no file, 2 permissions still missing after a request; all use success
     * flag true. If external storage is not mounted, the thread ends with no callback.
     */
    private static void downloadAPK(final String apkURL, final int version, final Activity activity, boolean hasRequest) {
        LYSDKUnitLogic.apkURL = apkURL;
        LYSDKUnitLogic.apkVersion = version;

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        ArrayList<String> array = new ArrayList<>();
        for (String permission : permissions) {
            int permissionval = FishManager.forceAndroidSupportV4 ?
                    FishManager.v4_checkSelfPermission(activity, permission) :
                    ContextCompat.checkSelfPermission(activity, permission);
            if (permissionval != PackageManager.PERMISSION_GRANTED) {
                array.add(permission);
            }
        }
        // Same permission handshake as saveBitmap, using requestInstallFlag and reporting 2
        // instead of asking twice.
        if (array.size() > 0) {
            if (!hasRequest) {
                if (FishManager.forceAndroidSupportV4) {
                    FishManager.v4_requestPermissions(activity, array.toArray(new String[0]), FishManager.requestInstallFlag);
                } else {
                    ActivityCompat.requestPermissions(activity, array.toArray(new String[0]), FishManager.requestInstallFlag);
                }
                return;
            } else {
                LYSDKManager.getInstance().nativeCallback("doReport", true, 2, "updateAPK");
                return;
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        // Versioned target name: channel c1 and version 12 give by_c1_12.apk, so a
                        // different version never reuses an older file.
                        final String filePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "by_" + FishManager.getInstance().fetchChannelID() + "_" + version + ".apk";
                        String tempPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "by_temp.apk";
                        File temp = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS);
                        if (!temp.exists()) {
                            temp.mkdir();
                        }
                        File file = new File(filePath);
                        // An existing file is reused only if the package manager parses it as an
                        // archive of this app's own package; a missing, corrupt or foreign file is
                        // downloaded again.
                        PackageInfo cached = file.exists() ? activity.getPackageManager().getPackageArchiveInfo(filePath, 0) : null;
                        if (cached == null || !activity.getPackageName().equals(cached.packageName)) {
                            URL url = new URL(apkURL);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.connect();
                            InputStream inputStream = connection.getInputStream();
                            // getContentLength returns -1 when the server sends no length, so
                            // totalSize in the progress text can be -1.
                            final int totalSize = connection.getContentLength();
                            int readBytes = 0;

                            // Writes to a shared temp file and renames it to the versioned name
                            // only after the stream ends, so an interrupted download never leaves
                            // a partial file under the name checked above.
                            FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
                            byte[] buffer = new byte[10485760];
                            while (true) {
                                int readCount = inputStream.read(buffer);
                                // Progress is sent after every read, including the end-of-stream
                                // read, which adds 0 and so repeats the final total, such as
                                // updateAPK_5242880_5242880, before the loop breaks.
                                readBytes += Math.max(readCount, 0);
                                // 下载进度回调
                                LYSDKManager.getInstance().nativeCallback("doReport", true, -99, "updateAPK_" + readBytes + "_" + totalSize);
                                if (readCount < 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, readCount);
                            }
                            fileOutputStream.close();
                            inputStream.close();
                            file = new File(tempPath);
                            file.renameTo(new File(filePath));
                        }
                        // The installer starts on the main thread; getInstallAppIntent returns
                        // null when the versioned file is absent, which is reported as 1.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = getInstallAppIntent(activity, filePath);
                                if (intent == null) {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, 1, "updateAPK");
                                } else {
                                    LYSDKManager.getInstance().nativeCallback("doReport", true, 0, "updateAPK");
                                    activity.startActivity(intent);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any network or file error reports 1, the same code as a missing file.
                    LYSDKManager.getInstance().nativeCallback("doReport", true, 1, "updateAPK");
                }
            }
        }).start();
    }

    /**
     * Builds an ACTION_VIEW intent for the APK MIME type in a new task, so it can be started from
     * any activity context. From Android N on, the URI is a FileProvider content URI, and the
     * grant flags let the installer open it.
     */
    private static Intent getInstallAppIntent(Context context, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        Uri apkUri = getUriForFile(context, file);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        return install;
    }

    /**
     * FileProvider needs a provider declared in the manifest with authority
     * packageName.core_provider whose paths cover this file, or getUriForFile throws
     * IllegalArgumentException. Below N a plain file URI is returned.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".core_provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
