/*
 * Reads one JSON configuration, preferring a saved copy in the app's files over the bundled asset,
 * and routes to the next screen. onCreate calls readConfig, copies the device list and ad/device
 * flags into the "USER" preferences, then builds an intent. A non-empty update code sends the code
 * and APK address to TempUpdateActivity. Otherwise the area list, traffic and announcement
 * settings go to MainActivity as extras. A static flag outlives each instance of this activity and
 * remembers that MainActivity was already reached.
 */
package com.dalrolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The start: reads the app's configuration (config.json saved in the app's files, else the one
 * shipped in the assets), writes what the other screens read from the "USER" preferences and
 * hands the rest on to MainActivity, or to TempUpdateActivity when the configuration carries a
 * temporary-update code.
 */
public class LauncherActivity extends AppCompatActivity {

    /**
     * Set once MainActivity was started. Coming back with still no areas means the configuration
     * gave none, so the start stops there instead of bouncing between the two screens.
     */
    private static boolean handedOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject config = readConfig();
        // A null config covers a missing, unreadable or malformed file alike; both branches show
        // the same error toast and close.
        if (config == null || (handedOn && MainActivity.areas.isEmpty())) {
            Toast.makeText(getApplicationContext(), getString(R.string.la_config_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        JSONArray otherDevices = config.optJSONArray("otherDeviceList");
        // commit() writes synchronously, so the stored values are in place before the next screen
        // starts; absent keys become "[]", -1, false or 0.
        getSharedPreferences("USER", MODE_PRIVATE).edit()
                .putString("VpnOtherDeviceListJson", otherDevices == null ? "[]" : otherDevices.toString())
                .putInt("UserStatusHighVersion", config.optInt("userStatusHighVersion", -1))
                .putBoolean("IsRewardAD", config.optBoolean("isRewardAD", false))
                .putInt("RewardADChance", config.optInt("rewardADChance", 0))
                .putBoolean("IsNoCheckDevice", config.optBoolean("isNoCheckDevice", false))
                .putBoolean("IsFakeForever", config.optBoolean("isFakeForever", false))
                .commit();

        Intent intent = new Intent();
        // A missing key falls back to "", which selects the MainActivity branch.
        String tempUpdateCode = config.optString("tempUpdateConnectCode", "");
        if (!tempUpdateCode.isEmpty()) {
            intent.setClass(this, TempUpdateActivity.class);
            intent.putExtra("tempUpdateConnectCode", tempUpdateCode);
            intent.putExtra("apkUrl", config.optString("apkUrl", ""));
        } else {
            JSONArray areas = config.optJSONArray("vpnAreaList");
            intent.setClass(this, MainActivity.class);
            intent.putExtra("vpnAreaListJson", areas == null ? "[]" : areas.toString());
            // Defaults when absent: 1200 and 400 for the two speeds, and 6 * 1024 * 1024 = 6291456
            // for trafficMax.
            intent.putExtra("trafficSpeedPerSecond", config.optLong("trafficSpeedPerSecond", 1200));
            intent.putExtra("trafficSpeedPerSecond_upload", config.optLong("trafficSpeedPerSecond_upload", 400));
            intent.putExtra("trafficMax", config.optLong("trafficMax", 6 * 1024 * 1024));
            intent.putExtra("isShowTrafficMax", config.optBoolean("isShowTrafficMax", false));
            intent.putExtra("specialTxt", config.optString("specialTxt", ""));
            intent.putExtra("isWeight", config.optBoolean("isWeight", false));
            intent.putExtra("announce", config.optString("announce", ""));
            intent.putExtra("announceTitle", config.optString("announceTitle", ""));
            intent.putExtra("announceImage", config.optString("announceImage", ""));
            intent.putExtra("announceVersion", config.optInt("announceVersion", -1));
            // Only the MainActivity branch sets the flag; a hand-off to TempUpdateActivity leaves
            // it unchanged.
            handedOn = true;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.empty, R.anim.empty);
        // Finishing right after the start keeps this screen off the back stack, so Back from the
        // next screen does not land here.
        finish();
    }

    /**
     * Gives null on any exception: I/O failure, a missing asset or invalid JSON.
     */
    private JSONObject readConfig() {
        File saved = new File(getFilesDir(), "config.json");
        // The saved file is chosen by existence alone, so a saved file that exists but is
        // unreadable gives null rather than falling back to the asset; try-with-resources closes
        // the stream either way.
        try (InputStream in = saved.exists() ? new FileInputStream(saved) : getAssets().open("config.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two 4096-byte reads stays intact.
            return new JSONObject(data.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
