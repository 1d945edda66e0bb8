package com.valberio.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.ly.sdk.mgr.LYSDKManager;
import com.ly.sdk.unit.LYSDKUnitLogic;

import org.junit.Test;

import java.util.Arrays;

public class AppStartTest extends AppTest {
    @Test
    public void startCreatesTheConfiguredUnitAsksForPermissionsAndStartsTheGame() {
        AppActivity activity = launch(new Intent());

        assertTrue(LYSDKManager.getInstance().getSDKUnit() instanceof LYSDKUnitLogic);
        int unitRequest = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        int activityRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        System.out.println("permission requests: " + unitRequest + ", " + activityRequest);
        assertEquals(999, unitRequest);
        assertEquals(1024, activityRequest);
        assertEquals(Arrays.asList("onGameStart"), ShadowAppActivity.events);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
