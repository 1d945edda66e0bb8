/*
 * Robolectric shadow that replaces the native callback, so tests run without the game's library.
 * Each call becomes one line "method success code msg" in calls.
 */
package com.ly.sdk.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Plays the game's C++ side of nativeCallback: prints and records each call. */
@Implements(LYSDKJavaCallCC.class)
public class ShadowLYSDKJavaCallCC {
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void nativeCallback(String method, boolean success, int code, String msg) {
        String call = method + " " + success + " " + code + " " + msg;
        System.out.println("nativeCallback " + call);
        // Results may come from worker threads, so adds here and the tests' reads both lock on the
        // list itself.
        synchronized (calls) {
            calls.add(call);
        }
    }
}
