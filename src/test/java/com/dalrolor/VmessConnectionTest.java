/*
 * Drives the main screen through one full connection under Robolectric, with TestSupport.reset()
 * clearing the app's static state first. A tap on power asks for VPN consent; once the consent
 * result is delivered the app asks to start V2RayVpnService, which the test builds from the
 * captured intent because Robolectric runs no started service. The shadow VpnService.Builder
 * records the session name. The test then waits for the check panel, dismisses it with its
 * negative button, and taps power again to disconnect.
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
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalrolor.activity.MainActivity;
import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.service.V2RayVpnService;
import com.dalrolor.v2ray.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;

import host.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VmessConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void connectsThroughConsentAndTestThenDisconnects() throws Exception {
        // Binding port 0 makes the OS pick a free port, and closing the socket at once leaves that
        // port with nothing listening, so the connection check gets a refused connection.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // No internet here: the check address does not answer.
        _ExtKt.getDefaultDPreference(app).putString(Utils.PREF_TEST_URL, "http://127.0.0.1:" + closedPort + "/");
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        MainActivity.selectedAreaIndex = 1;
        TextView status = main.findViewById(R.id.txtStatus);

        // First tap: the system asks for consent, shown over the screen.
        tap(main.findViewById(R.id.imgPower));
        // The consent screen is an activity started for a result; pausing before the result and
        // resuming after it imitates the main screen being covered by it.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause();
        // With a null prepare result, later VpnService.prepare calls report consent as already
        // given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        controller.resume();
        idle(1000);

        // Polls while letting the main looper run, up to 10 s, until the app has asked to start a
        // service.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(V2RayVpnService.class.getName(), start.getComponent().getClassName());
        // Runs onCreate and one onStartCommand, with flags 0 and start id 1, as the system would
        // for the intent the app sent.
        ServiceController<V2RayVpnService> service = Robolectric.buildService(V2RayVpnService.class, start).create().startCommand(0, 1);
        assertEquals("127.0.0.1", ShadowVpnServiceBuilder.session);
        idle(100);
        assertTrue(MainActivity.isV2rayRunning);
        assertEquals(main.getString(R.string.ma_check_connection), ((TextView) main.findViewById(R.id.txtLoading)).getText().toString());

        View panel = main.findViewById(R.id.layoutCheckStatus);
        // The check address is the closed port set above, so the test waits up to 60 s for the
        // panel rather than expecting it after a fixed idle.
        waitFor(() -> panel.getVisibility() == View.VISIBLE, 60000);

        // After the negative button the connection stays up: connecting ends, the panel hides
        // again and the status reads on.
        tap(main.findViewById(R.id.layoutNegativeButton));
        waitFor(() -> !MainActivity.isConnecting, 10000);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(main.getString(R.string.ma_status_on), status.getText().toString());

        // A second tap on power while running stops the tunnel and puts the status text back to
        // connect.
        tap(main.findViewById(R.id.imgPower));
        idle(500);
        assertFalse(MainActivity.isV2rayRunning);
        assertEquals(main.getString(R.string.ma_connect), status.getText().toString());
        // Destroys the hand-built service and the activity in lifecycle order, so neither is left
        // running for the next test.
        service.destroy();
        controller.pause().stop().destroy();
    }
}
