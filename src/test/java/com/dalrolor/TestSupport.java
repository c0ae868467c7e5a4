package com.dalrolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalrolor.activity.LauncherActivity;
import com.dalrolor.activity.MainActivity;
import com.dalrolor.activity.TempUpdateActivity;
import com.dalrolor.vpn.core.AppProxyManager;
import com.dalrolor.vpn.core.LocalVpnService;
import com.dalrolor.vpn.core.ProxyConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.ShadowVpnServiceBuilder;

/** Shared steps of the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric keeps the app's static fields between tests: put them back to a fresh start. */
    public static void reset() throws Exception {
        MainActivity.areas.clear();
        MainActivity.selectedAreaIndex = -1;
        MainActivity.isBusy = false;
        MainActivity.isConnecting = false;
        MainActivity.isV2rayRunning = false;
        MainActivity.isWaitingForAd = false;
        LocalVpnService.IsRunning = false;
        LocalVpnService.IS_TEMP_UPDATE = false;
        LocalVpnService.VPN_USE_TIME_MAX = 1000 * 60 * 60 * 2;
        ProxyConfig.Instance.globalMode = false;
        AppProxyManager.Instance = null;
        ShadowVpnServiceBuilder.reset();
        TempUpdateActivity.isServiceRunning = false;
        statusListeners().clear();
        field(LauncherActivity.class, "handedOn").set(null, false);
        field(TempUpdateActivity.class, "isConnecting").set(null, false);
        field(TempUpdateActivity.class, "isBusy").set(null, false);
    }

    /** The listeners LocalVpnService tells of each status change. */
    public static List<?> statusListeners() throws Exception {
        return (List<?>) field(LocalVpnService.class, "listeners").get(null);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The configuration shipped in the assets. */
    public static JSONObject shippedConfig() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Saves the configuration where LauncherActivity reads it before the shipped one. */
    public static void saveConfig(JSONObject config) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.json");
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app as the launcher does and follows it to the screen it opens. */
    public static Intent launch() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        idle(500);
        return controller;
    }

    /** Lets the main thread run for the given time, animations and posted work included. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view and lets its click animation end. */
    public static void tap(View view) {
        view.performClick();
        idle(1000);
    }

    /** Runs the main thread until the condition holds, for work done on background threads. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(100);
            Thread.sleep(20);
        }
    }
}
