package com.dalrolor.v2ray.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.service.V2RayVpnService;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /** The parsed server of the last started link, read by V2RayVpnService. */
    public static final String PREF_SERVER = "pref_v2ray_server";
    /** The address testConnection requests through the proxy. */
    public static final String PREF_TEST_URL = "pref_connection_test_url";
    public static final String DEFAULT_TEST_URL = "http://www.gstatic.com/generate_204";

    private static final Pattern SS_BODY = Pattern.compile("^([^:]+):(.*)@([^:@]+):(\\d{1,5})$");

    /**
     * Stores the server of a vmess:// or ss:// link and starts V2RayVpnService. A link that cannot
     * be parsed starts nothing and gives false.
     */
    public static boolean startVServiceByWang(Context context, String link) {
        JSONObject server = parseLink(link);
        if (server == null) {
            return false;
        }
        _ExtKt.getDefaultDPreference(context).putString(PREF_SERVER, server.toString());
        context.startService(new Intent(context, V2RayVpnService.class));
        return true;
    }

    public static void stopVService(Context context) {
        MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STOP, "");
    }

    /**
     * vmess://base64(JSON with add, port, id, ...) or ss://base64(method:password@host:port) with
     * an optional #remark, as a server object; null when the link is malformed.
     */
    public static JSONObject parseLink(String link) {
        try {
            JSONObject server = new JSONObject();
            if (link.startsWith("vmess://")) {
                JSONObject vmess = new JSONObject(decodeBase64(link.substring("vmess://".length())));
                server.put("protocol", "vmess")
                        .put("address", vmess.getString("add"))
                        .put("port", Integer.parseInt(vmess.get("port").toString()))
                        .put("id", vmess.getString("id"))
                        .put("alterId", Integer.parseInt(vmess.optString("aid", "0")))
                        .put("network", vmess.optString("net", "tcp"))
                        .put("remark", vmess.optString("ps", ""));
                if (vmess.getString("id").isEmpty()) {
                    return null;
                }
            } else if (link.startsWith("ss://")) {
                String body = link.substring("ss://".length());
                int hash = body.indexOf('#');
                if (hash >= 0) {
                    server.put("remark", Uri.decode(body.substring(hash + 1)));
                    body = body.substring(0, hash);
                }
                Matcher matcher = SS_BODY.matcher(decodeBase64(body));
                if (!matcher.find()) {
                    return null;
                }
                server.put("protocol", "shadowsocks")
                        .put("method", matcher.group(1))
                        .put("password", matcher.group(2))
                        .put("address", matcher.group(3))
                        .put("port", Integer.parseInt(matcher.group(4)));
            } else {
                return null;
            }
            int port = server.getInt("port");
            if (server.getString("address").isEmpty() || port < 1 || port > 65535) {
                return null;
            }
            return server;
        } catch (Exception e) {
            return null;
        }
    }

    private static String decodeBase64(String text) {
        // Share codes use the URL-safe alphabet, area links the standard one.
        String standard = text.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.decode(standard, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * One HTTP request to the check address through the SOCKS5 proxy at 127.0.0.1:port. Gives
     * the status and time taken, or "" when it fails or takes longer than timeoutMs.
     */
    public static String testConnection(Context context, int port, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            String url = _ExtKt.getDefaultDPreference(context).getString(PREF_TEST_URL, DEFAULT_TEST_URL);
            long start = System.currentTimeMillis();
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code == 200 || code == 204) {
                return "HTTP " + code + ", " + (System.currentTimeMillis() - start) + " ms";
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }
}
