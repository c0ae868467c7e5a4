/*
 * Runs the tunnel on its own thread. onStartCommand starts run() unless an earlier thread is still
 * alive. run parses the static ProxyUrl, establishes the VPN interface with switched-off apps
 * excluded, starts a PacketEngine with the static limits, and then polls until IsRunning is
 * cleared or the usage time runs out. The finally block stops the engine, closes the tunnel,
 * clears IsRunning, records temporary-update time, reports the final status and stops the service.
 * Screens set the static fields before starting the service and read IsRunning afterwards.
 */
package com.dalrolor.vpn.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import engine.PacketEngine;

/**
 * The tunnel for "ss:method:password@host:port" links. Callers set IsRunning and ProxyUrl, then
 * start the service; clearing IsRunning stops it. Listeners hear onStatusChanged(text, true) once
 * the tunnel is up and onStatusChanged(text, false) when it ends or cannot start.
 */
public class LocalVpnService extends VpnService implements Runnable {

    /**
     * Volatile because another thread clears it while run() polls it in its loop. run() also
     * clears it itself when the tunnel ends for any reason.
     */
    public static volatile boolean IsRunning = false;
    public static boolean IsReStarting = false;
    public static String ProxyUrl = "";
    public static boolean IS_TEMP_UPDATE = false;
    public static boolean IS_SHOW_TRAFFIC_MAX = false;
    public static long TRAFFIC_SPEED_PER_SECOND = 1200;
    public static long TRAFFIC_SPEED_PER_SECOND_UPLOAD = 400;
    /**
     * These values and the flag above are passed unchanged to the PacketEngine constructor in
     * run(). 6 * 1024 * 1024 is 6,291,456.
     */
    public static long VPN_USE_TRAFFIC_MAX = 6 * 1024 * 1024;
    /** Usage time limit in ms; -1 means none. */
    public static long VPN_USE_TIME_MAX = 1000 * 60 * 60 * 2;
    public static int BATTERY_MODE = 0;
    public static long CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 6;
    public static long CHECK_UPLOAD_PER_TRAFFIC = 1024 * 1024;

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    /**
     * Copy-on-write, so a listener that removes itself during a callback does not break the loops
     * in onStatusChanged or writeLog.
     */
    private static final List<onStatusChangedListener> listeners = new CopyOnWriteArrayList<>();

    private Thread vpnThread;

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        // The contains check stops a listener from being added twice, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called on the caller's thread, which for run() is the tunnel thread and not
     * the main thread.
     */
    private static void onStatusChanged(String status, boolean isRunning) {
        for (onStatusChangedListener listener : listeners) {
            listener.onStatusChanged(status, isRunning);
        }
    }

    private static void writeLog(String log) {
        for (onStatusChangedListener listener : listeners) {
            listener.onLogReceived(log);
        }
    }

