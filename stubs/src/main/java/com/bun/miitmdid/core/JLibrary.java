/*
 * Stand-in for the MSA device identifier library's entry (a device ID service not rebuilt here).
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

public class JLibrary {
    public static void InitEntry(Context context) {
        Log.d("JLibrary", "InitEntry");
    }
}
