/*
 * Reads the IMEI straight from TelephonyManager for the given context and returns "" rather than
 * null in every failure case.
 */
package com.fentenix.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceUtils {
    /**
     * @return the IMEI, or "" without READ_PHONE_STATE or when the device refuses it
     */
    public static String getImei(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            // A null ID, as on a device without a phone radio, also becomes "".
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