    /**
     * Null when VPN consent is already held, otherwise the system consent intent.
     */
    public static Intent prepare(Context context) {
        return VpnService.prepare(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A thread is created only when none is alive, so repeated start commands while connected
        // do not open a second tunnel. Once a run has ended, a later start begins a fresh one.
        if (vpnThread == null || !vpnThread.isAlive()) {
            vpnThread = new Thread(this, "LocalVpnService");
            vpnThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        // Parsed before the try so that the null check can return inside it. That return still
        // runs the finally block, which reports "Invalid proxy address" with false.
        ProxyConfig.ShadowsocksServer server = ProxyConfig.parseShadowsocksUrl(ProxyUrl);
        ParcelFileDescriptor tunnel = null;
        PacketEngine engine = null;
        String status = "Stopped";
        try {
            if (server == null) {
                status = "Invalid proxy address";
                return;
            }
            tunnel = establishTunnel(server.host);
            engine = new PacketEngine(tunnel, server.host, server.port, server.method, server.password,
                    ProxyConfig.Instance.globalMode, IS_SHOW_TRAFFIC_MAX, TRAFFIC_SPEED_PER_SECOND,
                    TRAFFIC_SPEED_PER_SECOND_UPLOAD, VPN_USE_TRAFFIC_MAX, BATTERY_MODE,
                    CHECK_DOWNLOAD_PER_TRAFFIC, CHECK_UPLOAD_PER_TRAFFIC);
            engine.start();
            // Reported only after the engine has started. An exception before this point goes to
            // the catch, so listeners hear only the false status.
            onStatusChanged("Connected to " + server.host + ":" + server.port, true);
            // Polls every 100 ms, so a cleared IsRunning or the time limit is noticed within about
            // a tenth of a second.
            while (IsRunning && !isTimeUp(startTime, System.currentTimeMillis())) {
                Thread.sleep(100);
            }
            // If the flag is still true here, the loop ended on the time limit rather than because
            // a caller cleared it.
            if (IsRunning) {
                status = "Usage time is up";
            }
        } catch (Exception e) {
            // Errors from establishing the tunnel or starting the engine become the final status
            // and are also sent to listeners as a log line.
            status = "Stopped: " + e;
            writeLog(status);
        } finally {
            if (engine != null) {
                engine.stop();
            }
            try {
                if (tunnel != null) {
                    tunnel.close();
                }
            } catch (Exception ignored) {
            }
            // Cleared here so the screens see the tunnel as stopped even when it ended on its own
            // or failed.
            IsRunning = false;
            // The elapsed time is measured from before parsing, so even a failed start adds its
            // short run time.
            recordTempUpdateTime(System.currentTimeMillis() - startTime);
            onStatusChanged(status, false);
            stopSelf();
        }
    }

    /**
     * True once the time since start reaches VPN_USE_TIME_MAX; never while it is negative.
     */
    static boolean isTimeUp(long startTime, long now) {
        // With the default limit of 7,200,000 ms, a start of 1,000 and a now of 7,201,000 differ
        // by 7,200,000, so the time is up. A limit of -1 disables the check.
        return VPN_USE_TIME_MAX >= 0 && now - startTime >= VPN_USE_TIME_MAX;
    }

    private ParcelFileDescriptor establishTunnel(String session) throws Exception {
        Builder builder = new Builder();
        builder.setMtu(1500);
        builder.addAddress("10.8.0.2", 32);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("8.8.8.8");
        // Apps the user switched off on the per-app screen stay outside the tunnel.
        if (AppProxyManager.Instance != null && AppProxyManager.Instance.proxyAppInfo != null) {
            for (AppInfo app : AppProxyManager.Instance.proxyAppInfo) {
                try {
                    // A failure for one package is ignored, for example when it is no longer
                    // installed, so the remaining packages are still excluded.
                    builder.addDisallowedApplication(app.getPkgName());
                } catch (Exception ignored) {
                }
            }
        }
        builder.setSession(session);
        ParcelFileDescriptor tunnel = builder.establish();
        // establish returns null when the app does not hold VPN consent. Throwing sends that case
        // to the catch, which makes it the reported status.
        if (tunnel == null) {
            throw new IllegalStateException("VPN consent was withdrawn");
        }
        return tunnel;
    }

    private void recordTempUpdateTime(long ranMs) {
        // Time is added only when the System preference IsTempUpdate is true.
        if (getSharedPreferences("System", Context.MODE_PRIVATE).getBoolean("IsTempUpdate", false)) {
            addTempUpdateTime(this, ranMs);
        }
    }

    /**
     * Adds a temporary-update connection's running time to USER TempUpdateMsRecord, which
     * TempUpdateActivity checks against its limit.
     */
    public static void addTempUpdateTime(Context context, long ranMs) {
        SharedPreferences user = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
        // commit writes synchronously, so the new total is stored before the service stops. For
        // example, a stored 0 plus a 5,000 ms run gives 5,000.
        user.edit().putLong("TempUpdateMsRecord", user.getLong("TempUpdateMsRecord", 0) + ranMs).commit();
    }
}
