/*
 * Runs a single screen for an emergency update. Tapping the power control starts or stops a VPN
 * connection built from a connect code, which comes from the launch intent or, failing that, from
 * the "USER" preferences. Tapping the store area opens the Play Store listing named by the apkUrl
 * extra. Connection state arrives through the LocalVpnService status listener, through a broadcast
 * receiver that lives from onStart to onStop, and through a service check in onResume, and every
 * path ends in showConnected or showDisconnected. Codes matching an "ss:" pattern start
 * LocalVpnService directly; other codes first pass through ProxyPrepTask, which writes per-app and
 * routing preferences on a worker thread and then starts the service through
 * Utils.startVServiceByWang. The static flags isBusy, isConnecting and isServiceRunning are shared
 * by the click handlers, that task and the receiver.
 */
package com.dalrolor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dalrolor.R;
import com.dalrolor.application.MyApplication;
import com.dalrolor.base.callback.ActionCallback;
import com.dalrolor.util.ClickGuard;
import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.util.MessageUtil;
import com.dalrolor.v2ray.util.Utils;
import com.dalrolor.view.CircleProgressBar;
import com.dalrolor.vpn.core.AppInfo;
import com.dalrolor.vpn.core.AppProxyManager;
import com.dalrolor.vpn.core.LocalVpnService;
import com.dalrolor.vpn.core.ProxyConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempUpdateActivity extends AppCompatActivity {
    /**
     * Holds the most recent toast from this screen; each new message replaces the reference.
     */
    public static Toast toast;
    /**
     * Shared running flag. ProxyPrepTask.onPreExecute, broadcast key 31 and a successful service
     * start set it. Stops, cancels and failures clear it. onResume recomputes it from a check on
     * V2RayVpnService.
     */
    public static boolean isServiceRunning = false;
    /**
     * Both click listeners check isBusy and isConnecting and return early, so a second tap while
     * work is pending is ignored. isResumed gates showing dialogs and retrying ads.
     */
    private static boolean isConnecting = false, isResumed = false, isBusy = false;
    /**
     * The static view references are reassigned by bindViews on every onCreate.
     */
    public static ImageView powerImage;
    private static ImageView statusImage;
    private static TextView statusText;
    private static View statusLayout, storeLayout;
    private static CircleProgressBar progressBar;
    /**
     * Filled from intent extras in setupWindow. A missing extra leaves null, which
     * TextUtils.isEmpty treats as empty, so startVpn then falls back to the saved code.
     */
    private static String connectCode = "", apkUrl = "";

    /**
     * Static so that startVpn can cancel a task left by an earlier tap before it starts a new one.
     */
    private static ProxyPrepTask proxyTask;
    private AlertDialog dialog;
    private BroadcastReceiver statusReceiver;
    private LocalVpnService.onStatusChangedListener statusListener;
    /**
     * Position in adUnitIds for the next banner request. onResume resets it to 0 and every failed
     * load advances it.
     */
    private static int adIndex = 0;
    private static AdView adView;
    private static FrameLayout adLayout;
    private static final String[] adUnitIds = new String[]{"YOUR_AD_UNIT_ID_1", "YOUR_AD_UNIT_ID_2", "YOUR_AD_UNIT_ID_3"};

    @Override
    protected void onCreate(Bundle bundle) {
        // The order matters: setupWindow reads the extras and registers the listener, bindViews
        // inflates the layout and looks up the views, and setupClickListeners needs those views to
        // be non-null.
        super.onCreate(bundle);

        setupWindow();
        bindViews();
        setupClickListeners();
    }

    private void setupWindow() {
        // 让软件一直维持醒着的状态
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extras overwrite the static values on every creation, even when the new values are
        // absent.
        Intent intent = getIntent();
        if (intent != null) {
            connectCode = intent.getStringExtra("tempUpdateConnectCode");
            apkUrl = intent.getStringExtra("apkUrl");
        }

        // View updates go through runOnUiThread. It runs them at once on the main thread and posts
        // them from any other thread.
        // Removed again in onDestroy, so a destroyed screen hears no more status changes.
        LocalVpnService.addOnStatusChangedListener(statusListener = new LocalVpnService.onStatusChangedListener() {
            @Override
            public void onStatusChanged(String status, Boolean isRunning) {
                if (isRunning) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showConnected();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDisconnected();
                        }
                    });
                }
            }

            @Override
            public void onLogReceived(String logInfo) {
            }
        });
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        logScreenView();
    }

    /**
     * Logs a custom "w_screen_view" event with a screen-name parameter. Any analytics exception is
     * swallowed so the screen still opens.
     */
    private void logScreenView() {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "應急更新頁面");
            firebaseAnalytics.logEvent("w_screen_view", bundle);
        } catch (Exception exception) {
        }
    }

    private void bindViews() {
        setContentView(R.layout.activity_temp_update);
        powerImage = findViewById(R.id.imgPower);
        statusText = findViewById(R.id.txtStatus);
        progressBar = findViewById(R.id.circleProgressbar);
        statusLayout = findViewById(R.id.layoutStatus);
        statusImage = findViewById(R.id.imgStatus);
        storeLayout = findViewById(R.id.layoutStore);
        adLayout = findViewById(R.id.layoutAD);
    }

    /**
     * Store taps share isBusy with power taps but never set isConnecting, so a store tap cannot
     * leave the power control locked.
     */
    private void setupClickListeners() {
        storeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isBusy || isConnecting) {
                    return;
                } else {
                    isBusy = true;
                }
                // The navigation tries the market: scheme, then the web Play Store page for
                // apkUrl, then this app's own listing. Each fallback runs only if the previous
                // startActivity threw, for example when no app can handle the URI.
                ClickGuard.animateClick(view, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apkUrl));
                            startActivity(intent);
                        } catch (Exception ex) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apkUrl));
                                startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                startActivity(intent);
                            }
                        }
                        // Cleared only after navigation, so taps that arrive during the animation
                        // and the launch are dropped.
                        isBusy = false;
                    }
                });
            }
        });

        View.OnClickListener powerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (isBusy || isConnecting) {
                    return;
                } else {
                    isConnecting = true;
                    isBusy = true;
                }
                // On completion this either blocks a new connection, stops a running one, or
                // starts one.
                ClickGuard.animateClick(view, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        // 檢查總計使用是否達到20分
                        boolean isSorry = false;
                        SharedPreferences _preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                        // 20 * 60 * 1000 = 1,200,000 ms. A stored total at or above that value
                        // refuses a new connection with a toast. This screen only reads the
                        // record.
                        if (_preferences.getLong("TempUpdateMsRecord", 0) >= 20 * 60 * 1000) {
                            isSorry = true;
                        }
                        if (isSorry) {
                            toast = Toast.makeText(getApplicationContext(), getString(R.string.la_temp_update_sorry), Toast.LENGTH_LONG);
                            toast.show();
                            isConnecting = false;
                        } else if (LocalVpnService.IsRunning || isServiceRunning) {
                            LocalVpnService.IsRunning = false;
                            isServiceRunning = false;
                            try {
                                Utils.stopVService(getApplicationContext());
                            } catch (Exception e) {
                            }
                        } else {
                            // Set before startVpn so startVpn can store the value under
                            // "IsTempUpdate" for the service.
                            LocalVpnService.IS_TEMP_UPDATE = true;
                            startVpn();
                        }
                        isBusy = false;
                    }
                });
            }
        };

        progressBar.setOnClickListener(powerClickListener);
        statusLayout.setOnClickListener(powerClickListener);
        powerImage.setOnClickListener(powerClickListener);
    }

    /**
     * LocalVpnService.prepare has three outcomes. An exception takes the failure path at the end.
     * A null intent means VPN permission is already held, so the connection proceeds. A non-null
     * intent opens the consent screen with request code 1985, and onActivityResult replays the
     * power tap if the user accepts. globalMode is set only when prepare did not throw.
     */
    private void startVpn() {
        boolean prepareFailed = false;
        progressBar.startProgress();
        Intent intent = null;
        try {
            intent = LocalVpnService.prepare(this);
            ProxyConfig.Instance.globalMode = true;
        } catch (Exception e) {
            prepareFailed = true;
        }
        if (prepareFailed) {
        } else if (intent == null) {
            // A code saved by an earlier successful launch is reused when the intent carried none.
            if (TextUtils.isEmpty(connectCode)) {
                SharedPreferences _preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                connectCode = _preferences.getString("TempUpdateConnectCode", "");
            }
            // With no code at all, only a warning dialog appears and no service is started.
            if (TextUtils.isEmpty(connectCode)) {
                try {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                    }
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.ma_warn))
                            .setMessage(getString(R.string.ma_wrong_setting))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.ma_cancel), null)
                            .create();
                    // The dialog is shown only while this screen is resumed and not finishing. The
                    // surrounding catch swallows any failure to build or show it.
                    if (!isFinishing() && isResumed) {
                        dialog.show();
                    }
                } catch (Exception e) {
                }
            } else {
                // commit() writes synchronously, so the code is stored before any service starts.
                getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("TempUpdateConnectCode", connectCode).commit();
                Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                Matcher matcher = pattern.matcher(connectCode);
                if (matcher.find()) {
                    // On this path LocalVpnService reads the code from the static ProxyUrl and
                    // reads the temp flag from the "System" preferences, so both are written
                    // before startService.
                    LocalVpnService.IsRunning = true;
                    LocalVpnService.ProxyUrl = connectCode;
                    getSharedPreferences("System", Context.MODE_PRIVATE).edit().putBoolean("IsTempUpdate", LocalVpnService.IS_TEMP_UPDATE).commit();
                    startService(new Intent(this, LocalVpnService.class));
                } else {
                    // A second permission check for the other service path. If the result is null,
                    // consent is already held and preparation can run.
                    Intent consentIntent = null;
                    if ((consentIntent = VpnService.prepare(this.getApplicationContext())) == null) {
                        // Cancelling the old task matters because a cancelled AsyncTask gets
                        // onCancelled instead of onPostExecute, so its finishConnect never starts
                        // a service.
                        if (proxyTask != null) {
                            proxyTask.cancel(true);
                            proxyTask = null;
                        }
                        proxyTask = new ProxyPrepTask();
                        // Each call runs on a new cached thread pool. onPreExecute still runs
                        // first on this thread.
                        proxyTask.executeOnExecutor(Executors.newCachedThreadPool());
                    } else {
                        // Same request code as above, so onActivityResult handles both consent
                        // paths the same way.
                        startActivityForResult(consentIntent, 1985);
                    }
                }
            }
        } else {
            try {
                startActivityForResult(intent, 1985);
            } catch (Exception e) {
                prepareFailed = true;
            }
        }
        // Failure teardown: clears both running flags, stops the service, resets the UI (with a
        // fail toast, since isConnecting is still true) and shows a warning dialog.
        if (prepareFailed) {
            LocalVpnService.IsRunning = false;
            isServiceRunning = false;
            try {
                Utils.stopVService(getApplicationContext());
            } catch (Exception e) {
            }
            showDisconnected();
            try {
                if (dialog != null) {
                    dialog.cancel();
                    dialog = null;
                }
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.ma_warn))
                        .setCancelable(true)
                        .setMessage(getString(R.string.ma_warn_text))
                        .setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        })
                        .create();
                if (!isFinishing() && isResumed) {
                    dialog.show();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The reminder dialog is rebuilt on every call, including each onResume while connected, and
     * replaces any open dialog. Its positive button uses the same three-step store fallback as the
     * store area.
     */
    private void showConnected() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.la_connection_title))
                .setMessage(getString(R.string.la_temp_update_reminder))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.la_to_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + apkUrl));
                            startActivity(intent);
                        } catch (Exception ex) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + apkUrl));
                                startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                startActivity(intent);
                            }
                        }
                        dialogInterface.cancel();
                    }
                })
                .create();
        if (!isFinishing() && isResumed) {
            dialog.show();
        }

        // The views switch to the connected look only if a running flag is set, but isConnecting
        // is cleared either way.
        if (LocalVpnService.IsRunning || isServiceRunning) {
            progressBar.setFinish(true);
            statusText.setText(getString(R.string.ma_status_on));
            updatePowerIcon(true);
            statusImage.setImageResource(R.drawable.ic_thumb_up);
            toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
            toast.show();
        }
        isConnecting = false;
    }

    /**
     * The fail toast appears only while a connect attempt is pending. onResume clears isConnecting
     * before calling this, so an idle screen reset on resume is silent.
     */
    private void showDisconnected() {
        progressBar.setFinish(false);
        statusText.setText(getString(R.string.ma_connect));
        updatePowerIcon(false);
        statusImage.setImageResource(R.drawable.ic_paper_plane);
        if (isConnecting) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_fail), Toast.LENGTH_SHORT);
            toast.show();
        }
        isConnecting = false;
    }

    /**
     * Tints the current power drawable in place with SRC_ATOP, green when on and gray when off,
     * then sets it back on the view.
     */
    private void updatePowerIcon(Boolean isOn) {
        Drawable drawable = powerImage.getDrawable();
        drawable.setColorFilter(ContextCompat.getColor(this, isOn ? R.color.colorGreen : R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
        powerImage.setImageDrawable(drawable);
    }

    /**
     * Runs in this order: onPreExecute on the main thread, configureProxy on a worker thread, then
     * finishConnect on the main thread through onPostExecute.
     */
    private class ProxyPrepTask extends AsyncTask<String, Integer, String> {
        /**
         * Becomes false only in onCancelled; finishConnect checks it.
         */
        private boolean isActive = true;

        @Override
        protected String doInBackground(String... strings) {
            return configureProxy(strings);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before preparation starts so the toggle sees a connection in progress.
            // finishConnect reads it back to detect a stop that arrived meanwhile.
            isServiceRunning = true;
        }

        @Override
        protected void onPostExecute(String str) {
            finishConnect(str);
        }

        /**
         * Builds the set of package names to route through the proxy and saves it, then writes
         * fixed routing preferences. The arguments are not used, and the result is always null.
         */
        protected String configureProxy(String... args) {
            // Lollipop以上機種先載入已安裝的應用程式
            try {
                // Installed apps are loaded before the lists below are read. A failure here is
                // ignored, and the later block then runs inside its own catch.
                if (AppProxyManager.isLollipopOrAbove) {
                    new AppProxyManager(TempUpdateActivity.this);
                    AppManagerActivity.loadInstalledApps(TempUpdateActivity.this);
                }
            } catch (Exception e) {
            }

            Set<String> pkgs = new HashSet<>();
            int checked_count = 0;

            try {
                if (AppProxyManager.isLollipopOrAbove) {
                    // With no saved per-app selection, keyword rules decide. That branch also
                    // requires "IsNoCheckDevice" false and "IsDefendBT" true, which are their
                    // defaults. Otherwise the saved selection is used through isAppProxy.
                    if (AppProxyManager.Instance == null || AppProxyManager.Instance.proxyAppInfo == null || AppProxyManager.Instance.proxyAppInfo.size() == 0) {
                        SharedPreferences _preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);

                        if (!_preferences.getBoolean("IsNoCheckDevice", false) && _preferences.getBoolean("IsDefendBT", true)) {
                            for (AppInfo app : AppProxyManager.Instance.mlistAppInfo) {
                                try {
                                    String pkgName = app.getPkgName().toLowerCase();
                                    // Rule order: an app starts as proxied and is dropped if its
                                    // package matches downloaderPackageKeywords or its label
                                    // matches downloaderLabelKeywords. Each keyword is lowercased
                                    // and compiled as a regex, and find() matches it anywhere in
                                    // the lowercased text.
                                    boolean isProxy = true;
                                    for (String item : AppManagerActivity.downloaderPackageKeywords) {
                                        final Pattern pattern = Pattern.compile(item.toLowerCase());
                                        if (pattern.matcher(pkgName).find()) {
                                            isProxy = false;
                                        }
                                    }

                                    if (isProxy) {
                                        if (app != null) {
                                            if (!TextUtils.isEmpty(app.getAppLabel().toLowerCase())) {
                                                for (String item : AppManagerActivity.downloaderLabelKeywords) {
                                                    final Pattern pattern = Pattern.compile(item.toLowerCase());
                                                    if (pattern.matcher(app.getAppLabel().toLowerCase()).find()) {
                                                        isProxy = false;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // A dropped app comes back if its label matches
                                    // allowedAppKeywords. For example, a package hit by a
                                    // downloader keyword but with a label that matches an allowed
                                    // keyword ends up proxied.
                                    if (!isProxy) {
                                        if (app != null) {
                                            for (String item : AppManagerActivity.allowedAppKeywords) {
                                                final Pattern pattern = Pattern.compile(item.toLowerCase());
                                                if (pattern.matcher(app.getAppLabel().toLowerCase()).find()) {
                                                    isProxy = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // A last check on the package name: a match against
                                    // excludedAppKeywords also sets isProxy back to true.
                                    if (!isProxy) {
                                        for (String item : AppManagerActivity.excludedAppKeywords) {
                                            final Pattern pattern = Pattern.compile(item.toLowerCase());
                                            if (pattern.matcher(pkgName).find()) {
                                                isProxy = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (isProxy) {
                                        try {
                                            pkgs.add(app.getPkgName());
                                            checked_count++;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // This app's own package is added only when at least one other app
                            // qualified. For example, 3 matches give 4 entries, and 0 matches
                            // leave the set empty.
                            if (checked_count > 0) {
                                pkgs.add(getPackageName());
                            }
                        }
                    } else {
                        for (AppInfo app : AppProxyManager.Instance.mlistAppInfo) {
                            try {
                                if (AppProxyManager.Instance.isAppProxy(app.getPkgName(), app.getAppLabel())) {
                                    try {
                                        pkgs.add(app.getPkgName());
                                        checked_count++;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Same rule on the saved-selection branch.
                        if (checked_count > 0) {
                            pkgs.add(getPackageName());
                        }
                    }
                }
            } catch (Exception e) {
            }

            try {
                // Written even when the set is empty, so the previous run's set never survives.
                _ExtKt.getDefaultDPreference(TempUpdateActivity.this).putStringSet("pref_per_app_proxy_set", pkgs);
            } catch (Exception e) {
            }

            // Fixed comma-separated domain lists for the agent and direct routing keys, rewritten
            // on every connect.
            try {
                ((MyApplication)getApplication()).getDefaultPreference().putString("pref_v2ray_routing_agent", "googleapis.cn,google.cn");
                ((MyApplication)getApplication()).getDefaultPreference().putString("pref_v2ray_routing_direct", "ip.sb,skk.moe,whoer.net,whatismyipaddress.com,ez2o.com,whatismyip.com,geoipview.com,ifreesite.com,nkuht.edu,myip.com,j4.com,ip-api.com,ipapi.co,ipstack.com,iplocation.net,expressvpn.com,kinsta.com,nordvpn.com,whatismybrowser.com,ip2location.com,whatsmyip.org,ipip.net,ip.cn,chinaz.com,ip138.com,baidu.com,bdstatic.com,bcebos.com");
            } catch (Exception ex) {
            }
            // pref_routing_mode is forced to "0" on every run.
            try {
                SharedPreferences _preferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                _preferences.getBoolean("IsPac", true);
                ((MyApplication)getApplication()).getDefaultPreference().putString("pref_routing_mode", "0");
            } catch (Exception ex) {
            }
            return null;
        }

        /**
         * Before starting the service, checks whether a stop arrived during preparation. A
         * power-tap stop, a stop broadcast or onCancelled clears isServiceRunning, and any of
         * those leads to a stop and a disconnected UI. runOnUiThread runs at once here because
         * this is the main thread.
         */
        protected void finishConnect(String str) {
            super.onPostExecute(str);
            if (!isActive || !isServiceRunning) { // 若连接已经被关闭
                isServiceRunning = false;
                try {
                    Utils.stopVService(getApplicationContext());
                } catch (Exception e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDisconnected();
                    }
                });
            } else {
                try {
                    // The flag is saved to the DPreference store before the service is started.
                    _ExtKt.getDefaultDPreference(TempUpdateActivity.this).putBoolean("IsTempUpdate", LocalVpnService.IS_TEMP_UPDATE);
                } catch (Exception e) {
                }
                try {
                    // On success, nothing on screen changes here; the connected view comes from
                    // the status listener or a key 31 broadcast.
                    if (Utils.startVServiceByWang(TempUpdateActivity.this, connectCode)) {
                        isServiceRunning = true;
                        return;
                    } else {
                        // A false result and an exception below get the same teardown: flag
                        // cleared, service stopped, disconnected view.
                        isServiceRunning = false;
                        try {
                            Utils.stopVService(getApplicationContext());
                        } catch (Exception e) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDisconnected();
                            }
                        });
                    }
                } catch (Exception e) {
                    isServiceRunning = false;
                    try {
                        Utils.stopVService(getApplicationContext());
                    } catch (Exception ex) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDisconnected();
                        }
                    });
                }
            }
        }

        /**
         * Marks the task inactive and clears the shared running flag, so the UI treats the attempt
         * as stopped.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isActive = false;
            isServiceRunning = false;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Both consent launches in startVpn use request code 1985.
        if (request == 1985) {
            if (result == RESULT_OK) {
                // Replays the power tap, which now finds permission granted. The guard in the
                // listener lets it through because onPause cleared isConnecting when the consent
                // screen covered this one, and the first tap's callback had already cleared
                // isBusy.
                powerImage.performClick();
            } else {
                // If consent is refused, the screen resets and an explanation dialog is shown.
                // This dialog checks isFinishing but not isResumed.
                showDisconnected();

                try {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                    }
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.ma_warn))
                            .setMessage(getString(R.string.ma_vpn_admin))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ma_ok), null)
                            .create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                }
            }
            // Returns here so super does not also handle request code 1985.
            return;
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs are cancelled because they are only meant to show while resumed. isConnecting is
        // cleared so a pending attempt cannot lock taps after the user returns.
        isResumed = false;
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        isConnecting = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // 顯示廣告
        try {
            // Each resume retries the banner starting from the first ad unit.
            adIndex = 0;
            loadAd();
        } catch (Exception e) {
        }

        if (AppProxyManager.isLollipopOrAbove) {
            new AppProxyManager(this);
        }

        isConnecting = false;
        // Recomputes the shared flag from whether V2RayVpnService is running, because events may
        // have been missed while the screen was away.
        isServiceRunning = MainActivity.isServiceRunning("com.dalrolor.v2ray.service.V2RayVpnService", this);
        // If either flag says the service is running, showConnected runs, which also brings the
        // reminder dialog back.
        if (!LocalVpnService.IsRunning && !isServiceRunning) {
            showDisconnected();
        } else {
            showConnected();
        }
    }

    private void loadAd() {
        // A layout already at least 10 px tall is treated as showing a banner, and no new request
        // is made.
        if (adLayout != null && adLayout.getHeight() >= 10) {
            return;
        }
        // The banner it replaces is destroyed, not just detached.
        if (adView != null) {
            adView.destroy();
        }
        // The old banner is removed from the layout before its replacement is added.
        adLayout.removeAllViews();

        adView = new AdView(this);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitIds[adIndex]);
        // On failure the next unit is tried while the screen is resumed. With 3 units, failures at
        // index 0 and 1 load units 1 and 2. A failure at index 2 wraps the index to 0 and stops
        // retrying until the next onResume.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adIndex++;
                if (adIndex >= adUnitIds.length) {
                    adIndex = 0;
                } else {
                    if (isResumed) {
                        loadAd();
                    }
                }
            }
        });
        adLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the display width to dp: 1080 px at a density of 3.0 gives 360.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped screen receives no broadcasts.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addOnStatusChangedListener call in setupWindow.
        LocalVpnService.removeOnStatusChangedListener(statusListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Key 31 is treated as connected, and keys 12, 32 and 41 are treated as stopped.
                // Any other key, or a missing one (read as 0), is ignored.
                switch (intent.getIntExtra("key", 0)) {
                    case 31: {
                        isServiceRunning = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showConnected();
                            }
                        });
                    }
                    break;
                    case 12:
                    case 32:
                    case 41: {
                        // The flag is cleared before the service is stopped, so a ProxyPrepTask
                        // still preparing will see the stop in finishConnect.
                        isServiceRunning = false;
                        try {
                            Utils.stopVService(getApplicationContext());
                        } catch (Exception e) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDisconnected();
                            }
                        });
                    }
                    break;
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(this, statusReceiver, new IntentFilter("com.dalrolor.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sent after registration, so a status broadcast the service sends in answer would already
        // have a receiver.
        MessageUtil.sendMsg2Service(this, 1, "");
    }
}
