/*
 * Checks device data as the app reports it. It covers the JSON snapshot from DeviceInfo and when
 * location appears in it, and the IMEI's permission rule and its priority over the OAID as the
 * unique ID. It also covers reading IDs before any activity exists, the multi-touch setting, the
 * channel asset, and the file wipe when the stored version code is older. Values are set through
 * Robolectric shadows and secure settings before each read.
 */
package com.valberio.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alex.fish.core.FishManager;
import com.fentenix.device.DeviceInfo;
import com.fentenix.utils.imei.ImeiHelper;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class DeviceTest extends AppTest {
    private void setImei(String imei) {
        // Sets the IMEI the shadow TelephonyManager hands out; the app reads it only once
        // READ_PHONE_STATE is granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    @Test
    public void snapshotHasEveryKeyAndTheLocationOnlyWhenKnownAndEnabled() throws Exception {
        // Set before toJson, because the snapshot reads ANDROID_ID at call time.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject json = DeviceInfo.getInstance().toJson();
        for (String key : new String[]{"deviceId", "mac", "TerminalId", "model", "osVersion", "screen", "country", "language",
                "timeZone", "network", "IMSI", "cpuAbi", "diskSpace", "manufacturer", "displayName", "androidid"}) {
            assertTrue(key, json.has(key));
        }
        assertEquals("a1b2c3", json.get("androidid"));
        // Without the location permission, the cell and location keys are still present but hold
        // "".
        assertEquals("", json.get("lac"));
        assertEquals("", json.get("latitude"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.25);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // getLocation asks only enabled providers for their last known fix, so GPS must be enabled
        // as well as holding the cached fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Longitude comes back as the exact number 121.25, so the delta is 0.
        assertEquals(121.25, DeviceInfo.getInstance().toJson().getDouble("longitude"), 0);
        // The switch is static and outlives the test, so finally turns it back on even if the
        // assertion fails.
        DeviceInfo.setLocationEnabled(false);
        try {
            assertEquals("", DeviceInfo.getInstance().toJson().get("latitude"));
        } finally {
            DeviceInfo.setLocationEnabled(true);
        }
    }

    @Test
    public void imeiNeedsThePhonePermissionAndComesFirstOfTheDeviceIds() {
        launch(new Intent());
        setImei("861234567890123");
        // READ_PHONE_STATE isn't granted yet, so the IMEI is "" and the unique ID falls back to
        // the OAID, which must not be empty.
        assertEquals("", ImeiHelper.getImei());
        assertEquals(FishManager.getInstance().fetchOAID(), AppActivity.getDeviceUniqueId());
        assertFalse(FishManager.getInstance().fetchOAID().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("861234567890123", ImeiHelper.getImei());
        assertEquals("861234567890123", FishManager.getInstance().fetchIMEI());
        assertEquals("861234567890123", AppActivity.getDeviceUniqueId());
        // A string of fifteen zeros is reported by fetchIMEI as "".
        setImei("000000000000000");
        assertEquals("", FishManager.getInstance().fetchIMEI());
        setImei("861234567890123");
        // After forceAndroidSupportV4, fetchIMEI gives "" even with the permission and a valid
        // IMEI; resetStatics clears the flag for the next test.
        FishManager.getInstance().forceAndroidSupportV4();
        assertEquals("", FishManager.getInstance().fetchIMEI());
    }

    @Test
    public void deviceIdsAreReadBeforeAnyActivityIsCreated() {
        // A fresh FishManager rather than the singleton, given only the application, which shows
        // that the IDs need no activity.
        FishManager manager = new FishManager();
        manager.init(app, "", "", "", "", "", "");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setImei("861234567890123");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("861234567890123", manager.fetchIMEI());
        assertEquals("a1b2c3", manager.fetchAndroidID());
    }

    @Test
    public void touchSettingReachesTheEngineView() {
        launch(new Intent());
        AppActivity.setMultipleTouchEnabled(false);
        // Reaches the engine view through the static Cocos2dx activity instance.
        assertFalse(org.cocos2dx.lib.Cocos2dxActivity.getActivityInst().getGLSurfaceView().isMultipleTouchEnabled());
    }

    @Test
    public void channelComesFromTheChannelAssetElseBy() throws Exception {
        // With no channel.txt the channel is "by". A JSON line with umChannel sets it, and text
        // that isn't JSON falls back to "by".
        assertEquals("by", FishManager.getInstance().fetchChannelID());
        putAsset("channel.txt", "{\"umChannel\":\"huawei\"}\n");
        assertEquals("huawei", FishManager.getInstance().fetchChannelID());
        putAsset("channel.txt", "huawei");
        assertEquals("by", FishManager.getInstance().fetchChannelID());
    }

    @Test
    public void aNewerVersionWipesTheFilesOnceOnly() throws Exception {
        File kept = new File(app.getFilesDir(), "kept.txt");
        assertTrue(kept.createNewFile());
        // The first init stores the current version code, so nothing is wiped.
        FishManager.getInstance().init(app, Application.umAppKey, "", "", "", "", "");
        assertTrue(kept.exists());

        // Storing an older code, 0, makes the next init treat the app as upgraded: it deletes the
        // files and stores 1.
        app.getSharedPreferences("cache_controller", Context.MODE_PRIVATE).edit().putLong("version_code", 0).commit();
        FishManager.getInstance().init(app, Application.umAppKey, "", "", "", "", "");
        assertFalse(kept.exists());
        assertEquals(1, app.getSharedPreferences("cache_controller", Context.MODE_PRIVATE).getLong("version_code", -1));
    }
}
