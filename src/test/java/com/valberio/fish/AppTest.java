/*
 * Base of the app tests. Under Robolectric it resets shared static state and launches AppActivity.
 * It also answers permission dialogs and waits for the game callbacks the shadow records. A local
 * HTTP server stands in for the game's servers, and assets can be added to the running app. Before
 * each test the recorded calls, events and static IDs are cleared. After each test the server is
 * stopped and the app's asset set is restored, so a test may change both freely.
 */
package com.valberio.fish;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.alex.fish.core.FishManager;
import com.ly.sdk.jni.ShadowLYSDKJavaCallCC;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts the app as Android does and plays the game's side and its servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The same list object the shadow fills, so tests read callbacks here directly; the list is
     * also the lock for reading.
     */
    protected static final List<String> calls = ShadowLYSDKJavaCallCC.calls;
    protected Application app;
    /**
     * Path and query of each request the local server got, in arrival order. The server's threads
     * add to it, so it is guarded by its own lock.
     */
    protected final List<String> requests = new ArrayList<>();
    private HttpServer server = null;
    /**
     * The app's asset set from before this test's first putAsset; null means there is nothing to
     * restore.
     */
    private Object apkAssets = null;

    @Before
    public void resetStatics() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Static fields outlive a test in the same JVM, so every value a test may change is put
        // back here. The app IDs go back to "" and canLogin to false.
        calls.clear();
        ShadowAppActivity.events.clear();
        AppActivity.canLogin = false;
        AppActivity.webParameters = null;
        FishManager.forceAndroidSupportV4 = false;
        Application.gdtAppID = "";
        Application.ksAppID = "";
        Application.pddAppID = "";
        Application.wxAppID = "";
    }

    @After
    public void stopServers() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        if (apkAssets != null) {
            // Puts back the saved asset set through AssetManager's non-public setApkAssets, found
            // by reflection, which drops every zip putAsset added.
            AssetManager.class.getMethod("setApkAssets", apkAssets.getClass(), boolean.class).invoke(app.getAssets(), apkAssets, true);
        }
    }

    protected AppActivity launch(Intent intent) {
        // setup drives create, start and resume, as a normal launch does.
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /** The person answers the app's open permission dialog, granting the given permissions. */
    protected void answerPermissions(AppActivity activity, int requestCode, String... granted) {
        // granted may be empty, as in AppStartTest, which answers with nothing granted. The
        // results array is all zeros, and PERMISSION_GRANTED is 0, so each named permission counts
        // as granted.
        shadowOf(app).grantPermissions(granted);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", granted)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[granted.length]);
        // Delivers the answer on the path the framework uses for a requestPermissions dialog, so
        // the activity's permission result handler runs with requestCode.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, android.app.Activity.RESULT_OK, answer);
        // Runs the work the activity posted in response before the test checks.
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the game gets a call that starts with prefix. */
    protected String awaitCall(String prefix) throws InterruptedException {
        return await(calls, prefix);
    }

    /** Runs the main looper until list holds an entry that starts with prefix. */
    protected String await(List<String> list, String prefix) throws InterruptedException {
        // Gives up after ten seconds. Each round runs the main looper, scans the list under its
        // lock, and then sleeps 10 ms so worker threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            synchronized (list) {
                for (String entry : list) {
                    if (entry.startsWith(prefix)) {
                        return entry;
                    }
                }
            }
            Thread.sleep(10);
        }
        // The failure message lists what did arrive, to show what came instead.
        throw new AssertionError("no " + prefix + " in " + list);
    }

    /** The game's server on this machine: answers every request with status and body. */
    protected String serve(int status, byte[] body) throws Exception {
        return serve(exchange -> {
            // An empty body passes 0 here, which HttpServer treats as a chunked response.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** The game's server on this machine: hands every request to handler. */
    protected String serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL carries the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                // Recorded before the handler runs, so a request is listed even if the handler
                // then fails.
                requests.add(exchange.getRequestURI().toString());
            }
            handler.handle(exchange);
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected String serve(String body) throws Exception {
        return serve(200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds an asset to the app, as a channel packager would. */
    protected void putAsset(String name, String content) throws Exception {
        // The asset is written into a zip under assets/, so the AssetManager can load the zip as
        // an extra asset path.
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = app.getAssets();
        // Saved only on the first call, so the restore returns to the state from before any asset
        // of this test.
        if (apkAssets == null) {
            apkAssets = AssetManager.class.getMethod("getApkAssets").invoke(assets);
        }
        // A later call with the same asset name takes effect over an earlier one, as DeviceTest's
        // channel test shows.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
    }

    protected List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Messages come in the order they were logged during this test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
