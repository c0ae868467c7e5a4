/*
 * Shows the installed apps in a searchable list with one switch per app, and writes each switch
 * change to the shared AppProxyManager.Instance. On create, a background LoadAppsTask runs
 * loadInstalledApps, which rebuilds the manager's mlistAppInfo from the package manager and drops
 * apps whose package name or label matches downloader keywords. Back on the main thread, the task
 * shows either an AppListAdapter over that list or an error panel. The adapter keeps its own items
 * list, which the search box rebuilds from mlistAppInfo, and it reads each row's switch state from
 * the manager on bind. A single actionInProgress flag lets only one animated button action run at
 * a time, and a bottom banner moves through adUnitIds when loads fail while the activity is
 * resumed.
 */
package com.dalrolor.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.R;
import com.dalrolor.base.callback.ActionCallback;
import com.dalrolor.util.ClickGuard;
import com.dalrolor.vpn.core.AppInfo;
import com.dalrolor.vpn.core.AppProxyManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import taobe.tec.jcc.JChineseConvertor;

public class AppManagerActivity extends SwipeBackActivity {
    /**
     * Package-name patterns checked last: an app already flagged as a downloader is kept if its
     * lowercase package name contains a match. For example, com.example.youtube.download is
     * flagged by "download" but kept because of "youtube". Entries are compiled as regular
     * expressions, so each dot matches any character.
     */
    public static final String[] excludedAppKeywords = {"com.android.providers.downloads", "com.paypal.android.p2pmobile", "twitter", "com.cutpasteall.tumbdown", "instagram", "tumblr", "nova.all.video.downloader", "video.downloader.videodownloader", "com.free.video.downloader.download.free","facebook", "youtube", "com.android.providers.downloads.ui", "com.android.providers.downloads"};
    /**
     * Label patterns that would clear the downloader flag; since the array is empty, the loop that
     * reads it never runs and no flagged app is kept by its label.
     */
    public static final String[] allowedAppKeywords = {};
    /**
     * Each entry is matched with find against the lowercase package name, so any substring counts:
     * "bt" flags every package whose name contains those two letters in a row.
     */
    public static final String[] downloaderPackageKeywords = {
        "xunlei", "magnet", "bt", "download", "torr", "p2p",
        "com.delphicoder.flud", "com.magicsearch", "com.foossi.bitcloud"
    };
    /**
     * Matched the same way against the lowercase label, and only when the package name did not
     * already flag the app.
     */
    public static final String[] downloaderLabelKeywords = {
        "下载", "download", "下載", "種子", "磁力", "种子", "bt", "torr", "p2p", "迅雷", "xunlei"
    };

    /**
     * Tried in order by loadAd; adUnitIndex selects the entry and moves on after each failed load.
     */
    private static final String[] adUnitIds = new String[]{
            "YOUR_AD_UNIT_ID_1",
            "YOUR_AD_UNIT_ID_2",
            "YOUR_AD_UNIT_ID_3"
    };

