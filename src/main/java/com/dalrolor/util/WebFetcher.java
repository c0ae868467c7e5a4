package com.dalrolor.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Simple blocking HTTP(S) GET. Every failure gives "" instead of an exception, so callers only
 * test for an empty result. close() may be called from another thread to end a running fetch.
 */
public class WebFetcher {
    public static final int DEFAULT_TIMEOUT = 10000;
    private static final int MAX_REDIRECTS = 5;

    private final String userAgent;
    private volatile HttpURLConnection connection;
    private volatile boolean closed = false;

    public WebFetcher(Context context) {
        this(context, null);
    }

    public WebFetcher(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public String fetch(String url) {
        return fetchWithTimeout(url, DEFAULT_TIMEOUT);
    }

    /**
     * Returns the UTF-8 body of a 2xx response, or "" on any error or other status.
     */
    public String fetchWithTimeout(String url, int timeoutMs) {
        closed = false;
        try {
            URL current = new URL(url);
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                HttpURLConnection conn = (HttpURLConnection) current.openConnection();
                connection = conn;
                try {
                    if (closed) {
                        return "";
                    }
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    if (userAgent != null && !userAgent.isEmpty()) {
                        conn.setRequestProperty("User-Agent", userAgent);
                    }
                    int code = conn.getResponseCode();
                    // HttpURLConnection does not follow a redirect to another protocol
                    // (http -> https), so such a hop is followed here.
                    String location = conn.getHeaderField("Location");
                    if (code >= 300 && code < 400 && location != null) {
                        current = new URL(current, location);
                        continue;
                    }
                    if (code < 200 || code >= 300) {
                        return "";
                    }
                    return readBody(conn);
                } finally {
                    conn.disconnect();
                    if (connection == conn) {
                        connection = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Ends a fetch under way; it then returns "". */
    public void close() {
        closed = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /** The array under key, or a new empty array when it is missing or not an array. */
    public static JSONArray optJSONArray(JSONObject json, String key) {
        Object value = opt(json, key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** The value when it is a String, else "". */
    public static String optString(JSONObject json, String key) {
        Object value = opt(json, key);
        return value instanceof String ? (String) value : "";
    }

    /** The value when it is a Boolean, else def. */
    public static boolean optBoolean(JSONObject json, String key, boolean def) {
        Object value = opt(json, key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The value when it is a number, else def. Numeric strings are not converted. */
    public static long optLong(JSONObject json, String key, long def) {
        Object value = opt(json, key);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    /** The value when it is a number, else def. Numeric strings are not converted. */
    public static int optInt(JSONObject json, String key, int def) {
        Object value = opt(json, key);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    private static Object opt(JSONObject json, String key) {
        return json == null || key == null ? null : json.opt(key);
    }
}
