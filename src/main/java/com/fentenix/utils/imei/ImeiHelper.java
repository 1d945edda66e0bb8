/*
 * Returns the device IMEI from DeviceUtils, using the application context held by
 * AppContextHolder, or the literal "999" when no context is held.
 */
package com.fentenix.utils.imei;

import android.content.Context;

import com.fentenix.AppContextHolder;
import com.fentenix.utils.DeviceUtils;

public class ImeiHelper {
    public static String getImei() {
        Context ctx = AppContextHolder.getInstance().getContext();
        if (null == ctx) {
            return "999";
        } else {
            return DeviceUtils.getImei(ctx);
        }
    }

}
