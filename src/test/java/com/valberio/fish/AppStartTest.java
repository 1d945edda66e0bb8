/*
 * Checks what launching AppActivity sets off: the configured SDK unit is created, two permission
 * requests are made, the game start event is sent and the keep-screen-on flag is set. It also
 * checks that lifecycle steps reach the unit and the analytics log tags, and that the permission
 * answers start the ad SDKs. Results are read from Robolectric shadows and from the log tags the
 * libraries write to, after AppTest's reset has run.
 */
package com.valberio.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.ly.sdk.mgr.LYSDKManager;
import com.ly.sdk.unit.LYSDKUnitLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppStartTest extends AppTest {
    private static boolean keepsScreenOn(AppActivity activity) {
        // FLAG_KEEP_SCREEN_ON is a single bit of the window flags; the tests expect it set while
        // resumed and cleared while paused.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startCreatesTheConfiguredUnitAsksForPermissionsAndStartsTheGame() {
        AppActivity activity = launch(new Intent());

        assertTrue(LYSDKManager.getInstance().getSDKUnit() instanceof LYSDKUnitLogic);
        // The unit's request appears as an activity started for result with code 999. The
        // activity's own request, code 1024, is the last requested permission.
        int unitRequest = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        int activityRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        System.out.println("permission requests: " + unitRequest + ", " + activityRequest);
        assertEquals(999, unitRequest);
        assertEquals(1024, activityRequest);
        assertEquals(Arrays.asList("onGameStart"), ShadowAppActivity.events);
        assertTrue(keepsScreenOn(activity));
    }

    @Test
    public void lifecycleReachesTheUnitUmengKuaishouAndTheScreenFlag() {
        // Set before setup, because resetStatics puts it back to "" before each test.
        Application.ksAppID = "ks";
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.pause();
        assertTrue(!keepsScreenOn(controller.get()));
        controller.resume();
        assertTrue(keepsScreenOn(controller.get()));
        controller.pause().stop().destroy();

        // doInit gets an empty extra. Each resume and pause reaches the unit in order, and destroy
        // arrives under the unit's own spelling, doDestory.
        assertEquals(Arrays.asList("created", "doInit: ", "doResume", "doPause", "doResume", "doPause", "doStop", "doDestory"), logs("LYSDKUnitLogic"));
        assertEquals(Arrays.asList("init", "onResume", "onPause", "onResume", "onPause"), logs("UMGameAgent"));
        // subList(2, 6) skips the first two TurboAgent messages and compares entries 2 to 5, the
        // page events of two resume and pause rounds.
        assertEquals(Arrays.asList("onPageResume", "onPagePause", "onPageResume", "onPagePause"), logs("TurboAgent").subList(2, 6));
    }

    @Test
    public void permissionResultsStartAppLogAndTheAdSdks() {
        AppActivity activity = launch(new Intent());
        Application.gdtAppID = "gdt";
        // Answers come in request order, the unit's 999 and then the activity's 1024, both with no
        // permission granted. gdtAppID is set before answering so the ad action can be logged.
        answerPermissions(activity, 999);
        answerPermissions(activity, 1024);

        // The channel "by" is the default FishManager reports when no channel asset exists.
        assertEquals(Arrays.asList("setEnableLog false", "init appId=YOUR_JRTT_APP_ID channel=by uriConfig=0"), logs("AppLog"));
        assertEquals(Arrays.asList("logAction START_APP"), logs("GDTAction"));
    }

    @Test
    public void logoutExitAndThreadHopsReachTheGameSide() {
        launch(new Intent());
        List<String> ran = new ArrayList<>();
        LYSDKManager.getInstance().getSDKUnit().doLogout("");
        LYSDKManager.getInstance().getSDKUnit().doExit();
        LYSDKManager.getInstance().runOnGLThread(() -> ran.add("gl"));
        LYSDKManager.getInstance().runOnUiThread(() -> ran.add("ui"));
        // Drains the main looper; after that, both posted tasks must have run in the order they
        // were posted.
        idle();

        // onGameStart comes from the launch itself, since events are cleared only before each
        // test.
        assertEquals(Arrays.asList("onGameStart", "onGameLogout", "onGameExit"), ShadowAppActivity.events);
        assertEquals(Arrays.asList("gl", "ui"), ran);
    }
}
