package com.dalrolor.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-app proxy choices. proxyAppInfo holds the apps the user switched OFF; every other app goes
 * through the proxy. The choices are saved on every change and read back by the constructor.
 */
public class AppProxyManager {
    public static boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= 21;

    public static AppProxyManager Instance;

    private static final String PREFS_NAME = "AppProxyManager";
    private static final String KEY_PROXY_APPS = "proxy_apps";
    private static final String KEY_ALL_APPS = "all_apps";

    /**
     * The installed apps, cleared and refilled by AppManagerActivity.loadInstalledApps on a
     * background thread. A copy-on-write list, so a reader iterating it never fails.
     */
    public List<AppInfo> mlistAppInfo = new CopyOnWriteArrayList<>();
    /**
     * The apps switched off. Only the package name is set in these entries.
     */
    public List<AppInfo> proxyAppInfo = new CopyOnWriteArrayList<>();

    private final SharedPreferences preferences;

    public AppProxyManager(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Instance = this;
        readProxyAppsList();
    }

    /**
     * True unless the app was switched off. The label is not used.
     */
    public boolean isAppProxy(String pkg, String label) {
        return !isOff(pkg);
    }

    /** Switches one app off. */
    public synchronized void addProxyApp(String pkg) {
        if (pkg != null && !isOff(pkg)) {
            proxyAppInfo.add(newAppInfo(pkg));
            writeProxyAppsList();
        }
    }

    /** Switches one app back on. */
    public synchronized void removeProxyApp(String pkg) {
        for (AppInfo app : proxyAppInfo) {
            if (app.getPkgName().equals(pkg)) {
                proxyAppInfo.remove(app);
                writeProxyAppsList();
            }
        }
    }

    /** Switches every loaded app off. */
    public synchronized void addAllProxyApp() {
        for (AppInfo app : mlistAppInfo) {
            String pkg = app.getPkgName();
            if (pkg != null && !isOff(pkg)) {
                proxyAppInfo.add(newAppInfo(pkg));
            }
        }
        writeProxyAppsList();
    }

    /** Switches every app back on. */
    public synchronized void removeAllProxyApp() {
        proxyAppInfo.clear();
        writeProxyAppsList();
    }

    /**
     * Saves the loaded apps (package name and label) as a JSON array under "all_apps".
     */
    public void writeAllAppsList() {
        try {
            JSONArray array = new JSONArray();
            for (AppInfo app : mlistAppInfo) {
                JSONObject item = new JSONObject();
                item.put("pkgName", app.getPkgName());
                item.put("appLabel", app.getAppLabel());
                array.put(item);
            }
            preferences.edit().putString(KEY_ALL_APPS, array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    private boolean isOff(String pkg) {
        if (pkg != null) {
            for (AppInfo app : proxyAppInfo) {
                if (pkg.equals(app.getPkgName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AppInfo newAppInfo(String pkg) {
        AppInfo info = new AppInfo();
        info.setPkgName(pkg);
        return info;
    }

    private void readProxyAppsList() {
        Set<String> saved = preferences.getStringSet(KEY_PROXY_APPS, null);
        if (saved != null) {
            for (String pkg : saved) {
                if (pkg != null && !isOff(pkg)) {
                    proxyAppInfo.add(newAppInfo(pkg));
                }
            }
        }
    }

    private void writeProxyAppsList() {
        // A new set each time: SharedPreferences may skip a set it already holds.
        Set<String> pkgs = new HashSet<>();
        for (AppInfo app : proxyAppInfo) {
            pkgs.add(app.getPkgName());
        }
        preferences.edit().putStringSet(KEY_PROXY_APPS, pkgs).apply();
    }
}
