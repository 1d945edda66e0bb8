/*
 * Gathers device facts for reporting: build constants, screen size, time zone, network type, IMSI,
 * CPU ABI, free disk space, cell location and last known location. Lookups that need a context
 * read it from AppContextHolder at call time, so setContext must have run before them. The Build
 * and TimeZone values need no context. Phone and location reads check the runtime permission first
 * and return "" or null without it. The IMEI, MAC and Android ID are taken from ImeiHelper and
 * FishManager rather than read here.
 */
package com.fentenix.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import com.alex.fish.core.FishManager;
import com.fentenix.AppContextHolder;
import com.fentenix.utils.imei.ImeiHelper;

import java.util.TimeZone;

/**
 * Device facts read from the application context that AppContextHolder holds. Values that need a
 * permission the app lacks are "" or null.
 */
public class SystemInfo {
    private static final SystemInfo instance = new SystemInfo();

    public static SystemInfo getInstance() {
        return instance;
    }

    private Context context() {
        return AppContextHolder.getInstance().getContext();
    }

    private boolean granted(String permission) {
        // Needs AppContextHolder's context to be set; until then context() is null and this call
        // throws a NullPointerException.
        return context().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getDeviceId() {
        return ImeiHelper.getImei();
    }

    public String getMac() {
        return FishManager.getInstance().fetchMacAddress();
    }

    public String getTerminalId() {
        return Build.SERIAL;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getScreen() {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        // Width comes first, in pixels; for example, metrics of 1080 by 2340 give "1080x2340".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public String getNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network, or one that isn't connected, reports "none". Any connected
        // type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public String getImsi() {
        if (!granted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        // The permission check above covers the common case. The catch handles a device that still
        // refuses the call, and a null subscriber ID also becomes "".
        try {
            String imsi = telephony().getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public String getCpuAbi() {
        // Index 0 holds the device's most preferred ABI.
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * @return the free bytes of the data partition, or null when it can't be read
     */
    public String getDiskSpace() {
        try {
            // Bytes still available to apps on the data partition, as a decimal string.
            return String.valueOf(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDisplayName() {
        return Build.DISPLAY;
    }

    public String getAndroidId() {
        return FishManager.getInstance().fetchAndroidID();
    }

    public GsmCellLocation getGsmCellLocation() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        CellLocation location = telephony().getCellLocation();
        // A CDMA or other non-GSM cell location gives null, just as a missing permission does.
        return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
    }

    public Location getLocation() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the order LocationManager lists them. The first
        // non-null cached fix wins however old it is, and no fresh fix is requested.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
