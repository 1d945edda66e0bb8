/*
 * Checks the login result the game receives. Its inviteID and startPage depend on a wake-up link
 * or the relation.txt asset, and login waits when neither exists. It also checks that account
 * events from FishManager reach the game with their codes.
 */
package com.valberio.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.alex.fish.core.FishManager;
import com.ly.sdk.mgr.LYSDKManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class LoginTest extends AppTest {
    /**
     * Wake-up link whose inviteID 42 is expected to win over the asset's 1234.
     */
    private static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("fish://open?channelCode=c1&inviteID=42"));

    private JSONObject login() throws Exception {
        LYSDKManager.getInstance().getSDKUnit().doLogin("");
        String call = awaitCall("doLogin true 0 ");
        // The JSON follows the fixed prefix "doLogin true 0 ", so it is cut off before parsing.
        return new JSONObject(call.substring("doLogin true 0 ".length()));
    }

    @Test
    public void wakeUpLinkComesBeforeTheInviteAsset() throws Exception {
        putAsset("relation.txt", "1234\n");
        launch(LINK);
        JSONObject login = login();

        assertEquals("42", login.getString("inviteID"));
        assertEquals("schema", login.getString("startPage"));
        assertTrue(login.getBoolean("webMode"));
    }

    @Test
    public void inviteAssetLogsInAsCustomApp() throws Exception {
        putAsset("relation.txt", "1234\n");
        launch(new Intent());
        JSONObject login = login();

        assertEquals("1234", login.getString("inviteID"));
        assertEquals("customApp", login.getString("startPage"));
    }

    @Test
    public void withoutDataNoLoginUntilAWakeUpArrives() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // With no link and no relation.txt, doLogin sends nothing until a link comes through
        // onNewIntent.
        LYSDKManager.getInstance().getSDKUnit().doLogin("");
        idle();
        assertTrue(calls.isEmpty());

        controller.newIntent(LINK);
        // 15 is the length of "doLogin true 0 ", the prefix before the JSON.
        assertEquals("schema", new JSONObject(awaitCall("doLogin").substring(15)).getString("startPage"));
    }

    @Test
    public void accountEventsReachTheGame() {
        launch(new Intent());
        FishManager.getInstance().onLogin(false, 3, "denied");
        FishManager.getInstance().onAccountLogout();
        FishManager.getInstance().onAcccountSwitch();

        // Logout is reported with success false and code 0; the switch is reported as true with
        // code 0.
        assertEquals(Arrays.asList("doLogin false 3 denied", "forceLogout false 0 ", "doSwitch true 0 "), calls);
    }
}
