/*
 * Drives the SDK unit's doReport with JSON commands and checks what each one caused: log lines
 * written by the stubbed SDKs (read back with logs), requests that AppTest's local server
 * received, files on external storage, broadcasts and started activities, and the callback strings
 * collected in calls, which take the form "doReport <success> <code> <name>". Each test first
 * launches AppActivity and then feeds commands through report(). Permission answers go in with the
 * request codes the activity uses: 999 right after launch, 998 for saving an image and 997 for an
 * update.
 */
package com.valberio.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.alex.fish.core.FishManager;
import com.ly.sdk.mgr.LYSDKManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class ReportTest extends AppTest {
    /**
     * Passed to answerPermissions to grant storage; answering 998 without it, as in the save test,
     * takes the refusal path (-3).
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Hands the JSON string straight to the SDK unit, then calls AppTest's idle() before the
     * caller asserts.
     */
    private void report(String json) {
        LYSDKManager.getInstance().getSDKUnit().doReport(json);
        idle();
    }

    @Test
    public void actionReportsReachUmengJrttAndTheAdSdks() throws Exception {
        launch(new Intent());
        // These are set after launch(), yet the asserts below show the GDT, Kuaishou and Pinduoduo
        // stubs getting events, so the IDs are read when a report comes in.
        Application.gdtAppID = "gdt";
        Application.ksAppID = "ks";
        Application.pddAppID = "pdd";
        report("{\"action\":\"register\",\"scene\":\"s\",\"roleId\":\"r7\",\"reportURL\":\"x\"}");
        report("{\"action\":\"paySuccess\",\"scene\":\"s\",\"roleId\":\"r7\",\"reportURL\":\"x\",\"rechargeId\":\"p1\",\"productName\":\"Gold\",\"amount\":6}");

        assertTrue(logs("UMGameAgent").contains("onProfileSignIn r7"));
        // The amount 6 reaches ByteDance as an int 6, GDT as value 60, Kuaishou as the double 6.0
        // and Pinduoduo as order amount 6 with type 2; registration goes out as method "mobile"
        // and Pinduoduo type 3.
        assertEquals(Arrays.asList("onEventRegister mobile true", "onEventPurchase 道具 Gold p1 1 default ¥ true 6"), logs("GameReportHelper"));
        assertEquals(Arrays.asList("setUserUniqueId r7", "logAction REGISTER", "logAction PURCHASE {\"value\":60,\"name\":\"Gold\"}"), logs("GDTAction"));
        assertEquals(Arrays.asList("onRegister", "onPay 6.0"), logs("TurboAgent"));
        assertEquals(Arrays.asList("onEventRegister 3 true", "onEventOrderWay 2 6 true"), logs("PAPActionHelper"));

        FishManager.getInstance().init(app, Application.umAppKey, "", "", "", "", "");
        // The trailing "?" lets the device fields be appended as a query; imei and androidId come
        // out empty here, while mac and oaid must match what FishManager itself returns.
        report("{\"action\":\"login\",\"scene\":\"s\",\"roleId\":\"r7\",\"reportURL\":\"" + serve("ok") + "?\"}");
        String upload = await(requests, "/?os=0&roleId=r7&imei=&androidId=");
        assertTrue(upload.endsWith("&mac=" + FishManager.getInstance().fetchMacAddress() + "&oaid=" + FishManager.getInstance().fetchOAID()));
    }

    @Test
    public void checksAnswerWhatIsConfiguredAndShareReportsItsResults() {
        launch(new Intent());
        for (String check : new String[]{"checkShare", "checkShareCallbcak", "checkSave", "checkClipboard", "checkUpdateAPK"}) {
            report("{\"" + check + "\":1}");
        }
        // Before WeChat keys are configured, checkShare and checkShareCallbcak give no answer at
        // all, while the other three answer true with code 0.
        assertEquals(Arrays.asList("doReport true 0 checkSave", "doReport true 0 checkClipboard", "doReport true 0 checkUpdateAPK"), calls);

        calls.clear();
        FishManager.getInstance().init(app, Application.umAppKey, "wx1", "secret", "", "", Application.jrttAppID);
        FishManager.forceAndroidSupportV4 = true;
        report("{\"checkShare\":1}");
        report("{\"checkShareCallbcak\":1}");
        report("{\"checkUpdateAPK\":1}");
        report("{\"isShare\":1,\"shareState\":1,\"shareURL\":\"u\",\"shareTitle\":\"t\",\"shareDescription\":\"d\",\"shareThumb\":\"th\"}");
        // checkShare now answers under the name canShare, and checkUpdateAPK gives no answer after
        // forceAndroidSupportV4 is set. The share board stub calls onStart and then onError, which
        // shows up as two isShare entries, code 0 and then -2.
        assertEquals(Arrays.asList("doReport true 0 canShare", "doReport true 0 checkShareCallbcak", "doReport true 0 isShare", "doReport true -2 isShare"), calls);
    }

    @Test
    public void saveAlbumAsksForStorageThenDrawsTheQrCodeAndSaves() throws Exception {
        AppActivity activity = launch(new Intent());
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] pngBytes = png.toByteArray();
        String server = serve(exchange -> {
            // The request for /c.png that is served while requests holds one entry for it gets 10
            // bytes and then fails; any later one gets the whole image, so the final check expects
            // two requests.
            boolean cut = Collections.frequency(requests, "/c.png") == 1;
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(pngBytes, 0, cut ? 10 : pngBytes.length);
            exchange.getResponseBody().flush();
            if (cut) {
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        // Answers the launch-time request without granting anything, so the save below has to ask
        // again, with code 998.
        answerPermissions(activity, 999);
        report("{\"saveAlbum\":1,\"imageURL\":\"" + server + "a.png\",\"qrCode\":\"https://invite\",\"qrPosition\":\"10,10,50\",\"saveName\":\"i7.jpg\"}");
        assertEquals(998, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, 998);
        assertEquals("doReport false -3 saveAlbum", awaitCall("doReport"));

        report("{\"saveAlbum\":1,\"imageURL\":\"" + server + "a.png\",\"qrCode\":\"https://invite\",\"qrPosition\":\"10,10,50\",\"saveName\":\"i7.jpg\"}");
        answerPermissions(activity, 998, STORAGE);
        awaitCall("doReport true 0 saveAlbum");
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/i7.jpg");
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // With qrPosition "10,10,50", pixel (23,23) lies in the drawn code and is dark, while
        // (90,90) lies outside it and keeps the white of the downloaded image.
        assertTrue(Color.red(image.getPixel(23, 23)) < 100);
        assertTrue(Color.red(image.getPixel(90, 90)) > 200);
        // The last broadcast sent is the media scan, and it must point at the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Uri.fromFile(saved), scan.getData());

        // Nothing listens on port 1, so the download fails and the save reports code -2.
        report("{\"saveAlbum\":1,\"imageURL\":\"http://127.0.0.1:1/b.png\"}");
        awaitCall("doReport false -2 saveAlbum");

        // A download cut short leaves nothing in the cache, so the next save fetches it again.
        calls.clear();
        report("{\"saveAlbum\":1,\"imageURL\":\"" + server + "c.png\"}");
        awaitCall("doReport false -2 saveAlbum");
        calls.clear();
        report("{\"saveAlbum\":1,\"imageURL\":\"" + server + "c.png\"}");
        awaitCall("doReport true 0 saveAlbum");
        assertEquals(2, Collections.frequency(requests, "/c.png"));
    }

    @Test
    public void copyToClipboardPutsTheContentThere() {
        launch(new Intent());
        report("{\"copyToClipboard\":1,\"content\":\"invite-42\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void updateApkAsksForStorageDownloadsWithProgressAndInstalls() throws Exception {
        AppActivity activity = launch(new Intent());
        // Without a mounted state the update has nowhere to write its download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answerPermissions(activity, 999);
        // Another app left a file under the update's name: it is not trusted, the update is fetched.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.write(new File(download, "by_by_3.apk").toPath(), "foreign".getBytes());
        // The version number names the file: version 3 is saved as Download/by_by_3.apk, and the
        // server sends 2048 zero bytes.
        report("{\"updateAPK\":1,\"apkURL\":\"" + serve(200, new byte[2048]) + "game.apk\",\"version\":3}");
        assertEquals(997, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(activity, 997, STORAGE);

        awaitCall("doReport true 0 updateAPK");
        // Progress is reported with code -99 and a name of the form updateAPK_<done>_<total>; here
        // the last step reaches 2048 of 2048.
        assertTrue(calls.contains("doReport true -99 updateAPK_2048_2048"));
        assertEquals(2048, new File(Environment.getExternalStorageDirectory(), "Download/by_by_3.apk").length());
        Intent install = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so it skips ahead to the first
        // ACTION_VIEW.
        while (!Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("content://com.evtelor.jrtt.core_provider/download/by_by_3.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // This app's own update, downloaded before, is installed without fetching it again.
        requests.clear();
        calls.clear();
        // The build's resources.ap_ is copied as by_by_4.apk; it is installed even though its URL
        // points at port 1, and the server gets no request.
        Files.copy(new File("target/res/resources.ap_").toPath(), new File(download, "by_by_4.apk").toPath());
        report("{\"updateAPK\":1,\"apkURL\":\"http://127.0.0.1:1/game.apk\",\"version\":4}");
        awaitCall("doReport true 0 updateAPK");
        assertTrue(requests.isEmpty());
    }
}
