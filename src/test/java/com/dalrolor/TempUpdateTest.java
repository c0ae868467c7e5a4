/*
 * Robolectric tests of TempUpdateActivity. setUp saves a config holding only a temp update code
 * and an app id, grants VPN consent and opens the screen from the launcher's intent. The tests
 * cover connecting with the code and recording the milliseconds used, refusing once 20 minutes are
 * recorded, and opening the store page.
 */
package com.dalrolor;

import static com.dalrolor.TestSupport.idle;
import static com.dalrolor.TestSupport.tap;
import static com.dalrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.dalrolor.activity.TempUpdateActivity;
import com.dalrolor.vpn.core.LocalVpnService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;


import host.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class TempUpdateTest {
    /**
     * The ss: link that the power tap should place in LocalVpnService.ProxyUrl.
     */
    private static final String CODE = "ss:aes-256-cfb:update-secret@127.0.0.1:8388";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TempUpdateActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Only these two keys are present, which is enough for startup to route to
        // TempUpdateActivity; apkUrl holds an app id that becomes the store link's id.
        JSONObject config = new JSONObject().put("tempUpdateConnectCode", CODE).put("apkUrl", "com.example.newapp");
        TestSupport.saveConfig(config);
        ShadowVpnService.setPrepareResult(null);
        // The launcher's intent carries the code and apkUrl extras into the screen.
        controller = Robolectric.buildActivity(TempUpdateActivity.class, TestSupport.launch()).setup();
        idle(500);
    }

    @Test
    public void connectsWithItsCodeAndRecordsTheTimeUsed() throws Exception {
        TempUpdateActivity screen = controller.get();
        tap(screen.findViewById(R.id.imgPower));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals(CODE, LocalVpnService.ProxyUrl);
        Robolectric.buildService(LocalVpnService.class, start).create().startCommand(0, 1);
        TextView status = screen.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().toString().equals(screen.getString(R.string.ma_status_on)), 5000);

        // Keeps the connection up at least 200 ms, so the recorded usage must reach that amount.
        Thread.sleep(200);
        tap(screen.findViewById(R.id.imgPower));
        waitFor(() -> status.getText().toString().equals(screen.getString(R.string.ma_connect)), 5000);
        SharedPreferences user = app.getSharedPreferences("USER", Context.MODE_PRIVATE);
        // The usage is stored in milliseconds under TempUpdateMsRecord when the connection ends.
        assertTrue(user.getLong("TempUpdateMsRecord", 0) >= 200);
        controller.pause().stop().destroy();
        // The destroyed screen no longer hears the service.
        assertTrue(TestSupport.statusListeners().isEmpty());
    }

    @Test
    public void refusesOnceTwentyMinutesAreUsed() {
        // 20 × 60 × 1000 = 1 200 000 ms. At this value the power tap shows the sorry toast and
        // starts no service.
        app.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putLong("TempUpdateMsRecord", 20 * 60 * 1000).commit();
        tap(controller.get().findViewById(R.id.imgPower));
        assertEquals(app.getString(R.string.la_temp_update_sorry), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        controller.pause().stop().destroy();
    }

    @Test
    public void storeButtonOpensTheNewAppsPage() {
        tap(controller.get().findViewById(R.id.layoutStore));
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The apkUrl value becomes the id parameter of a market details link.
        assertEquals("market://details?id=com.example.newapp", store.getDataString());
        controller.pause().stop().destroy();
    }
}
