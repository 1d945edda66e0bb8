/*
 * Robolectric shadow that replaces AppActivity's onGameStart, onGameLogout and onGameExit. Each
 * one prints a line and appends its name to a static list that tests read. The list is shared by
 * every test, and nothing in this class clears it, so each test has to clear it before relying on
 * its contents.
 */
package com.valberio.fish;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Records the listener calls whose bodies AppActivity leaves empty, so a test can see them arrive. */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    /**
     * Static, so it keeps entries between tests and between activity instances.
     */
    public static final List<String> events = new ArrayList<>();

    private static void reached(String event) {
        System.out.println("AppActivity." + event + " reached");
        events.add(event);
    }

    @Implementation
    public void onGameStart() {
        reached("onGameStart");
    }

    @Implementation
    public void onGameLogout() {
        reached("onGameLogout");
    }

    @Implementation
    public void onGameExit() {
        reached("onGameExit");
    }
}
