package com.ly.sdk.jni;

/**
 * Java side of the bridge to the game: the game's C++ code registers this method and receives
 * every SDK result through it.
 */
public class LYSDKJavaCallCC {
    public static native void nativeCallback(String method, boolean success, int code, String msg);
}
