/*
 * Robolectric tests of the ss: connection path through MainActivity. They tap the power button,
 * run the LocalVpnService start intent the screen queued, and check the tunnel the shadow builder
 * records. One test follows connect, the failed connection check, reconnect and disconnect, and
 * another follows a refused VPN consent.
 */
package com.dalrolor;

import static com.dalrolor.TestSupport.idle;
import static com.dalrolor.TestSupport.tap;
import static com.dalrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.activity.MainActivity;
import com.dalrolor.vpn.core.LocalVpnService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;


import host.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class SsConnectionTest {
    /**
     * The link that the ss: area of the shipped configuration should put into
     * LocalVpnService.ProxyUrl.
     */
    private static final String SS_LINK = "ss:aes-256-cfb:local-secret@127.0.0.1:8388";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The shipped configuration with only its ss: area, so the automatic pick is known. */
    private void useOnlySsArea() throws Exception {
        JSONObject config = TestSupport.shippedConfig();
        // Keeps only the first area, so the automatic pick can only be the ss: one.
        config.put("vpnAreaList", new JSONArray().put(config.getJSONArray("vpnAreaList").get(0)));
        TestSupport.saveConfig(config);
    }

    /** Runs the LocalVpnService the screen asked for, as the system would. */
    private void runStartedService() throws Exception {
        // The start can be queued after background work, so this polls up to 10 s before it takes
        // the intent, checks its target and link, and runs the service.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals(SS_LINK, LocalVpnService.ProxyUrl);
        Robolectric.buildService(LocalVpnService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void connectsThenReconnectsAndDisconnectsFromTheCheckPanel() throws Exception {
        useOnlySsArea();
        // Skips the consent screen, so the power tap leads straight to a service start.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        View panel = main.findViewById(R.id.layoutCheckStatus);
        TextView loading = main.findViewById(R.id.txtLoading);

        tap(main.findViewById(R.id.imgPower));
        runStartedService();
        waitFor(() -> loading.getText().toString().equals(main.getString(R.string.ma_check_connection)), 10000);
        // Both values come from the shadow VPN builder once the service has built the tunnel.
        assertEquals("127.0.0.1", ShadowVpnServiceBuilder.session);
        assertEquals("0.0.0.0/0", ShadowVpnServiceBuilder.routes.get(0));
        // No internet here, so the connection test fails and offers the check panel.
        waitFor(() -> panel.getVisibility() == View.VISIBLE, 60000);

        // Reconnect: the tunnel stops and a new attempt picks an area again.
        tap(main.findViewById(R.id.layoutPositiveButton));
        // The reconnect resets the selection to -1, so the next attempt picks an area
        // automatically.
        assertEquals(-1, MainActivity.selectedAreaIndex);
        runStartedService();
        waitFor(() -> panel.getVisibility() == View.VISIBLE, 60000);

        tap(main.findViewById(R.id.layoutNeutralButton));
        // Two tunnels, one for each connection attempt, and the neutral button's disconnect lowers
        // IsRunning.
        waitFor(() -> ShadowVpnServiceBuilder.established == 2 && !LocalVpnService.IsRunning, 5000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutLoading).getVisibility());
        assertEquals(main.getString(R.string.ma_connect), ((TextView) main.findViewById(R.id.txtStatus)).getText().toString());
        controller.pause().stop().destroy();
        // The destroyed screen no longer hears the service.
        assertTrue(TestSupport.statusListeners().isEmpty());
    }

    @Test
    public void refusedConsentWarnsAndStaysIdle() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        tap(main.findViewById(R.id.imgPower));
        // Without a set prepare result, the power tap opens the consent screen for a result.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Pausing, delivering the result and then resuming mirrors the screen coming back from the
        // consent activity.
        controller.pause();
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle(500);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.ma_vpn_admin),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main.getString(R.string.ma_connect), ((TextView) main.findViewById(R.id.txtStatus)).getText().toString());
        assertFalse(LocalVpnService.IsRunning || MainActivity.isV2rayRunning);
        // No service start may be queued after consent is refused.
        assertEquals(null, shadowOf(app).peekNextStartedService());
        controller.pause().stop().destroy();
    }
}
