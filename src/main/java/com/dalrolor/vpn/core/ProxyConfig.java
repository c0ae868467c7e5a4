package com.dalrolor.vpn.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proxy settings shared by the screens and LocalVpnService.
 */
public class ProxyConfig {
    public static final ProxyConfig Instance = new ProxyConfig();

    /**
     * True sends all traffic through the server; false is smart routing (the settings tab's
     * smart-proxy switch on).
     */
    public boolean globalMode = false;

    private static final Pattern SS_URL = Pattern.compile("^ss:([^:]+):([^@]+)@([^:]+):(\\d{1,5})$");

    /**
     * One server of the plain "ss:method:password@host:port" form.
     */
    public static class ShadowsocksServer {
        public final String method;
        public final String password;
        public final String host;
        public final int port;

        ShadowsocksServer(String method, String password, String host, int port) {
            this.method = method;
            this.password = password;
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Parses "ss:method:password@host:port". Returns null for any other form or a port outside
     * 1..65535.
     */
    public static ShadowsocksServer parseShadowsocksUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = SS_URL.matcher(url.trim());
        if (!matcher.find()) {
            return null;
        }
        int port = Integer.parseInt(matcher.group(4));
        if (port < 1 || port > 65535) {
            return null;
        }
        return new ShadowsocksServer(matcher.group(1), matcher.group(2), matcher.group(3), port);
    }
}