    /**
     * Rebuilds AppProxyManager.Instance.mlistAppInfo in place and then writes it out with
     * writeAllAppsList; LoadAppsTask runs it off the main thread. Every failure is swallowed: a
     * failing app is skipped, a failing icon leaves the app without one, and a failure before the
     * list loop skips the write.
     */
    public static void loadInstalledApps(final Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept their
            // data; sorting by display name fixes the order the adapter later shows.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

            // When the shared list is null nothing is added, yet the write below still runs.
            if (AppProxyManager.Instance.mlistAppInfo!=null) {
                AppProxyManager.Instance.mlistAppInfo.clear();

                for (ApplicationInfo applicationInfo : packages) {
                    String pkgName=null;
                    String appLabel=null;
                    Drawable appIcon=null;

                    try {
                        pkgName = applicationInfo.packageName;
                        appLabel = applicationInfo.loadLabel(pm).toString();

                        // Icon loading has its own try so a missing icon does not discard the
                        // label; an app without an icon is still added to the shared list but is
                        // left out of every adapter list.
                        try {
                            Resources resources = pm.getResourcesForApplication(applicationInfo);
                            appIcon = resources.getDrawable(applicationInfo.icon);
                        } catch (Exception e){}
                    } catch (Exception e) {}

                    try {
                        if (!TextUtils.isEmpty(pkgName)) {
                            AppInfo info = new AppInfo();
                            info.setPkgName(pkgName);

                            // An empty label falls back to the package name for display, but the
                            // label keyword check below still uses the original empty label and so
                            // is skipped for that app.
                            if (!TextUtils.isEmpty(appLabel)) {
                                info.setAppLabel(appLabel);
                            } else {
                                info.setAppLabel(pkgName);
                            }

                            if (appIcon!=null) {
                                info.setAppIcon(appIcon);
                            }

                            // The app's own package is never listed.
                            if (!info.getPkgName().equals(context.getPackageName())) {
                                //-- 過濾不相關App (下載類App)
                                boolean isDownloader = false;

                                //-- 官具名稱卡關
                                for (String keyword : downloaderPackageKeywords) {
                                    // Example: com.example.torrentclient lowercased contains
                                    // "torr", so isDownloader becomes true; the loop does not
                                    // break, and later keywords can only set it true again.
                                    Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                    Matcher matcher = pattern.matcher(pkgName.toLowerCase());
                                    if (matcher.find()) {
                                        isDownloader = true;
                                    }
                                }

                                //-- 用戶看見名稱卡關
                                if (!isDownloader && !TextUtils.isEmpty(appLabel)) {
                                    String lowercaseLabel = appLabel.toLowerCase();

                                    if (!TextUtils.isEmpty(lowercaseLabel)) {
                                        for (String keyword : downloaderLabelKeywords) {
                                            Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                            Matcher matcher = pattern.matcher(lowercaseLabel);
                                            if (matcher.find()) {
                                                isDownloader = true;
                                            }
                                        }
                                    }
                                }

                                //-- 名稱符合允許清單者不過濾
                                if (isDownloader && !TextUtils.isEmpty(appLabel)) {
                                    String lowercaseLabel = appLabel.toLowerCase();

                                    for (String keyword : allowedAppKeywords) {
                                        Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                        Matcher matcher = pattern.matcher(lowercaseLabel);
                                        if (matcher.find()) {
                                            isDownloader = false;
                                            break;
                                        }
                                    }
                                }

                                //-- 套件名稱符合排除清單者不過濾
                                if (isDownloader) {
                                    for (String keyword : excludedAppKeywords) {
                                        Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                        Matcher matcher = pattern.matcher(pkgName.toLowerCase());
                                        if (matcher.find()) {
                                            isDownloader = false;
                                            break;
                                        }
                                    }
                                }

                                // Only apps still not flagged reach the shared list, so flagged
                                // apps are also absent from the cache write below.
                                if (!isDownloader) {
                                    AppProxyManager.Instance.mlistAppInfo.add(info);
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            }

            //-- write apps cache
            AppProxyManager.Instance.writeAllAppsList();
        } catch (Exception e) {}
    }

    ImageView backButton;
    RecyclerView recyclerView;

    private View loadingLayout, errorLayout, unselectAllButton, selectAllButton, searchLayout, searchEmptyLayout, rootView;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Index into adUnitIds for the next banner request; onResume resets it to 0, and it wraps to 0
     * after the last entry fails.
     */
    private int adUnitIndex = 0;
    EditText searchEditText;
    /**
     * Set by the global layout listener in setupListeners; the back button and Back key read it to
     * decide whether Back only hides the keyboard.
     */
    boolean keyboardVisible = false;
    /**
     * Shared by the back, empty-search, error, select-all and unselect-all buttons: set on click
     * and cleared in the click animation's callback, so a second tap during an animation is
     * dropped.
     */
    boolean actionInProgress = false;

    /**
     * Keeps the display awake while this activity's window is shown.
     */
    private void keepScreenOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Replaces the current banner with a new AdView sized for the screen width and requests an ad
     * for adUnitIds[adUnitIndex]. On failure the listener advances the index and retries only
     * while resumed. After the last id fails, the index wraps to 0 and no retry is made. With
     * three ids: fail at 0, load 1; fail at 1, load 2; fail at 2, the index becomes 3, wraps to 0
     * and loading stops until the next onResume.
     */
    private void loadAd() {
        // The banner it replaces is destroyed, not just detached.
        if (adView != null) {
            adView.destroy();
        }
        // Clears the container so only the new banner is in it.
        adContainer.removeAllViews();
        adView = new AdView(this);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitIds[adUnitIndex]);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adUnitIndex++;

                if (adUnitIndex >= adUnitIds.length) {
                    adUnitIndex = 0;
                } else {
                    // resumed is false between onPause and onResume, so no new request starts
                    // while the screen is in the background.
                    if (resumed) {
                        loadAd();
                    }
                }
            }
        });
        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to density-independent units, the width unit the
     * adaptive banner call takes.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates: 1080 px at density 2.625 is 411.4, giving a width of 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Must run before setupListeners and LoadAppsTask, since both use the view fields it fills.
     */
    private void initViews() {
        //-- views
        setContentView(R.layout.activity_app_manager);
        unselectAllButton = findViewById(R.id.imgUnSelectAll);
        selectAllButton = findViewById(R.id.imgSelectAll);
        loadingLayout = findViewById(R.id.layoutLoading);
        errorLayout = findViewById(R.id.layoutError);
        backButton = findViewById(R.id.imgBack);
        recyclerView = findViewById(R.id.recyclerView);
        searchLayout = findViewById(R.id.layoutSearch);
        searchEditText = findViewById(R.id.edtSearch);
        searchEmptyLayout = findViewById(R.id.layoutSearchNull);
        rootView = findViewById(R.id.layoutRoot);
        adContainer = findViewById(R.id.layoutAD);
    }

    /**
     * Wires the keyboard detector, the search filter and the five buttons; each button action goes
     * through ClickGuard.animateClick and does its work in the completion callback.
     */
    private void setupListeners() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener(){
            public void onGlobalLayout(){
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // The part of the root view's height below the visible window frame is taken as
                // the keyboard; more than 15% of the height counts as shown. Example: a height of
                // 2000 and a visible bottom of 1200 give 800, which is above 300, so
                // keyboardVisible becomes true.
                int keypadHeight = screenHeight - r.bottom;

                if(keypadHeight > screenHeight * 0.15){
                    keyboardVisible = true;
                }else{
                    keyboardVisible = false;
                }
            }});

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int i1,int i2) {}

            @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable search) {
                try {
                    // The adapter is set only after a successful load; before that getAdapter
                    // gives null, and the catch below absorbs the call.
                    AppListAdapter appListAdapter = ((AppListAdapter) recyclerView.getAdapter());
                    String keyword = searchEditText.getText().toString();

                    // An empty keyword restores every item that has an icon; otherwise filterItems
                    // rebuilds items from the full shared list, not from the current filtered
                    // items.
                    if (TextUtils.isEmpty(keyword)) {
                        appListAdapter.showAllItems();
                    } else {
                        appListAdapter.filterItems(keyword);
                    }

                    appListAdapter.notifyDataSetChanged();

                    // The empty-result panel shows only for a non-empty search with no matches; an
                    // empty list with no search keeps it hidden.
                    if (!TextUtils.isEmpty(keyword) && appListAdapter.items.size() <= 0) {
                        searchEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        searchEmptyLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {}
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionInProgress) {
                    return;
                }

                actionInProgress = true;

                ClickGuard.animateClick(backButton, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        // Back steps in order: hide the keyboard if it is open, else scroll to the
                        // top if the list is scrolled, else clear a non-empty search, else close
                        // with a slide animation. Each tap does one step, and any exception closes
                        // the screen.
                        try {
                            if (keyboardVisible) {
                                hideKeyboard();
                            } else {
                                if (recyclerView!=null && recyclerView.getLayoutManager()!=null) {
                                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                    int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();

                                    if (firstVisiblePosition > 0) {
                                        recyclerView.smoothScrollToPosition(0);
                                    } else if (searchEditText != null && searchEditText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(searchEditText.getText().toString())) {
                                        // Clearing the text fires the TextWatcher, which restores
                                        // the full list.
                                        searchEditText.setText("");
                                    } else {
                                        finish();
                                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                    }
                                } else {
                                    finish();
                                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                }
                            }
                        } catch (Exception e) {
                            finish();
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        }

                        actionInProgress = false;
                    }
                });
            }
        });

        // Tapping the no-results panel clears the search, which restores the full list through the
        // TextWatcher, and hides the keyboard.
        searchEmptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionInProgress) {
                    return;
                }

                actionInProgress = true;

                ClickGuard.animateClick(view, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        try {
                            searchEditText.setText("");
                            hideKeyboard();
                        }catch (Exception e) { }

                        actionInProgress = false;
                    }
                });
            }
        });
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionInProgress) {
                    return;
                }

                actionInProgress = true;

                ClickGuard.animateClick(backButton, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        // Reloads the apps; onPreExecute hides the error panel and shows the
                        // loading view again. A new cached thread pool is created for each run.
                        new LoadAppsTask().executeOnExecutor(Executors.newCachedThreadPool());

                        actionInProgress = false;
                    }
                });


            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionInProgress) {
                    return;
                }

                actionInProgress = true;

                ClickGuard.animateClick(backButton, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        try {
                            // With no search text, the manager's removeAllProxyApp applies to
                            // every package and the list is rebuilt; with a search, removeProxyApp
                            // applies only to the rows currently shown. Removal is the same call a
                            // row makes when its switch is turned on.
                            if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                                AppProxyManager.Instance.removeAllProxyApp();
                                AppListAdapter appListAdapter = ((AppListAdapter) recyclerView.getAdapter());
                                appListAdapter.showAllItems();
                                appListAdapter.notifyDataSetChanged();

                                Toast.makeText(AppManagerActivity.this, getString(R.string.ama_select_all), Toast.LENGTH_SHORT).show();
                            } else {
                                AppListAdapter appListAdapter = ((AppListAdapter) recyclerView.getAdapter());

                                for (int i = 0; i < appListAdapter.items.size(); i++) {
                                    AppInfo item = appListAdapter.items.get(i);
                                    AppProxyManager.Instance.removeProxyApp(item.getPkgName());
                                }

                                appListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }

                        actionInProgress = false;
                    }
                });
            }
        });

        unselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionInProgress) {
                    return;
                }

                actionInProgress = true;

                ClickGuard.animateClick(backButton, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        try {
                            // Mirrors select-all with the manager's add calls, the same call a row
                            // makes when its switch is turned off; with a search, only the shown
                            // rows change.
                            if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                                AppProxyManager.Instance.addAllProxyApp();
                                AppListAdapter appListAdapter = ((AppListAdapter) recyclerView.getAdapter());
                                appListAdapter.showAllItems();
                                appListAdapter.notifyDataSetChanged();

                                Toast.makeText(AppManagerActivity.this, getString(R.string.ama_un_select_all), Toast.LENGTH_SHORT).show();
                            } else {
                                AppListAdapter appListAdapter = ((AppListAdapter) recyclerView.getAdapter());

                                for (int i = 0; i < appListAdapter.items.size(); i++) {
                                    AppInfo item = appListAdapter.items.get(i);
                                    AppProxyManager.Instance.addProxyApp(item.getPkgName());
                                }

                                appListAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) { }

                        actionInProgress = false;
                    }
                });
            }
        });
    }

    /**
     * Logs a w_screen_view event with the screen name as its parameter; analytics failures are
     * ignored.
     */
    private void logScreenView() {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "選應用頁");
            mFirebaseAnalytics.logEvent("w_screen_view", bundle);
        }catch (Exception e){}
    }

    /**
     * HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
     */
    final void hideKeyboard () {
        // The decor view's token is used so the keyboard hides whichever view holds focus; if the
        // service is unavailable, nothing happens.
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    /**
     * Order matters: views are bound before the listeners use them, and the load task runs last
     * because its onPreExecute changes their visibility.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        initViews();
        setupListeners();
        logScreenView();
        new LoadAppsTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Handles Back with the same order of steps as the back button, but without the click guard or
     * animation. Scrolling and clearing return early, hiding the keyboard falls through to the
     * final return, and every Back press is consumed, so the system default never runs for it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (keyboardVisible) {
                    hideKeyboard();
                } else {
                    // Without a RecyclerView or layout manager, Back closes the screen directly.
                    if (recyclerView!=null && recyclerView.getLayoutManager()!=null) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();

                        if (firstVisiblePosition > 0) {
                            recyclerView.smoothScrollToPosition(0);

                            return true;
                        } else if (searchEditText != null && searchEditText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(searchEditText.getText().toString())) {
                            searchEditText.setText("");

                            return true;
                        }
                    }

                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            } catch (Exception e) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True only between onResume and onPause; the banner's failure listener reads it before
     * retrying.
     */
    private boolean resumed = false;

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        try {
            // Each resume starts a fresh banner from the first ad unit; errors while creating it
            // are ignored.
            adUnitIndex = 0;
            loadAd();
        } catch (Exception ignore) { }
    }

    /**
     * Loads installed apps in the background, then shows the list or the error panel on the main
     * thread. The String type parameters are unused, and doInBackground always returns null.
     */
    private class LoadAppsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Mutates the shared mlistAppInfo from the background thread; the adapter that
                // reads it is created only in onPostExecute, after this finishes.
                AppManagerActivity.loadInstalledApps(AppManagerActivity.this);
            }catch (Exception e) {}

            return null;
        }

        @Override
        protected void onPreExecute() {
            unselectAllButton.setVisibility(View.INVISIBLE);
            selectAllButton.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.INVISIBLE);
            searchEmptyLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // A null or empty shared list, including one left empty because every app was
                // filtered out or failed, shows the error panel, which retries on tap.
                if (AppProxyManager.Instance.mlistAppInfo != null && AppProxyManager.Instance.mlistAppInfo.size() > 0) {
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(AppManagerActivity.this));
                    // A new adapter is built on each successful load and starts with every app
                    // that has an icon.
                    recyclerView.setAdapter(new AppListAdapter());
                    unselectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    errorLayout.setVisibility(View.INVISIBLE);
                } else {
                    unselectAllButton.setVisibility(View.INVISIBLE);
                    selectAllButton.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    searchLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    errorLayout.setVisibility(View.VISIBLE);
                }

                searchEmptyLayout.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                // Any failure while building the list falls back to the error panel.
                unselectAllButton.setVisibility(View.INVISIBLE);
                selectAllButton.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                errorLayout.setVisibility(View.VISIBLE);
                searchEmptyLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Displays items, a filtered list of the AppInfo objects held in the shared mlistAppInfo;
     * rebuilding items never changes the shared list, and only entries with an icon are ever
     * shown.
     */
    public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced rather than cleared by showAllItems and filterItems; callers then call
         * notifyDataSetChanged, as the search box and select buttons do.
         */
        public ArrayList<AppInfo> items;

        public AppListAdapter() {
            // Fills items before the first getItemCount call, so items is never null afterwards.
            showAllItems();
        }

        //-- items showAllItems
        public void showAllItems() {
            // Keeps the shared order and drops null entries and apps without an icon.
            items = new ArrayList<>();

            for (int i=0; i < AppProxyManager.Instance.mlistAppInfo.size(); i++) {
                AppInfo item = AppProxyManager.Instance.mlistAppInfo.get(i);

                if (item!=null && item.getAppIcon()!=null) {
                    items.add(item);
                }
            }
        }

        //-- items filterItems
        public void filterItems(String keyword) {
            // Case-insensitive literal substring match on the label. Both strings are lowercased
            // and passed through the convertor's t2s; if that throws, they are compared as
            // lowercased only. Pattern.quote keeps characters such as '+' or '.' in the search
            // from acting as regex syntax. Example: "Line" becomes "line" and matches the label
            // "LINE Lite".
            items = new ArrayList<>();

            for (int i=0; i < AppProxyManager.Instance.mlistAppInfo.size(); i++) {
                AppInfo item = AppProxyManager.Instance.mlistAppInfo.get(i);

                if (item!=null && item.getAppIcon()!=null) {
                    String search = keyword.toLowerCase();
                    String label = item.getAppLabel().toLowerCase();

                    try {
                        JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
                        search = jChineseConvertor.t2s(search);
                        label = jChineseConvertor.t2s(label);
                    } catch (Exception e) {}

                    Pattern pattern = Pattern.compile(Pattern.quote(search));
                    Matcher matcher = pattern.matcher(label);
                    if (matcher.find()) {
                        items.add(item);
                    }
                }
            }
        }

        /**
         * Created once per adapter from the activity context and reused for every row.
         */
        private LayoutInflater inflater = LayoutInflater.from(AppManagerActivity.this);

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof AppViewHolder) {
                    AppViewHolder appViewHolder = (AppViewHolder) holder;

                    if (items != null && items.size() > position) {
                        AppInfo item = items.get(position);

                        if (item != null) {
                            appViewHolder.titleView.setText(item.getAppLabel());
                            appViewHolder.iconView.setImageDrawable(item.getAppIcon());
                            // The switch state comes from the manager rather than the holder, so a
                            // recycled row shows the state of its new app; checked is kept in step
                            // for the row's click handler.
                            appViewHolder.checked = AppProxyManager.Instance.isAppProxy(item.getPkgName(), item.getAppLabel());
                            appViewHolder.proxySwitch.setChecked(appViewHolder.checked);
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            try {
                // Passing false for attachToRoot lets RecyclerView add the row itself while still
                // applying the parent's layout params.
                return new AppViewHolder(inflater.inflate(R.layout.recycler_app, viewGroup, false));
            } catch (Exception ignore) { }

            return null;
        }

        /**
         * Holds one row's views and two flags: checked mirrors the switch for the row click, and
         * processing keeps the switch listener and the click handler from acting on each other's
         * setChecked calls.
         */
        private class AppViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private TextView titleView;
            private SwitchCompat proxySwitch;
            private boolean checked = true;
            private boolean processing = false;

            AppViewHolder(View view) {
                super(view);

                iconView = view.findViewById(R.id.imgIcon);
                titleView = view.findViewById(R.id.txtTitle);
                proxySwitch = view.findViewById(R.id.scPacSwitch);

                proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn,boolean isChecked) {
                        // When processing is already true, the change came from a setChecked call
                        // made by this holder, so the manager is not called a second time.
                        if (!processing) {
                            processing = true;

                            try {
                                // A negative position makes get throw; the catch absorbs it and
                                // processing is still reset below.
                                int index = getAdapterPosition();

                                if (items != null && items.size() > index) {
                                    AppInfo item = items.get(index);

                                    // Switching on calls removeProxyApp and switching off calls
                                    // addProxyApp; the setChecked after each restates the same
                                    // state and so fires no further change.
                                    if (isChecked) {
                                        AppProxyManager.Instance.removeProxyApp(item.getPkgName());
                                        proxySwitch.setChecked(true);
                                    } else {
                                        AppProxyManager.Instance.addProxyApp(item.getPkgName());
                                        proxySwitch.setChecked(false);
                                    }

                                    checked = isChecked;
                                }
                            } catch (Exception ignore) { }

                            processing = false;
                        }

                        // Runs even when the change was skipped, moving focus to the row.
                        itemView.setFocusable(true);
                        itemView.requestFocus();
                    }
                });

                // A tap anywhere on the row flips its state. processing is set first, so the
                // setChecked below, which fires the switch listener, does not repeat the manager
                // call. Example: with checked true, the tap calls addProxyApp, unchecks the switch
                // and leaves checked false.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (processing) {
                            return;
                        }

                        processing = true;

                        int index = getAdapterPosition();

                        if (items != null && items.size() > index) {
                            AppInfo item = items.get(index);

                            if (checked) {
                                AppProxyManager.Instance.addProxyApp(item.getPkgName());
                                proxySwitch.setChecked(false);
                            } else {
                                AppProxyManager.Instance.removeProxyApp(item.getPkgName());
                                proxySwitch.setChecked(true);
                            }

                            checked = !checked;
                        }

                        processing = false;
                    }
                });
            }
        }
    }
}
