/*
 * Checks WebFetcher against a local JDK HttpServer and its static opt readers. A 200 answer gives
 * its body, while a 404 and a refused connection both give an empty string. The opt readers give
 * their fallback when a key is missing or holds another JSON type.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;

import com.dalrolor.util.WebFetcher;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebFetcherTest {

    @Test
    public void givesTheBodyOfASuccessAndNothingOtherwise() throws Exception {
        // Port 0 lets the OS choose a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            byte[] body = "{\"isp\":\"Local\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Same trick as for a dead address: a port just freed, with nothing listening, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        WebFetcher fetcher = new WebFetcher(RuntimeEnvironment.getApplication(), "test-agent");
        try {
            assertEquals("{\"isp\":\"Local\"}", fetcher.fetchWithTimeout(base + "/ok", 3000));
            // No context matches this path, so the server answers 404, and the fetcher gives an
            // empty string.
            assertEquals("", fetcher.fetchWithTimeout(base + "/missing", 3000));
            assertEquals("", fetcher.fetch("http://127.0.0.1:" + closedPort + "/"));
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void optReadersFallBackOnMissingOrOtherTypes() throws Exception {
        JSONObject area = new JSONObject("{\"name\":\"A\",\"weight\":\"3\",\"count\":7,\"list\":\"x\",\"flag\":\"true\"}");
        assertEquals("A", WebFetcher.optString(area, "name"));
        assertEquals("", WebFetcher.optString(area, "count"));
        assertEquals("", WebFetcher.optString(area, "absent"));
        // The string "3" is not turned into 3, unlike JSONObject.optInt: only a real number
        // counts, so the fallback -1 comes back.
        assertEquals(-1, WebFetcher.optInt(area, "weight", -1));
        assertEquals(7L, WebFetcher.optLong(area, "count", 0));
        assertEquals(true, WebFetcher.optBoolean(area, "flag", true));
        assertEquals(false, WebFetcher.optBoolean(area, "absent", false));
        // A key that holds a string gives an empty array rather than null.
        assertEquals(0, WebFetcher.optJSONArray(area, "list").length());
    }
}
