/*
 * Runs the VPN interface and a V2RayCore engine. onStartCommand starts once. startV2Ray reads the
 * stored server JSON and settings from the default preferences, establishes the tunnel, starts the
 * core and arms an optional time limit, then shows an ongoing notification. stopV2Ray undoes this
 * and records elapsed time for temporary-update connections. The core field being non-null is the
 * running state shared by the receiver, the timer, onRevoke and onDestroy.
 */
package com.dalrolor.v2ray.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalrolor.R;
import com.dalrolor.v2ray.extension.DPreference;
import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.util.MessageUtil;
import com.dalrolor.v2ray.util.Utils;
import com.dalrolor.vpn.core.LocalVpnService;

import org.json.JSONObject;

import java.util.Set;

import engine.V2RayCore;

/**
 * The tunnel for vmess:// and ss:// links. It reads the server Utils stored and the settings the
 * screens wrote, and answers on action com.dalrolor.action.activity with "key": 11 running, 12
 * not running, 31 started, 32 could not start, 41 stopped.
 */
public class V2RayVpnService extends VpnService {
    public static final int SOCKS_PORT = 10808;
    private static final String CHANNEL = "vpn";

    /**
     * Bound to the main looper, so the time limit runs stopV2Ray on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in stopV2Ray cancels exactly the limit posted
     * in startV2Ray.
     */
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            stopV2Ray();
        }
    };
    private BroadcastReceiver receiver;
    private V2RayCore core;
    private ParcelFileDescriptor tunnel;
    private long startTime;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without "key" reads as 0, matches no case and is ignored.
                switch (intent.getIntExtra("key", 0)) {
                    case MessageUtil.MSG_REGISTER_CLIENT:
                        MessageUtil.sendMsg2UI(V2RayVpnService.this, core != null ? 11 : 12, "");
                        break;
                    case MessageUtil.MSG_STOP:
                        stopV2Ray();
                        break;
                }
            }
        };
        // Not exported, so only broadcasts from this app arrive; MessageUtil also sets the package
        // on each intent.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(MessageUtil.ACTION_SERVICE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated startService calls do nothing while running; with START_STICKY the system may
        // call this again with a null intent, which is never read here.
        if (core == null) {
            startV2Ray();
        }
        return START_STICKY;
    }

    private void startV2Ray() {
        DPreference preference = _ExtKt.getDefaultDPreference(this);
        try {
            // An empty stored server ("") makes this constructor throw, which ends in the catch
            // below and answer 32.
            JSONObject server = new JSONObject(preference.getString(Utils.PREF_SERVER, ""));
            // The remark becomes the session name the system shows for the VPN.
            tunnel = establishTunnel(preference.getStringSet("pref_per_app_proxy_set"), server.optString("remark"));
            JSONObject config = new JSONObject()
                    .put("server", server)
                    .put("routingAgent", preference.getString("pref_v2ray_routing_agent", ""))
                    .put("routingDirect", preference.getString("pref_v2ray_routing_direct", ""))
                    .put("routingMode", preference.getString("pref_routing_mode", "0"))
                    .put("batteryMode", preference.getInt("BatteryMode", 0))
                    .put("useTrafficMax", preference.getLong("UseTrafficMax", -1))
                    .put("isShowTrafficMax", preference.getBoolean("IsShowTrafficMax", false));
            // The core gets the whole settings object as a JSON string along with the tunnel
            // descriptor.
            core = new V2RayCore(config.toString(), tunnel);
            core.start(SOCKS_PORT);
        } catch (Exception e) {
            // Closing the tunnel here keeps an interface that was already established from staying
            // open when the core fails to start.
            closeTunnel();
            core = null;
            MessageUtil.sendMsg2UI(this, 32, e.toString());
            stopSelf();
            return;
        }
        // Set only after a successful start; stopV2Ray subtracts it to get the running time.
        startTime = System.currentTimeMillis();
        long useTimeMax = preference.getLong("UseTimeMax", -1);
        // The value is a delay in milliseconds: -1 (the default) means no limit, 3600000 stops
        // after one hour, 0 stops on the next main-loop pass.
        if (useTimeMax >= 0) {
            handler.postDelayed(timeUp, useTimeMax);
        }
        showNotification(preference.getString("ConnectArea", ""));
        MessageUtil.sendMsg2UI(this, 31, "");
    }

    private ParcelFileDescriptor establishTunnel(Set<String> perAppProxy, String session) throws Exception {
        Builder builder = new Builder();
        builder.setMtu(1500);
        builder.addAddress("26.26.26.1", 30);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("1.1.1.1");
        // When the per-app set is not empty, only those apps use the tunnel.
        for (String packageName : perAppProxy) {
            try {
                // Throws for a package that is not installed; skipping it keeps one missing app
                // from failing the whole start.
                builder.addAllowedApplication(packageName);
            } catch (Exception ignored) {
            }
        }
        builder.setSession(session);
        // establish() gives null when the app does not hold VPN permission.
        ParcelFileDescriptor established = builder.establish();
        if (established == null) {
            throw new IllegalStateException("VPN consent was withdrawn");
        }
        return established;
    }

    private void stopV2Ray() {
        // The early return makes every call after the first (timer, stop message, revoke, destroy)
        // do nothing.
        if (core == null) {
            return;
        }
        handler.removeCallbacks(timeUp);
        core.stop();
        core = null;
        closeTunnel();
        // Temporary-update connections add their running time to the record TempUpdateActivity
        // checks.
        if (_ExtKt.getDefaultDPreference(this).getBoolean("IsTempUpdate", false)) {
            // For example, a start at 1000 and a stop at 61000 adds 60000 ms.
            LocalVpnService.addTempUpdateTime(this, System.currentTimeMillis() - startTime);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        MessageUtil.sendMsg2UI(this, 41, "");
        stopSelf();
    }

    /**
     * The field is cleared even when close() throws, so a second call does nothing.
     */
    private void closeTunnel() {
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (Exception ignored) {
        }
        tunnel = null;
    }

    private void showNotification(String area) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating the same channel id again only
        // updates it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Id 1 is the same id stopV2Ray cancels.
        manager.notify(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(area)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onRevoke() {
        // Called when the user revokes the VPN or another VPN takes over; the tunnel is torn down
        // before the base class handles it.
        stopV2Ray();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopV2Ray();
        // Pairs with the registration in onCreate; stopV2Ray runs first so its answer 41 is sent
        // before teardown.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
