/*
 * Builds a flat JSON snapshot of device, locale, network and position data, taking most values
 * from the SystemInfo singleton. A lazily created shared instance provides toJson, and the static
 * locationEnabled switch decides whether coordinates are read at all. Missing cell or location
 * data become empty strings, so every key is always present. A JSONException makes toJson return
 * null instead of a partly filled object.
 */
package com.fentenix.device;

import android.location.Location;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.fentenix.common.SystemInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Read on every toJson call; when false, latitude and longitude are written as empty strings
     * without asking SystemInfo for a location.
     */
    public static boolean locationEnabled = true;

    private static DeviceInfo instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public static void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        SystemInfo systemInfo = SystemInfo.getInstance();
        try {
            json.put("deviceId", systemInfo.getDeviceId());
            json.put("mac", systemInfo.getMac());
            json.put("TerminalId", systemInfo.getTerminalId());
            json.put("model", systemInfo.getModel());
            json.put("osVersion", systemInfo.getOsVersion());
            json.put("screen", systemInfo.getScreen());
            json.put("country", Locale.getDefault().getCountry());
            json.put("language", Locale.getDefault().getLanguage());
            json.put("timeZone", systemInfo.getTimeZone());
            json.put("network", systemInfo.getNetwork());
            json.put("IMSI", systemInfo.getImsi());
            json.put("cpuAbi", systemInfo.getCpuAbi());
            String storageSize = systemInfo.getDiskSpace();
            // A null disk space becomes an empty string because JSONObject.put with a null value
            // removes the key instead of storing it.
            storageSize =  storageSize == null ? "" : storageSize;
            json.put("diskSpace", storageSize);
            json.put("manufacturer", systemInfo.getManufacturer());
            json.put("displayName", systemInfo.getDisplayName());
            json.put("androidid", systemInfo.getAndroidId());

            GsmCellLocation gsmcell = systemInfo.getGsmCellLocation();
            if (gsmcell != null) {
                json.put("lac", gsmcell.getLac());
                json.put("cell_id", gsmcell.getCid());
            } else {
                json.put("lac", "");
                json.put("cell_id", "");
            }

            if (true == locationEnabled) {
                Location location = systemInfo.getLocation();
                if (location != null) {
                    // Present coordinates are stored as doubles while absent ones are strings, so
                    // readers must accept either type for these keys.
                    json.put("latitude", location.getLatitude());
                    json.put("longitude", location.getLongitude());


                } else {
                    json.put("latitude", "");
                    json.put("longitude", "");
                }
            } else {
                json.put("latitude", "");
                json.put("longitude", "");
            }

        } catch (JSONException e) {
            Log.e("DeviceInfo", "to jason fail why?");
            return null;
        }
        return json;
    }
}
