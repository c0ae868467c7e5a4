/*
 * Robolectric tests of the services' own stop and refuse rules, run by starting LocalVpnService
 * and V2RayVpnService directly through service controllers. setUp clears shared static state with
 * TestSupport.reset and then registers a status listener. That listener appends each reported
 * isRunning value to states, so a test reads a start and a stop as the list [true, false].
 */
package com.dalrolor;

import static com.dalrolor.TestSupport.idle;
import static com.dalrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.service.V2RayVpnService;
import com.dalrolor.v2ray.util.Utils;
import com.dalrolor.vpn.core.LocalVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.ShadowVpnServiceBuilder;

/** The services' own rules: the usage time limit, a link that cannot be parsed, the connection test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ServiceRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended from the service's status callbacks and polled by waitFor, so it is a copy-on-write
     * list that the test can read while the service reports.
     */
    private final List<Boolean> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The reset has to run before the listener is added, so values and listeners left by an
        // earlier test do not leak into states.
        TestSupport.reset();
        LocalVpnService.addOnStatusChangedListener(new LocalVpnService.onStatusChangedListener() {
            @Override
            public void onStatusChanged(String status, Boolean isRunning) {
                states.add(isRunning);
            }

            @Override
            public void onLogReceived(String logString) {
            }
        });
    }

    private void startLocalService(String url) {
        // The flag is raised before the service starts, and a test lowers it to ask a running
        // service to stop.
        LocalVpnService.IsRunning = true;
        LocalVpnService.ProxyUrl = url;
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
    }

    @Test
    public void localServiceStopsWhenItsTimeIsUpAndNotWithoutLimit() throws Exception {
        // With -1 as the limit, the service is still running after 600 ms and has reported only
        // true. Lowering IsRunning is what produces the second entry, false.
        LocalVpnService.VPN_USE_TIME_MAX = -1;
        startLocalService("ss:aes-256-cfb:pw@127.0.0.1:8388");
        Thread.sleep(600);
        assertEquals(List.of(true), states);
        assertTrue(LocalVpnService.IsRunning);
        LocalVpnService.IsRunning = false;
        waitFor(() -> states.size() == 2, 2000);

        states.clear();
        // A 300 ms limit makes the service stop by itself, so both states arrive within the 3 s
        // wait and IsRunning ends false.
        LocalVpnService.VPN_USE_TIME_MAX = 300;
        startLocalService("ss:aes-256-cfb:pw@127.0.0.1:8388");
        waitFor(() -> states.size() == 2, 3000);
        assertEquals(List.of(true, false), states);
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void localServiceRefusesALinkItCannotParse() throws Exception {
        // The port "port" is not a number, so the service reports a single false, clears IsRunning
        // and never establishes a tunnel.
        startLocalService("ss:aes-256-cfb:pw@127.0.0.1:port");
        waitFor(() -> states.size() == 1, 2000);
        assertEquals(List.of(false), states);
        assertFalse(LocalVpnService.IsRunning);
        assertEquals(0, ShadowVpnServiceBuilder.established);
    }

    @Test
    public void v2rayServiceStopsAfterUseTimeMax() throws Exception {
        List<Integer> keys = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getIntExtra("key", 0));
            }
        }, new IntentFilter("com.dalrolor.action.activity"), Context.RECEIVER_NOT_EXPORTED);
        // Sets a 60 000 ms limit, read when the V2Ray service starts.
        _ExtKt.getDefaultDPreference(app).putLong("UseTimeMax", 60_000);
        // The call returns true and queues a start intent, which the next line takes and runs as
        // the system would.
        assertTrue(Utils.startVServiceByWang(app, "ss://YWVzLTI1Ni1nY206cGFzc0AxMjcuMC4wLjE6ODM4OQ==#Local"));
        Robolectric.buildService(V2RayVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The connection test reaches a server on this machine through the core's SOCKS5 port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        _ExtKt.getDefaultDPreference(app).putString(Utils.PREF_TEST_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // While the core runs, the request through its SOCKS port reaches the local server and
            // the result begins with the server's 204 status.
            assertTrue(Utils.testConnection(app, V2RayVpnService.SOCKS_PORT, 3000).startsWith("HTTP 204"));
            // After 59 s of idle time only key 31 has been broadcast. Two more seconds pass the 60
            // s limit and bring key 41, and the connection test then returns an empty string.
            idle(59_000);
            assertEquals(List.of(31), keys);
            idle(2_000);
            assertEquals(List.of(31, 41), keys);
            assertEquals("", Utils.testConnection(app, V2RayVpnService.SOCKS_PORT, 3000));
        } finally {
            // Stopped in finally, so a failed assertion still frees the server's port.
            server.stop(0);
        }
    }
}
