/*
 * Runs the main screen of a proxy VPN client. It turns an area list passed in the launching intent
 * into VpnArea entries, picks one area and one of its addresses (by ISP lookup, by weight or at
 * random), and starts LocalVpnService for plain ss: addresses or the v2ray service, through
 * ProxyAppSetupTask, for the rest. Progress comes back through the LocalVpnService status listener
 * and through broadcasts from the v2ray service; either one starts ConnectionTestTask. Its result
 * opens the check-status panel or begins an ad wait run by startAdTimer, loadAds and the
 * interstitial and rewarded callbacks. The static flags isBusy, isConnecting and isWaitingForAd
 * are shared by all these paths and decide whether taps, ad callbacks and timer ticks still act;
 * in test-all-connection mode the same path walks every address, counts results and calls
 * reconnect() after each test.
 */
package com.dalrolor.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dalrolor.R;
import com.dalrolor.application.MyApplication;
import com.dalrolor.base.callback.ActionCallback;
import com.dalrolor.about.OtherDeviceFragment;
import com.dalrolor.about.SettingFragment;
import com.dalrolor.util.ClickGuard;
import com.dalrolor.util.WebFetcher;
import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.service.V2RayVpnService;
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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almost all state lives in static fields, so an instance the system creates later reuses the area
 * list, the selection, the test walker and the flags left by the one before it. bindViews repoints
 * the static view fields at the newest layout each time onCreate runs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * When true, connectToArea ignores the requested area and takes the next address from the test
     * walker. ConnectionTestTask then uses shorter retries, and every result, good or bad, ends in
     * reconnect(), which starts the next test. connectToArea sets this back to false once it has
     * handed out the last address.
     */
    private static boolean IS_TEST_ALL_CONNECTION;
    /**
     * Read only in onResume, and only together with test mode: it taps the power button there, so
     * each return to the screen starts the next test by itself.
     */
    private static boolean autoConnectOnStart = true;
    /**
     * Picks how the test walker moves. True takes one random address from each area and then
     * advances to the next area; false visits every address of every area in order.
     */
    private static boolean randomizeTestArea = false;
    /**
     * In test mode, true makes initFromIntent discard the areas from the intent and build a single
     * area from TEST_SERVERS instead.
     */
    private static boolean replaceAreasWithTestList = true;
    /**
     * In test mode, shows testResultText and keeps the All/Good/Bad counters up to date after each
     * test.
     */
    private static boolean showTestStats = true;

    /**
     * Position of the test walker. testAreaIndex is the area and testAreaChildIndex the address
     * inside it; connectToArea reads both and then advances them.
     */
    private static int testAreaIndex = 0;
    private static int testAreaChildIndex = 0;

    /**
     * A power-button tap sets this to true. The next LocalVpnService status callback acts on it
     * and clears it, and the callback after that only sets it back to true, so only every other
     * callback is handled.
     */
    private static boolean isStatusPending = true;
    /**
     * True between onResume and onPause. Dialogs, ad retries, banner retries and the check-status
     * panel appear only while it holds.
     */
    private static boolean isResumed = false;

    /**
     * Tracks the v2ray service. ProxyAppSetupTask and the broadcasts from the service set and
     * clear it, onResume recomputes it from the list of running services, and the power button
     * reads it together with LocalVpnService.IsRunning to choose between starting and stopping.
     */
    public static boolean isV2rayRunning = false;
    /**
     * Sent to analytics as connection_time with every connection; nothing else reads it here.
     */
    public static String connectionTime = "二小時";
    /**
     * One-action-at-a-time guard for taps. Each handler sets it, runs a click animation and clears
     * it in the animation's completion callback, so a second tap during the animation is ignored.
     */
    public static boolean isBusy = false;
    /**
     * True from the power-button tap until the attempt ends in success, failure or abort. Ad
     * callbacks and timer ticks check it and stop acting once it is false, and
     * resetConnectionState shows the failure toast only while it is still true.
     */
    public static boolean isConnecting = false;

    /**
     * Overlay that covers the screen while connecting and during the ad wait. onStatusChanged
     * reads its visibility and its text to tell whether an attempt started here is still waiting
     * for its first run.
     */
    public static View loadingLayout;
    public static TextView loadingText;

    /**
     * Donation choices in the support panel. Each one calls donate() with its own product id and
     * thank-you text.
     */
    private static View potatoChipsLayout;
    private static View drinkLayout;
    private static View foodLayout;
    private static View lobsterLayout;
    private static View loveLayout;

    /**
     * Closes the support panel. onKeyDown clicks it when the back key is pressed while the panel
     * is open.
     */
    private static View backButton;

    /**
     * The support panel and the card inside it. The card's empty listener keeps taps on the card
     * from reaching the panel, whose own listener closes the panel.
     */
    private static View supportLayout;
    private static View supportChildLayout;

    /**
     * Holds the adaptive banner. loadBannerAd swaps the AdView inside it.
     */
    private static FrameLayout adContainer;
    private static AdView bannerAdView;
    /**
     * setupInterstitialAd and setupRewardedAd replace these objects for each load, using the unit
     * id at the current fail count.
     */
    private static InterstitialAd interstitialAd;
    private static RewardedAd rewardedAd;
    private static RewardedAdLoadCallback rewardedAdLoadCallback;
    private static RewardedAdCallback rewardedAdCallback;

    /**
     * Panel shown when the connection test finds no connectivity. Its buttons either go on into
     * the ad wait, reconnect with a new area choice, or give up.
     */
    private static View checkStatusLayout;
    private static View checkStatusChildLayout;
    private static View checkStatusBackButton;

    private static View positiveButtonLayout;
    private static View neutralButtonLayout;
    private static View negativeButtonLayout;

    private static TextView donateText;
    private static TextView versionText;
    private static TextView versionStatusText;

    /**
     * Seasonal decorations chosen by specialText: setupViews shows the matching hat, and the
     * surprise tap toggles the snow or bowl overlay.
     */
    private static View snowLayout;
    private static View bowlLayout;
    private static View christmasHatImage;
    private static View chineseHatImage;

    /**
     * Test statistics line, visible only in test mode with showTestStats on.
     */
    private static TextView testResultText;

    /**
     * Power button. reconnect() and onActivityResult start a connection by calling performClick on
     * it, and updateStatusIcon tints its drawable.
     */
    public static ImageView powerImage;

    /**
     * Status widgets that setConnectedState and resetConnectionState switch between the connected
     * and the idle look.
     */
    private static TextView statusText;
    private static View statusLayout;
    private static CircleProgressBar progressBar;
    private static ImageView shareButton;
    private static ImageView statusImage;
    private static TextView titleText;
    private static ImageView iconImage;

    /**
     * Two tabs, settings and about, filled by MainPagerAdapter.
     */
    private static TabLayout tabLayout;
    private static ViewPager viewPager;

    /**
     * At most one dialog is kept here. Code that shows a new dialog cancels the previous one
     * first, and onPause cancels whatever is left.
     */
    private AlertDialog dialog;
    /**
     * Seasonal flag from the launching intent. ChineseNewYear and Christmas pick the hat, sound
     * and overlay; any other value shows none of them.
     */
    private static String specialText = "";
    /**
     * Set when one ad type has failed on every unit id during an ad wait; the second type to run
     * out then ends the wait. It is reset to false each time a new ad wait begins.
     */
    private static boolean oneAdTypeExhausted = false;

    /**
     * Background tasks of one attempt. Each one is cancelled before it is replaced, when the
     * connection test starts, and in onPause.
     */
    private static IpLookupTask ipLookupTask;
    private static ConnectionTestTask connectionTestTask;
    private static ProxyAppSetupTask proxyAppSetupTask;

    /**
     * The 15-second countdown of the ad wait. startAdTimer replaces it, and it is cancelled when a
     * connection test starts and in onPause.
     */
    private CountDownTimer adTimer;
    /**
     * A new client is built by each donate() call; the purchase listener consumes purchases
     * through it.
     */
    private BillingClient billingClient;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts from the v2ray service are
     * handled only while the screen is started.
     */
    private BroadcastReceiver serviceReceiver;
    /**
     * Kept so that onDestroy removes exactly the listener added in initFromIntent.
     */
    private LocalVpnService.onStatusChangedListener statusListener;
    /**
     * Only one SoundPool is alive at a time; newSoundPool releases the previous one before
     * creating the next.
     */
    private SoundPool soundPool;
    /**
     * Shared by IpLookupTask and ConnectionTestTask. Each use closes the previous instance before
     * making a new one.
     */
    private WebFetcher webFetcher;
    /**
     * True while the announcement dialog's scroll button is fading, so scroll events and taps do
     * not start overlapping fades.
     */
    private boolean isFabAnimating = false;

    /**
     * The address that connectToArea chose. The protocol choice, the connection test and the
     * test-mode IP logging all read it.
     */
    public static String currentProxyUrl = "";

    /**
     * Filled from the launching intent. onResume and onNewIntent send the user back to
     * LauncherActivity while it is empty.
     */
    public static ArrayList<VpnArea> areas = new ArrayList<>();

    /**
     * -1 means the user has chosen no area, which makes connectToArea run the ISP lookup and pick
     * one. reconnect() sets it back to -1.
     */
    public static int selectedAreaIndex = -1;

    /**
     * Banner unit ids, tried in order. A failed load moves bannerAdUnitIndex on to the next id.
     */
    private static final String bannerAdUnitIds[] = new String[]{"YOUR_BANNER_AD_UNIT_ID_1", "YOUR_BANNER_AD_UNIT_ID_2", "YOUR_BANNER_AD_UNIT_ID_3"};

    /**
     * Interstitial unit ids; interstitialFailCount selects the id used by the next load.
     */
    private static final String interstitialAdUnitIds[] = new String[]{"YOUR_INTERSTITIAL_AD_UNIT_ID_1", "YOUR_INTERSTITIAL_AD_UNIT_ID_2", "YOUR_INTERSTITIAL_AD_UNIT_ID_3"};

    /**
     * Rewarded unit ids; rewardedFailCount selects the id used by the next load.
     */
    private static final String rewardedAdUnitIds[] = new String[]{"YOUR_REWARDED_AD_UNIT_ID_1", "YOUR_REWARDED_AD_UNIT_ID_2", "YOUR_REWARDED_AD_UNIT_ID_3"};

    /**
     * Indexes into the unit arrays. Each failed load increments its counter, and the counter wraps
     * to 0 after the last id.
     */
    private int bannerAdUnitIndex = 0;
    public int interstitialFailCount = 0;
    public int rewardedFailCount = 0;

    /**
     * Test-mode tallies shown in testResultText. successPercent is goodCount * 100 / totalCount in
     * integer division.
     */
    private int badCount = 0;
    private int goodCount = 0;
    private int totalCount = 0;
    private int successPercent = 0;

    // Proxy addresses used to build the area list in test-all-connection mode
    public final String[] TEST_SERVERS = new String[0];

    /**
     * Holds the newest Toast. Each message is assigned here and then shown from a runOnUiThread
     * Runnable, which reads this field when it runs.
     */
    public static Toast toast;

    /**
     * Runs first in onCreate, before any view exists. It loads the intent's configuration into
     * static state, registers the status listener, locks the orientation and shows the
     * announcement.
     */
    private void initFromIntent() {
        // Initialize the Mobile Ads SDK
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);

        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = this.getIntent();

        if (intent != null) {
            String vpnAreaListJson = intent.getStringExtra("vpnAreaListJson");
            // Global traffic limits from the intent, used later as defaults for areas that leave
            // out their own. The fallbacks are 1200, 400 and 6 * 1024 * 1024 = 6291456.
            LocalVpnService.TRAFFIC_SPEED_PER_SECOND = intent.getLongExtra("trafficSpeedPerSecond", 1200);
            LocalVpnService.TRAFFIC_SPEED_PER_SECOND_UPLOAD = intent.getLongExtra("trafficSpeedPerSecond_upload", 400);
            LocalVpnService.VPN_USE_TRAFFIC_MAX = intent.getLongExtra("trafficMax", 6 * 1024 * 1024);
            // If the extra is missing, the value LocalVpnService already holds is kept.
            LocalVpnService.IS_SHOW_TRAFFIC_MAX = intent.getBooleanExtra("isShowTrafficMax", LocalVpnService.IS_SHOW_TRAFFIC_MAX);

            // A missing extra is turned into "" so that the equals checks in setupViews and the
            // surprise tap never run on null.
            specialText = intent.getStringExtra("specialTxt");
            if (TextUtils.isEmpty(specialText)) {
                specialText = "";
            }

            // Weighted mode also makes a weight mandatory for each area parsed below.
            useWeightedSelection = intent.getBooleanExtra("isWeight", false);

            // Only a non-empty list replaces the current areas. Without one, the areas kept from
            // an earlier launch stay.
            if (!TextUtils.isEmpty(vpnAreaListJson)) {
                // The list is cleared before parsing, so text that fails to parse as a JSON array
                // leaves areas empty.
                areas.clear();
                try {
                    JSONArray vpnAreaList = new JSONArray(vpnAreaListJson);

                    for (int i = 0; i < vpnAreaList.length(); i++) {
                        // Each area is parsed in its own try, so one malformed entry is skipped
                        // without losing the others.
                        try {
                            JSONObject vpnArea = vpnAreaList.getJSONObject(i);
                            JSONArray vpnKeyAddressList = WebFetcher.optJSONArray(vpnArea, "vpnKeyAddressList");

                            // Areas without addresses are dropped.
                            if (vpnKeyAddressList.length() > 0) {
                                VpnArea area = new VpnArea();

                                for (int j = 0; j < vpnKeyAddressList.length(); j++) {
                                    area.addresses.add(vpnKeyAddressList.getString(j));
                                }
                                if (area.addresses.size() > 0) {
                                    boolean isLocalIcon = false;
                                    String localIcon = WebFetcher.optString(vpnArea, "localIcon");
                                    String icon = WebFetcher.optString(vpnArea, "icon");

                                    if (!TextUtils.isEmpty(localIcon) && !TextUtils.isEmpty(icon)) {
                                        try {
                                            AssetManager am = getResources().getAssets();

                                            InputStream is = null;
                                            try {
                                                is = am.open(localIcon);
                                                // The open is only a probe; the finally block closes
                                                // the stream again.
                                                isLocalIcon = true;
                                            } catch (IOException ex) {
                                                isLocalIcon = false;
                                            } finally {
                                                if (is != null)
                                                    try {
                                                        is.close();
                                                    } catch (Exception exc1) {
                                                    }
                                            }
                                        } catch (Exception ex) {
                                            isLocalIcon = false;
                                        }

                                        if (isLocalIcon) {
                                            area.icon = "assets://" + localIcon;
                                        } else {
                                            area.icon = icon;
                                        }
                                    } else if (!TextUtils.isEmpty(localIcon)) {
                                        area.icon = "assets://" + localIcon;
                                    } else {
                                        area.icon = icon;
                                    }

                                    area.nameTraditional = WebFetcher.optString(vpnArea, "nameTraditional");
                                    area.nameSimple = WebFetcher.optString(vpnArea, "nameSimple");
                                    area.nameEnglish = WebFetcher.optString(vpnArea, "nameEnglish");
                                    area.nameTraditionalDescription = WebFetcher.optString(vpnArea, "nameTraditionalDescription");
                                    area.nameSimpleDescription = WebFetcher.optString(vpnArea, "nameSimpleDescription");
                                    area.nameEnglishDescription = WebFetcher.optString(vpnArea, "nameEnglishDescription");
                                    // Each per-area limit falls back to the global value just read
                                    // from the intent.
                                    area.isDefendBT = WebFetcher.optBoolean(vpnArea, "isDefendBT", true);
                                    area.trafficSpeed = WebFetcher.optLong(vpnArea, "trafficSpeed", LocalVpnService.TRAFFIC_SPEED_PER_SECOND);
                                    area.trafficSpeedUpload = WebFetcher.optLong(vpnArea, "trafficSpeed_upload", LocalVpnService.TRAFFIC_SPEED_PER_SECOND_UPLOAD);
                                    area.trafficMax = WebFetcher.optLong(vpnArea, "trafficMax", LocalVpnService.VPN_USE_TRAFFIC_MAX);

                                    // banDetect is a comma-separated list of regular expressions
                                    // that pickAreaByIsp later matches against the ISP name. For
                                    // example, "a,b" gives [a, b], while "," splits into an empty
                                    // array, which the length check skips.
                                    String banDetect = WebFetcher.optString(vpnArea, "banDetect");
                                    if (!TextUtils.isEmpty(banDetect)) {
                                        String[] items = banDetect.split(",");
                                        if (items.length > 0) {
                                            area.banKeywords.addAll(Arrays.asList(items));
                                        }
                                    }

                                    // An area is kept only if it has an icon and all three names;
                                    // the descriptions may be empty.
                                    if (!TextUtils.isEmpty(area.icon) && !TextUtils.isEmpty(area.nameTraditional) && !TextUtils.isEmpty(area.nameSimple) && !TextUtils.isEmpty(area.nameEnglish)) {
                                        boolean isError = false;

                                        // In weighted mode a missing weight keeps the default -1
                                        // and the area is rejected; a weight of 0 is accepted.
                                        if (useWeightedSelection) {
                                            area.weight = WebFetcher.optInt(vpnArea, "weight", -1);
                                            if (area.weight <= -1) {
                                                isError = true;
                                            }
                                        }

                                        if (!isError) {
                                            areas.add(area);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }
                } catch (Exception ignored) {

                }
            }

            // Test mode with replaceAreasWithTestList throws away whatever the intent supplied and
            // builds one area from TEST_SERVERS.
            if (IS_TEST_ALL_CONNECTION && replaceAreasWithTestList) {
                areas.clear();

                VpnArea area = new VpnArea();

                for (String addr : TEST_SERVERS) {
                    area.addresses.add(addr);
                }

                // With no test addresses, no area is added and areas stays empty, so onResume
                // sends the user back to the launcher.
                if (area.addresses.size() > 0) {
                    area.addresses.add(TEST_SERVERS[TEST_SERVERS.length - 1]);
                    area.nameTraditional = "測試指定陣列模式";
                    area.nameSimple = area.nameTraditional;
                    area.nameEnglish = area.nameTraditional;
                    area.nameTraditionalDescription = area.nameTraditional;
                    area.nameSimpleDescription = area.nameTraditional;
                    area.nameEnglishDescription = area.nameTraditional;
                    // The icon and names are fixed so this area passes the same completeness check
                    // as parsed areas.
                    area.icon = "assets://warning.png";

                    if (!TextUtils.isEmpty(area.icon) && !TextUtils.isEmpty(area.nameTraditional) && !TextUtils.isEmpty(area.nameSimple) && !TextUtils.isEmpty(area.nameEnglish)) {
                        areas.add(area);
                    }
                }
            }
        }

        // Removed again in onDestroy, so a destroyed screen neither leaks nor takes the pending flag.
        LocalVpnService.addOnStatusChangedListener(statusListener = new LocalVpnService.onStatusChangedListener() {
            // Service log lines are only written to logcat.
            @Override
            public void onLogReceived(String logString) {
                Log.d("!!!!!!!", "Log : " + logString);
            }

            // Reacts to LocalVpnService status. A run while the connecting overlay is up starts
            // the connection test; a stop resets the screen.
            @Override
            public void onStatusChanged(String status, Boolean isRunning) {
                Log.d("!!!!!!!", "onStatusChanged " + isStatusPending);

                try {
                    if (IS_TEST_ALL_CONNECTION) {
                        Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                        Matcher matcher = pattern.matcher(currentProxyUrl);
                        boolean matchFound = matcher.find();

                        if (!matchFound) {
                            if (currentProxyUrl.startsWith("vmess")) {
                                Pattern vmessPattern = Pattern.compile("vmess://(.+)");
                                Matcher vmessMatcher = vmessPattern.matcher(currentProxyUrl);
                                matchFound = vmessMatcher.find();

                                if (matchFound) {
                                    String encoded = vmessMatcher.group(1);
                                    JSONObject jsonObject = new JSONObject(new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT)));
                                    String ip = jsonObject.getString("add");
                                    ip = "IP: " + ip;
                                    Log.d("!!!!!!!", ip);
                                }
                            } else if (currentProxyUrl.startsWith("ss")) {
                                // Drops the scheme and any #name suffix before decoding. The index
                                // > 0 check keeps a string that starts with # whole.
                                String encoded = currentProxyUrl.replaceAll("ss://", "");
                                int index = encoded.indexOf("#");
                                if (index > 0) {
                                    encoded = encoded.substring(0, index);
                                }
                                String decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));

                                Pattern hostPattern = Pattern.compile("@([^:^]+)");
                                Matcher hostMatcher = hostPattern.matcher(decoded);
                                matchFound = hostMatcher.find();

                                if (matchFound) {
                                    String ip = hostMatcher.group(1);
                                    ip = "IP: " + ip;
                                    Log.d("!!!!!!!", ip);
                                }
                            }
                        } else {
                            Pattern hostPattern = Pattern.compile("@([^:^]+)");
                            Matcher hostMatcher = hostPattern.matcher(currentProxyUrl);

                            if (hostMatcher.find()) {
                                String ip = hostMatcher.group(1);
                                ip = "IP: " + ip;
                                Log.d("!!!!!!!", ip);
                            }
                        }
                    }
                } catch (Exception ignored) {

                }

                // Status changes reported during a service restart are ignored entirely.
                if (!LocalVpnService.IsReStarting) {
                    // Only the first callback after a tap acts, and it clears the flag; the next
                    // callback just sets the flag again.
                    if (isStatusPending) {
                        isStatusPending = false;

                        if (isRunning) {
                            // Acts only while the overlay still shows the connecting text, which
                            // marks an attempt started here that has not yet been tested.
                            if (loadingLayout.getVisibility() == View.VISIBLE && loadingText.getText().toString().equals(getString(R.string
                                    .ma_connecting_now))) {
                                Log.d("!!!!!!!", "onStatusChanged:on");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops any ad wait and any earlier task, so only one
                                        // connection test runs at a time.
                                        if (adTimer != null) {
                                            adTimer.cancel();
                                            adTimer = null;
                                        }

                                        if (ipLookupTask != null) {
                                            ipLookupTask.cancel(true);
                                            ipLookupTask = null;
                                        }

                                        if (connectionTestTask != null) {
                                            connectionTestTask.cancel(true);
                                            connectionTestTask = null;
                                        }

                                        if (proxyAppSetupTask != null) {
                                            proxyAppSetupTask.cancel(true);
                                            proxyAppSetupTask = null;
                                        }

                                        connectionTestTask = new ConnectionTestTask();
                                        // Each task gets its own cached thread pool instead of
                                        // AsyncTask's shared serial executor, so it never queues
                                        // behind another task.
                                        connectionTestTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                                    }
                                });
                            }
                        } else {
                            // A stop ends the attempt. resetConnectionState shows the failure
                            // toast if isConnecting is still true at that point.
                            Log.d("!!!!!!!", "onStatusChanged:off");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetConnectionState();
                                }
                            });
                        }
                    } else {
                        isStatusPending = true;
                    }
                }
            }
        });

        // Locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Reads the same launching intent, after the listener is registered.
        showAnnouncement();

        logScreenView();
    }

    /**
     * Analytics failures are swallowed, so they cannot break onCreate.
     */
    private void logScreenView() {
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "主頁面");
            mFirebaseAnalytics.logEvent("w_screen_view", params);
        } catch (Exception ignored) {

        }
    }

    /**
     * Inflates the layout and stores its views in the static fields. setupViews, which onCreate
     * calls next, needs all of them.
     */
    private void bindViews() {
        setContentView(R.layout.activity_main);

        testResultText = findViewById(R.id.txtTestResult);
        donateText = findViewById(R.id.txtDonate);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        powerImage = findViewById(R.id.imgPower);

        statusText = findViewById(R.id.txtStatus);
        progressBar = findViewById(R.id.circleProgressbar);
        statusLayout = findViewById(R.id.layoutStatus);
        shareButton = findViewById(R.id.imgShare);
        statusImage = findViewById(R.id.imgStatus);

        titleText = findViewById(R.id.txtTitle);

        iconImage = findViewById(R.id.imgIcon);

        loadingLayout = findViewById(R.id.layoutLoading);
        loadingText = findViewById(R.id.txtLoading);

        supportLayout = findViewById(R.id.layoutSupport);
        supportChildLayout = findViewById(R.id.layoutSupportChild);
        backButton = findViewById(R.id.imgBack);
        potatoChipsLayout = findViewById(R.id.layoutPotatoChips);
        drinkLayout = findViewById(R.id.layoutDrink);
        foodLayout = findViewById(R.id.layoutFood);
        lobsterLayout = findViewById(R.id.layoutLobster);
        loveLayout = findViewById(R.id.layoutLove);

        adContainer = findViewById(R.id.layoutAD);

        checkStatusLayout = findViewById(R.id.layoutCheckStatus);
        checkStatusChildLayout = findViewById(R.id.layoutCheckStatusChild);
        checkStatusBackButton = findViewById(R.id.imgCheckStatusBack);
        positiveButtonLayout = findViewById(R.id.layoutPositiveButton);
        neutralButtonLayout = findViewById(R.id.layoutNeutralButton);
        negativeButtonLayout = findViewById(R.id.layoutNegativeButton);

        versionText = findViewById(R.id.txtVersion);
        versionStatusText = findViewById(R.id.txtVersionStatus);

        snowLayout = findViewById(R.id.layoutSnow);
        bowlLayout = findViewById(R.id.layoutBowl);
        christmasHatImage = findViewById(R.id.imgChristmasHat);
        chineseHatImage = findViewById(R.id.imgChineseHat);

        // The statistics line appears only in test mode with showTestStats on.
        testResultText.setVisibility((IS_TEST_ALL_CONNECTION && showTestStats) ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a new banner only while the container is under 10 pixels tall, which keeps a banner
     * that is already showing. On failure the listener moves on to the next unit id and loads
     * again while resumed. For example, with three ids, failures on ids 0 and 1 retry with 1 and
     * 2, and a failure on id 2 wraps the index to 0 and stops.
     */
    private void loadBannerAd() {
        if (adContainer == null || adContainer.getHeight() < 10) {
            // The banner it replaces is destroyed, not just detached.
            if (bannerAdView != null) {
                bannerAdView.destroy();
            }
            adContainer.removeAllViews();

            bannerAdView = new AdView(this);

            // The size is worked out for the current screen width each time, so a rebuilt banner
            // matches the display.
            AdSize adSize = getBannerAdSize();
            bannerAdView.setAdSize(adSize);
            bannerAdView.setAdUnitId(bannerAdUnitIds[bannerAdUnitIndex]);

            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // The retry below calls loadBannerAd again, which builds a fresh AdView with
                    // the next id.
                    bannerAdUnitIndex++;
                    if (bannerAdUnitIndex >= bannerAdUnitIds.length) {
                        bannerAdUnitIndex = 0;
                    } else {
                        if (isResumed) {
                            loadBannerAd();
                        }
                    }
                }
            });

            adContainer.addView(bannerAdView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad.
            bannerAdView.loadAd(adRequest);
        }
    }

    /**
     * Converts the display width from pixels to dp for an adaptive anchored banner. For example,
     * 1080 px at density 2.625 gives 411.43, which the cast truncates to 411 dp.
     */
    private AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Fills in the version text, picks the seasonal hat and wires every click handler. All
     * handlers except the blank ones use the isBusy guard and act only when the click animation
     * completes.
     */
    private void setupViews() {
        try {
            String checkText = getString(R.string.check);

            // UserStatusHighVersion is a version code stored in preferences; with the default -1,
            // or any value not above 0, no status text is shown. For example, version code 40
            // against 42 shows the not-newest text in red, while 42 against 42 shows the newest
            // text in white.
            int userStatusHighVersion = getSharedPreferences("USER", Context.MODE_PRIVATE)
                    .getInt("UserStatusHighVersion", -1);
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            boolean newest = versionCode >= userStatusHighVersion;

            // The UI language is detected from the translated R.string.check. English "check" gets
            // the English labels; the simplified-Chinese text and anything else get the Chinese
            // labels.
            if (checkText.equals("检查")) {
                versionText.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                if (userStatusHighVersion > 0) {
                    if (!newest) {
                        versionStatusText.setTextColor(getResources().getColor(R.color.colorHoloRedLight));
                        versionStatusText.setText("非最新版本");
                    } else {
                        versionStatusText.setTextColor(Color.WHITE);
                        versionStatusText.setText("最新版本");
                    }
                }
            } else if (checkText.equals("check")) {
                versionText.setText("v " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                if (userStatusHighVersion > 0) {
                    if (newest) {
                        versionStatusText.setTextColor(Color.WHITE);
                        versionStatusText.setText("Newest Version");
                    } else {
                        versionStatusText.setTextColor(getResources().getColor(R.color.colorHoloRedLight));
                        versionStatusText.setText("Not Newest Version");
                    }
                }
            } else {
                versionText.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                if (userStatusHighVersion > 0) {
                    if (!newest) {
                        versionStatusText.setTextColor(getResources().getColor(R.color.colorHoloRedLight));
                        versionStatusText.setText("非最新版本");
                    } else {
                        versionStatusText.setTextColor(Color.WHITE);
                        versionStatusText.setText("最新版本");
                    }
                }
            }
        } catch (Exception ignored) {

        }

        // Any other value hides both hats.
        if (specialText.equals("ChineseNewYear")) {
            chineseHatImage.setVisibility(View.VISIBLE);
            christmasHatImage.setVisibility(View.GONE);
        } else if (specialText.equals("Christmas")) {
            chineseHatImage.setVisibility(View.GONE);
            christmasHatImage.setVisibility(View.VISIBLE);
        } else {
            chineseHatImage.setVisibility(View.GONE);
            christmasHatImage.setVisibility(View.GONE);
        }

        // The empty listeners on the overlay and the panel cards swallow taps, so they do not fall
        // through to the views underneath.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
        supportChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
        checkStatusChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });

        // Shared by the icon and the title. It animates both (with the seasonal hat when there is
        // one), then toggles the seasonal overlay and plays a sound with a toast.
        View.OnClickListener onSurpriseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    try {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        Bundle params = new Bundle();
                        params.putString("click", "true");
                        mFirebaseAnalytics.logEvent("w_surprise_click", params);
                    } catch (Exception ignored) {

                    }

                    // hatView stays null outside the two seasons, which selects the plain
                    // animation below.
                    View hatView = null;
                    if (specialText.equals("ChineseNewYear")) {
                        hatView = chineseHatImage;
                    } else if (specialText.equals("Christmas")) {
                        hatView = christmasHatImage;
                    }

                    try {
                        if (hatView != null) {
                            ClickGuard.animateTitleWithHat(hatView, iconImage, titleText, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    // Each tap takes a new one-stream SoundPool. The sample plays
                                    // from the load-complete callback because it cannot be played
                                    // before loading finishes.
                                    SoundPool mSoundPool = newSoundPool();

                                    // The bowl overlay flips visibility on each tap, so a second
                                    // tap hides it again.
                                    if (specialText.equals("ChineseNewYear")) {
                                        if (bowlLayout != null) {
                                            if (bowlLayout.getVisibility() == View.VISIBLE) {
                                                bowlLayout.setVisibility(View.GONE);
                                            } else {
                                                bowlLayout.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                            @Override
                                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                                soundPool.play(sampleId, 1, 1, 1, 0, 1);

                                                toast = Toast.makeText(getApplicationContext(), getText(R.string
                                                        .ma_surprise_chinese_new_year), Toast.LENGTH_LONG);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toast.show();
                                                    }
                                                });
                                            }
                                        });

                                        mSoundPool.load(MainActivity.this, R.raw.chinese_new_year, 1);
                                    } else if (specialText.equals("Christmas")) {
                                        if (snowLayout != null) {
                                            if (snowLayout.getVisibility() == View.VISIBLE) {
                                                snowLayout.setVisibility(View.GONE);
                                            } else {
                                                snowLayout.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                            @Override
                                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                                soundPool.play(sampleId, 1, 1, 1, 0, 1);

                                                toast = Toast.makeText(getApplicationContext(), getText(R.string
                                                        .ma_surprise_christmas), Toast.LENGTH_LONG);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        toast.show();
                                                    }
                                                });
                                            }
                                        });

                                        mSoundPool.load(MainActivity.this, R.raw.christmas, 1);
                                    }

                                    // isBusy is cleared as soon as the animation ends; the sound
                                    // and toast follow later, whenever loading completes.
                                    isBusy = false;
                                }
                            });
                        } else {
                            ClickGuard.animateTitle(iconImage, titleText, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    SoundPool mSoundPool = newSoundPool();

                                    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                        @Override
                                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                            soundPool.play(sampleId, 1, 1, 1, 0, 1);

                                            toast = Toast.makeText(getApplicationContext(), getText(R.string
                                                    .ma_surprise), Toast.LENGTH_LONG);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toast.show();
                                                }
                                            });
                                        }
                                    });

                                    mSoundPool.load(MainActivity.this, R.raw.cow, 1);

                                    isBusy = false;
                                }
                            });
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        };
        iconImage.setOnClickListener(onSurpriseClickListener);
        titleText.setOnClickListener(onSurpriseClickListener);

        // Opens the support panel. When no tunnel is running, a toast first suggests connecting.
        donateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            if (!LocalVpnService.IsRunning && !isV2rayRunning) {
                                toast = Toast.makeText(getApplicationContext(), getText(R.string
                                        .ma_suggest_connect), Toast.LENGTH_LONG);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.show();
                                    }
                                });
                            }

                            supportLayout.setVisibility(View.VISIBLE);

                            ClickGuard.animateClick(supportLayout, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    // do nothing
                                }
                            });

                            isBusy = false;
                        }
                    });
                }
            }
        });

        // A tap on the panel outside the card closes it; the card animates before the panel hides.
        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(supportChildLayout, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            supportLayout.setVisibility(View.INVISIBLE);

                            isBusy = false;
                        }
                    });
                }
            }
        });
        checkStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            supportLayout.setVisibility(View.INVISIBLE);

                            isBusy = false;
                        }
                    });
                }
            }
        });
        // Closing the check panel with its back button carries on as if the test had passed: the
        // ad wait starts with a fresh oneAdTypeExhausted.
        checkStatusBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            checkStatusLayout.setVisibility(View.INVISIBLE);

                            loadingText.setText(getString(R.string.ma_enhance_connection));
                            // isConnecting is set true again because the ad-wait steps below act
                            // only while it holds.
                            isWaitingForAd = true;
                            oneAdTypeExhausted = false;
                            isConnecting = true;

                            // The timer goes first because it stores this wait's bonus chance,
                            // which the ad load callbacks then read.
                            startAdTimer();
                            loadAds();

                            isBusy = false;
                        }
                    });
                }
            }
        });
        // The negative button does the same as the back button: it continues into the ad wait.
        negativeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            checkStatusLayout.setVisibility(View.INVISIBLE);

                            loadingText.setText(getString(R.string.ma_enhance_connection));
                            isWaitingForAd = true;
                            oneAdTypeExhausted = false;
                            isConnecting = true;

                            startAdTimer();
                            loadAds();

                            isBusy = false;
                        }
                    });
                }
            }
        });
        // Drops the current connection and connects again with a fresh area choice through
        // reconnect().
        positiveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            checkStatusLayout.setVisibility(View.INVISIBLE);

                            reconnect();

                            isBusy = false;
                        }
                    });
                }
            }
        });
        // Gives up: hides both overlays, stops the service and resets the screen.
        neutralButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            checkStatusLayout.setVisibility(View.INVISIBLE);
                            loadingLayout.setVisibility(View.INVISIBLE);

                            isWaitingForAd = false;
                            isConnecting = false;

                            // The running flags drop before the stop call, so the next power tap
                            // starts a new connection instead of stopping one.
                            LocalVpnService.IsRunning = false;
                            isV2rayRunning = false;

                            try {
                                Utils.stopVService(getApplicationContext());
                            } catch (Exception ignored) {

                            }

                            // isConnecting is already false here, so no failure toast appears.
                            resetConnectionState();

                            isBusy = false;
                        }
                    });
                }
            }
        });
        // Each donation option passes its product id and thank-you text to donate().
        potatoChipsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            donate("donate_potato_chips", getString(R.string.ma_donate_potato));

                            isBusy = false;
                        }
                    });
                }
            }
        });
        drinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            donate("donate_drink", getString(R.string.ma_donate_drink));

                            isBusy = false;
                        }
                    });
                }
            }
        });
        foodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            donate("donate_food", getString(R.string.ma_donate_food));

                            isBusy = false;
                        }
                    });
                }
            }
        });
        lobsterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            donate("donate_lobster", getString(R.string.ma_donate_lobster));

                            isBusy = false;
                        }
                    });
                }
            }
        });
        loveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            donate("donate_love", getString(R.string.ma_donate_love));

                            isBusy = false;
                        }
                    });
                }
            }
        });

        // Opens the system share chooser with the app's store link and logs the share.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy) {
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");

                            // 添加分享内容主题
                            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ma_share_text));
                            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.ma_share_text) + "- https://play" +
                                    ".google" + ".com/store/apps/details?id=" + getPackageName());

                            // 分享的对话框标题
                            startActivity(Intent.createChooser(share, getString(R.string.ma_share_intent)));

                            try {
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                                Bundle params = new Bundle();
                                params.putString("share", "true");
                                mFirebaseAnalytics.logEvent("w_share", params);
                            } catch (Exception ignored) {

                            }

                            isBusy = false;
                        }
                    });
                }
            }
        });

        // Toggles the tunnel. With neither service marked running it starts a connection;
        // otherwise it clears both flags and stops the v2ray service. Taps are ignored while
        // another tap is animating or an attempt is already in progress.
        View.OnClickListener onStatusClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isBusy && !isConnecting) {
                    try {
                        // Each new attempt starts with the rewarded bonus not yet earned;
                        // onRewardedAdClosed reads this flag.
                        _ExtKt.getDefaultDPreference(MainActivity.this).putBoolean("IsBonus", false);
                    } catch (Exception ignored) {

                    }

                    // Arms onStatusChanged to act on the next status callback.
                    isStatusPending = true;
                    isConnecting = true;
                    isWaitingForAd = false;
                    isBusy = true;

                    ClickGuard.animateClick(view, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            if (!LocalVpnService.IsRunning && !isV2rayRunning) {
                                startConnection();
                            } else {
                                // Both flags drop before the stop call, so they read as stopped
                                // even if stopVService throws.
                                LocalVpnService.IsRunning = false;
                                isV2rayRunning = false;
                                try {
                                    Utils.stopVService(getApplicationContext());
                                } catch (Exception ignored) {

                                }
                            }

                            isBusy = false;
                        }
                    });
                }
            }
        };

        // The progress ring, the status row and the power image all trigger the same toggle.
        progressBar.setOnClickListener(onStatusClickListener);
        statusLayout.setOnClickListener(onStatusClickListener);
        powerImage.setOnClickListener(onStatusClickListener);

        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), MainActivity.this));
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Shows the announcement from the launching intent once per announcement version. The incoming
     * version is saved before the check, so with 3 stored an incoming 4 is shown and stored, a
     * second launch with 4 stays quiet, and -1 is always shown. With an image it uses a custom
     * view with a bouncing scroll button, and if building that view fails it falls back to a plain
     * message dialog.
     */
    @SuppressLint("RestrictedApi")
    private void showAnnouncement() {
        Intent intent = this.getIntent();

        if (intent != null) {
            String announce = intent.getStringExtra("announce");
            String announceTitle = intent.getStringExtra("announceTitle");
            String announceImage = intent.getStringExtra("announceImage");
            int announceVersion = intent.getIntExtra("announceVersion", -1);

            if (!TextUtils.isEmpty(announce)) {
                SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                int lastAnnounceVersion = userPreferences.getInt("announceVersion", -1);

                SharedPreferences.Editor editor = userPreferences.edit();
                editor.putInt("announceVersion", announceVersion);
                // commit() writes synchronously, so the version is stored even if the dialog code
                // below throws.
                editor.commit();

                if (announceVersion > lastAnnounceVersion || announceVersion == -1) {
                    // 顯示公告
                    try {
                        if (dialog != null) {
                            dialog.cancel();
                            dialog = null;
                        }

                        // Without an image, a plain message dialog is enough.
                        if (TextUtils.isEmpty(announceImage)) {
                            String title;
                            if (TextUtils.isEmpty(announceTitle)) {
                                title = getString(R.string.ma_announce);
                            } else {
                                title = getString(R.string.ma_announce) + " - " + announceTitle;
                            }

                            dialog = new AlertDialog.Builder(this).setTitle(title).setCancelable(true).setMessage(announce).setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create();
                        } else {
                            try {
                                LayoutInflater inflater = LayoutInflater.from(this);

                                View dialogView = inflater.inflate(R.layout.dialog_announce, null);

                                final ImageView imageView = dialogView.findViewById(R.id.imageView);

                                // The image shows the loading drawable while fetching, for an
                                // empty URI and on failure. It is cached in memory and on disk,
                                // decoded as RGB_565 and faded in over one second.
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .showImageOnLoading(R.drawable.ic_loading)
                                        .imageScaleType(ImageScaleType.EXACTLY)
                                        .showImageForEmptyUri(R.drawable.ic_loading)
                                        .showImageOnFail(R.drawable.ic_loading)
                                        .cacheInMemory(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .cacheOnDisk(true)
                                        .considerExifParams(true)
                                        .displayer(new FadeInBitmapDisplayer(1000))
                                        .build();

                                ImageLoader.getInstance().displayImage(announceImage, imageView, options);

                                final TextView textView = dialogView.findViewById(R.id.textView);
                                textView.setText(announce);

                                final NestedScrollView scrollView = dialogView.findViewById(R.id.nestedScrollView);

                                final FloatingActionButton fab = dialogView.findViewById(R.id.floatingActionButton);
                                // Moves the button through translationY 1, 30, -30, 1 once per
                                // second, repeating until the OK button cancels it.
                                final ObjectAnimator bounceAnimator = ObjectAnimator.ofFloat(fab, "translationY", 1, 30, -30, 1);

                                bounceAnimator.setDuration(1000);
                                bounceAnimator.setInterpolator(new LinearInterpolator());
                                bounceAnimator.setRepeatCount(ObjectAnimator.INFINITE);

                                if (scrollView != null && fab != null) {
                                    // The size check is posted twice, first on the text view and
                                    // then on the image view, so it runs after layout has given
                                    // both views measured heights.
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // offset is the content height (text plus image plus
                                                    // 60 dp), and movable is how much taller the scroll
                                                    // view is than that. For example, a 900 px scroll
                                                    // view with 700 px of text, a 300 px image and 157.5
                                                    // px for 60 dp at density 2.625 gives offset 1157
                                                    // and movable -257, so the button is offered.
                                                    int offset = (int) (textView.getMeasuredHeight() + imageView.getMeasuredHeight() + TypedValue.applyDimension(
                                                            TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                                                    int movable = scrollView.getMeasuredHeight() - offset;

                                                    // The content is taller than the scroll view, so offer the scroll-down button
                                                    if (movable <= 0) {
                                                        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                                            @Override
                                                            @SuppressLint("RestrictedApi")
                                                            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                                                ObjectAnimator fadeOutAnimator;
                                                                ObjectAnimator fadeInAnimator;
                                                                // scrollY + movable == 0 holds when the view is
                                                                // scrolled by exactly -movable pixels; with movable
                                                                // -257 that is scrollY 257, where the button fades
                                                                // out. Scrolling anywhere else fades it back in, but
                                                                // only after it has become fully transparent.
                                                                if (scrollY + movable == 0) {
                                                                    if (isFabAnimating) {
                                                                        return;
                                                                    }
                                                                    isFabAnimating = true;

                                                                    fadeOutAnimator = ObjectAnimator.ofFloat(fab, "alpha", 0.7f, 0.0f);
                                                                    fadeOutAnimator.setDuration(200);
                                                                    fadeOutAnimator.setInterpolator(new LinearInterpolator());
                                                                    fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                                                                        @Override
                                                                        public void onAnimationStart(final Animator animation) {
                                                                            fab.setVisibility(View.VISIBLE);
                                                                        }

                                                                        @Override
                                                                        public void onAnimationRepeat(final Animator animation) {
                                                                        }

                                                                        @Override
                                                                        public void onAnimationEnd(final Animator animation) {
                                                                            fab.setVisibility(View.INVISIBLE);

                                                                            isFabAnimating = false;
                                                                        }

                                                                        @Override
                                                                        public void onAnimationCancel(final Animator animation) {
                                                                        }
                                                                    });
                                                                    fadeOutAnimator.start();
                                                                } else {
                                                                    if (isFabAnimating) {
                                                                        return;
                                                                    }

                                                                    // Only a fully faded button is faded back in, so
                                                                    // scrolling elsewhere does not restart the
                                                                    // animation.
                                                                    if (fab.getAlpha() == 0.0f) {
                                                                        isFabAnimating = true;

                                                                        fadeInAnimator = ObjectAnimator.ofFloat(fab, "alpha", 0.0f, 0.7f);
                                                                        fadeInAnimator.setDuration(200);
                                                                        fadeInAnimator.setInterpolator(new LinearInterpolator());
                                                                        fadeInAnimator.addListener(new Animator.AnimatorListener() {
                                                                            @Override
                                                                            public void onAnimationStart(final Animator animation) {
                                                                                fab.setVisibility(View.VISIBLE);
                                                                            }

                                                                            @Override
                                                                            public void onAnimationRepeat(final Animator animation) {
                                                                            }

                                                                            @Override
                                                                            public void onAnimationEnd(final Animator animation) {
                                                                                isFabAnimating = false;
                                                                            }

                                                                            @Override
                                                                            public void onAnimationCancel(final Animator animation) {
                                                                            }
                                                                        });
                                                                        fadeInAnimator.start();
                                                                    }
                                                                }
                                                            }
                                                        });

                                                        // The button scrolls straight to offset and fades
                                                        // itself out; the isBusy guard drops taps while it
                                                        // acts.
                                                        fab.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                if (!isBusy) {
                                                                    isBusy = true;

                                                                    if (!isFabAnimating) {
                                                                        isFabAnimating = true;

                                                                        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(fab, "alpha", 0.7f, 0.0f);
                                                                        fadeOutAnimator.setDuration(200);
                                                                        fadeOutAnimator.setInterpolator(new LinearInterpolator());
                                                                        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
                                                                            @Override
                                                                            public void onAnimationStart(final Animator animation) {
                                                                                fab.setVisibility(View.VISIBLE);
                                                                            }

                                                                            @Override
                                                                            public void onAnimationRepeat(final Animator animation) {
                                                                            }

                                                                            @Override
                                                                            public void onAnimationEnd(final Animator animation) {
                                                                                fab.setVisibility(View.INVISIBLE);

                                                                                isFabAnimating = false;
                                                                            }

                                                                            @Override
                                                                            public void onAnimationCancel(final Animator animation) {
                                                                            }
                                                                        });
                                                                        fadeOutAnimator.start();
                                                                    }

                                                                    scrollView.scrollTo(0, offset);

                                                                    isBusy = false;
                                                                }
                                                            }
                                                        });

                                                        fab.setVisibility(View.VISIBLE);

                                                        bounceAnimator.start();
                                                    } else {
                                                        // The content fits, so no scroll button is shown.
                                                        fab.setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    textView.post(runnable);
                                }

                                String title;
                                if (TextUtils.isEmpty(announceTitle)) {
                                    title = getString(R.string.ma_announce);
                                } else {
                                    title = getString(R.string.ma_announce) + " - " + announceTitle;
                                }

                                dialog = new AlertDialog.Builder(this).setTitle(title).setCancelable(true).setView(dialogView).setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stops the endless bounce before the dialog goes away.
                                        if (bounceAnimator != null) {
                                            bounceAnimator.cancel();
                                        }
                                        dialog.cancel();
                                    }
                                }).create();
                            } catch (Exception e) {
                                // Any failure while building the image dialog falls back to the
                                // plain text dialog.
                                String title;
                                if (TextUtils.isEmpty(announceTitle)) {
                                    title = getString(R.string.ma_announce);
                                } else {
                                    title = getString(R.string.ma_announce) + " - " + announceTitle;
                                }

                                dialog = new AlertDialog.Builder(this).setTitle(title).setCancelable(true).setMessage(announce).setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                            }
                        }

                        // No dialog is shown while the activity is finishing.
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    /**
     * Starts an attempt. It shows the connecting overlay and applies the smart or global proxy
     * choice, then either connects at once when VPN permission is already granted or asks for
     * permission with request code 1985, which onActivityResult answers. Any failure stops the
     * services, resets the screen and shows a warning.
     */
    private void startConnection() {
        progressBar.startProgress();
        loadingLayout.setVisibility(View.VISIBLE);

        loadingText.setText(getString(R.string.ma_connecting_now));

        boolean hasError = false;

        Intent intent = null;

        try {
            // prepare returns an Intent only while VPN permission is still needed, and null once
            // it is granted.
            intent = LocalVpnService.prepare(this);

            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
            // IsPac defaults to true, which means smart mode, that is, globalMode false.
            boolean isSmartProxy = userPreferences.getBoolean("IsPac", true);

            if (isSmartProxy) {
                ProxyConfig.Instance.globalMode = false;
            } else {
                ProxyConfig.Instance.globalMode = true;
            }
        } catch (Exception ignored) {
            hasError = true;
        }

        if (!hasError) {
            if (intent == null) {
                // With selectedAreaIndex at -1, connectToArea looks up the ISP first.
                connectToArea(selectedAreaIndex);
            } else {
                try {
                    startActivityForResult(intent, 1985);
                } catch (Exception ignored) {
                    hasError = true;
                }
            }
        }

        // Failure cleanup. Both running flags drop, so the next tap starts afresh.
        if (hasError) {
            LocalVpnService.IsRunning = false;
            isV2rayRunning = false;

            try {
                Utils.stopVService(getApplicationContext());
            } catch (Exception ignored) {

            }

            resetConnectionState();

            try {
                if (dialog != null) {
                    dialog.cancel();
                    dialog = null;
                }

                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ma_warn)).setCancelable(true).setMessage(getString(R.string.ma_warn_text)).setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();

                if (!isFinishing()) {
                    // Shown only while resumed.
                    if (isResumed) {
                        dialog.show();
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Set from the isWeight intent extra. When true, every area that was kept has a weight of 0 or
     * more, and the area choice follows those weights.
     */
    private static boolean useWeightedSelection = false;

    /**
     * Picks an area index with probability weight / total in weighted mode, and uniformly
     * otherwise or when the weights sum to 0. For example, weights 2, 3 and 5 give a total of 10;
     * a draw of 4 passes the running sum 2 and stops at 5, giving index 1.
     */
    private int pickRandomAreaIndex() {
        int index = -1;

        try {
            if (useWeightedSelection) {
                int total = 0;
                for (int i = 0; i < areas.size(); i++) {
                    total += areas.get(i).weight;
                }

                if (total != 0) {
                    // (int) truncation of random() * total gives 0..total-1, and the +1 moves the
                    // draw to 1..total.
                    int itemWeight = (int) (Math.random() * total) + 1;

                    int midTotal = 0;
                    for (int i = 0; i < areas.size(); i++) {
                        midTotal += areas.get(i).weight;
                        if (midTotal >= itemWeight) {
                            index = i;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }

        if (index != -1) {
            return index;
        } else {
            return (int) (Math.random() * areas.size());
        }
    }

    /**
     * Keeps the areas whose ban patterns all miss the ISP name and picks among them the way
     * pickRandomAreaIndex does, returning the position in areas. If every area is banned, all
     * areas become candidates again.
     */
    private int pickAreaByIsp(String isp) {
        int index = -1;

        // Spaces are removed and letters lowered before matching. For example, "Example Net"
        // becomes "examplenet", which a ban pattern "net" finds.
        isp = isp.replace(" ", "").toLowerCase();

        ArrayList<VpnArea> tempAreas = new ArrayList<>();

        for (int i = 0; i < areas.size(); i++) {
            VpnArea area = areas.get(i);
            // Records each area's position, so a choice made from the filtered copy maps back to
            // areas.
            area.index = i;

            if (area.banKeywords.size() > 0) {
                boolean isOk = true;
                for (String keyword : area.banKeywords) {
                    // Each keyword is lowered and compiled as a regular expression, and find()
                    // succeeds on a match anywhere in the name.
                    Pattern pattern = Pattern.compile(keyword.toLowerCase());
                    Matcher matcher = pattern.matcher(isp);
                    if (matcher.find()) {
                        isOk = false;
                        break;
                    }
                }

                if (isOk) {
                    tempAreas.add(area);
                }
            } else {
                tempAreas.add(area);
            }
        }

        // If no area survives the filter, all areas are used again.
        if (tempAreas.size() == 0) {
            tempAreas.addAll(areas);
        }

        try {
            if (useWeightedSelection) {
                int total = 0;
                for (int i = 0; i < tempAreas.size(); i++) {
                    total += tempAreas.get(i).weight;
                }

                if (total != 0) {
                    int itemWeight = (int) (Math.random() * total) + 1;

                    int midTotal = 0;
                    for (int i = 0; i < tempAreas.size(); i++) {
                        midTotal += tempAreas.get(i).weight;
                        if (midTotal >= itemWeight) {
                            index = tempAreas.get(i).index;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }

        if (index != -1) {
            return index;
        } else {
            // The uniform fallback also returns the original index, not the position in tempAreas.
            return tempAreas.get((int) (Math.random() * tempAreas.size())).index;
        }
    }

    /**
     * Turns an area index into one address and starts the matching service. In normal mode -1
     * hands off to IpLookupTask, which calls back with a concrete index; in test mode the index is
     * ignored and the address comes from the test walker.
     */
    private void connectToArea(int areaIndex) {
        if (!IS_TEST_ALL_CONNECTION) {
            try {
                if (areaIndex == -1) {
                    if (ipLookupTask != null) {
                        ipLookupTask.cancel(true);
                        ipLookupTask = null;
                    }

                    ipLookupTask = new IpLookupTask();
                    // Returns here. IpLookupTask.onLookupFinished calls connectToArea again with
                    // the chosen index.
                    ipLookupTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);

                    return;
                }

                VpnArea area = areas.get(areaIndex);

                // Each connection takes a random address from the area's list.
                currentProxyUrl = area.addresses.get((int) (Math.random() * area.addresses.size()));

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle params = new Bundle();
                params.putString("area_name", area.nameTraditional);
                mFirebaseAnalytics.logEvent("w_select_area", params);
            } catch (Exception ignored) {

            }
        } else {
            // A non-empty marker so the empty check below passes; the walker replaces it with a
            // real address.
            currentProxyUrl = "IS_TEST_ALL_CONNECTION";
            // In test mode, area 0 supplies the traffic limits.
            areaIndex = 0;
        }

        if (areaIndex != -1) {
            // Without a usable address the attempt stops at the wrong-setting warning.
            if (TextUtils.isEmpty(currentProxyUrl)) {
                try {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                    }

                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ma_warn)).setMessage(getString(R.string.ma_wrong_setting)).setCancelable(true).setPositiveButton(getString(R.string.ma_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();

                    if (!isFinishing()) {
                        if (isResumed) {
                            dialog.show();
                        }
                    }
                } catch (Exception ignored) {

                }
            } else {
                if (IS_TEST_ALL_CONNECTION) {
                    // Random walker: one random address from the current area, then on to the next
                    // area. Test mode ends after the last area has been used once.
                    if (randomizeTestArea) {
                        VpnArea area = areas.get(testAreaIndex);

                        testAreaChildIndex = (int) (Math.random() * area.addresses.size());

                        currentProxyUrl = area.addresses.get(testAreaChildIndex);

                        Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA : " + testAreaIndex);
                        Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA_CHILD : " + testAreaChildIndex);

                        if (areas.size() > testAreaIndex + 1) {
                            testAreaIndex++;
                        } else {
                            IS_TEST_ALL_CONNECTION = false;

                            Log.d("!!!!!!!", "IS_TEST_ALL_CONNECTION END !!!!!! ");
                        }
                    } else {
                        // Sequential walker. For example, areas with 2 and 1 addresses give (0,0),
                        // (0,1) and (1,0); taking (1,0) finds no next address and no next area,
                        // and turns test mode off.
                        VpnArea area = areas.get(testAreaIndex);

                        currentProxyUrl = area.addresses.get(testAreaChildIndex);

                        Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA : " + testAreaIndex);
                        Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA_CHILD : " + testAreaChildIndex);

                        if (area.addresses.size() > testAreaChildIndex + 1) {
                            testAreaChildIndex++;
                        } else {
                            if (areas.size() > testAreaIndex + 1) {
                                testAreaChildIndex = 0;
                                testAreaIndex++;

                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA : " + testAreaIndex + " END");
                            } else {
                                IS_TEST_ALL_CONNECTION = false;

                                Log.d("!!!!!!!", "IS_TEST_ALL_CONNECTION END !!!!!! ");
                            }
                        }
                    }
                }

                try {
                    VpnArea area = areas.get(areaIndex);

                    // The area's limits overwrite LocalVpnService's globals. IsDefendBT is stored
                    // for the app filter in ProxyAppSetupTask.
                    LocalVpnService.TRAFFIC_SPEED_PER_SECOND = area.trafficSpeed;
                    LocalVpnService.TRAFFIC_SPEED_PER_SECOND_UPLOAD = area.trafficSpeedUpload;
                    LocalVpnService.VPN_USE_TRAFFIC_MAX = area.trafficMax;

                    getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("IsDefendBT", area.isDefendBT).commit();
                } catch (Exception ignored) {
                    // The fallback values are the same as the intent defaults.
                    LocalVpnService.TRAFFIC_SPEED_PER_SECOND = 1200;
                    LocalVpnService.TRAFFIC_SPEED_PER_SECOND_UPLOAD = 400;
                    LocalVpnService.VPN_USE_TRAFFIC_MAX = 6 * 1024 * 1024;

                    getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("IsDefendBT", true).commit();
                }

                try {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    Bundle params = new Bundle();
                    params.putString("connection_time", connectionTime);
                    params.putString("smart_proxy", "" + getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("IsPac", true));
                    mFirebaseAnalytics.logEvent("w_connection_statistics", params);
                } catch (Exception ignored) {

                }

                String protocol = "v2ray";

                Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                Matcher matcher = pattern.matcher(currentProxyUrl);
                boolean matchFound = matcher.find();

                if (matchFound) {
                    protocol = "ss";
                }

                if (protocol.equals("v2ray")) {
                    // If permission is granted, ProxyAppSetupTask prepares and starts v2ray;
                    // otherwise the consent screen is requested with the same code 1985.
                    Intent vpnPrepareIntent = VpnService.prepare(getApplicationContext());

                    if (vpnPrepareIntent == null) {
                        if (proxyAppSetupTask != null) {
                            proxyAppSetupTask.cancel(true);
                            proxyAppSetupTask = null;
                        }

                        proxyAppSetupTask = new ProxyAppSetupTask();
                        proxyAppSetupTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                    } else {
                        startActivityForResult(vpnPrepareIntent, 1985);
                    }
                } else {
                    // IsRunning and ProxyUrl are set and IsTempUpdate is stored in the System
                    // preferences before the service starts.
                    LocalVpnService.IsRunning = true;
                    LocalVpnService.ProxyUrl = currentProxyUrl;

                    getSharedPreferences("System", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("IsTempUpdate", LocalVpnService.IS_TEMP_UPDATE)
                            .commit();

                    Intent service = new Intent(MainActivity.this, LocalVpnService.class);
                    startService(service);
                }
            }
        }
    }

    /**
     * Shows the connected look only if one of the services is marked running, so calling it after
     * a stop does not wrongly show connected.
     */
    private void setConnectedState() {
        if (LocalVpnService.IsRunning || isV2rayRunning) {
            progressBar.setFinish(true);

            statusText.setText(getString(R.string.ma_status_on));

            updateStatusIcon(true);

            statusImage.setImageResource(R.drawable.ic_thumb_up);
        }
    }

    /**
     * Returns the screen to idle. A call while isConnecting is still true counts as a failed
     * attempt and shows the failure toast, and the method ends by clearing both attempt flags.
     */
    private void resetConnectionState() {
        progressBar.setFinish(false);
        statusText.setText(getString(R.string.ma_connect));

        updateStatusIcon(false);

        statusImage.setImageResource(R.drawable.ic_paper_plane);

        if (isConnecting) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_fail), Toast.LENGTH_SHORT);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            });
        }

        loadingLayout.setVisibility(View.INVISIBLE);
        isWaitingForAd = false;
        isConnecting = false;
    }

    /**
     * True while a connection that passed its test waits for an ad. The first ad shown, the end of
     * the timer, or both ad types running out clears it.
     */
    public static boolean isWaitingForAd = false;

    /**
     * Builds a new RewardedAd for the unit at rewardedFailCount, together with its show and load
     * callbacks; showOrLoadRewardedAd loads it right after.
     */
    private void setupRewardedAd() {
        rewardedAd = new RewardedAd(this, rewardedAdUnitIds[rewardedFailCount]);

        rewardedAdCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                Log.d("!!!!!!!", "Rewarded Opened");
            }

            @Override
            public void onRewardedAdClosed() {
                // Ad closed.
                Log.d("!!!!!!!", "Rewarded Closed");

                // The closing toast depends on IsBonus, which onUserEarnedReward sets: an earned
                // reward shows the done text, otherwise the give-up text.
                try {
                    if (_ExtKt.getDefaultDPreference(MainActivity.this).getBoolean("IsBonus", false)) {
                        toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_bonus_done), Toast.LENGTH_LONG);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast.show();
                            }
                        });
                    } else {
                        toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_bonus_give_up), Toast.LENGTH_LONG);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast.show();
                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onUserEarnedReward(@NonNull RewardItem reward) {
                // User earned reward.
                Log.d("!!!!!!!", "Rewarded reward");

                try {
                    // Marks the bonus as earned for this attempt; the next power tap clears it.
                    _ExtKt.getDefaultDPreference(MainActivity.this).putBoolean("IsBonus", true);
                } catch (Exception ignored) {

                }

                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_bonus_done), Toast.LENGTH_LONG);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                });
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                Log.d("!!!!!!!", "Rewarded errorCode");
                // Ad failed to display.
            }
        };

        rewardedAdLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.d("!!!!!!!", "onAdLoaded Rewarded");

                // A loaded rewarded ad is offered only once the interstitial is also ready, because
                // the offer dialog's negative button may fall back to it.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    showInterstitialOrReward();
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Log.d("!!!!!!!", "onAdFailedToLoad : " + errorCode);

                // Each failure moves the next load on to the next unit id. With three ids, the
                // third failure brings the count to 3, which wraps it to 0 below.
                rewardedFailCount++;

                if (isWaitingForAd && isConnecting) {
                    // After every unit has failed, the count wraps to 0. oneAdTypeExhausted is
                    // shared with the interstitial path. The first ad type to run out of units only
                    // sets it, and the second one ends the wait and reports the connection as done.
                    if (rewardedFailCount >= rewardedAdUnitIds.length) {
                        rewardedFailCount = 0;

                        if (oneAdTypeExhausted) {
                            isConnecting = false;
                            isWaitingForAd = false;

                            loadingLayout.setVisibility(View.INVISIBLE);

                            setConnectedState();

                            toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast.show();
                                }
                            });
                        } else {
                            oneAdTypeExhausted = true;
                        }
                    } else {
                        // Retries with the next unit id only while resumed.
                        if (isResumed) {
                            showOrLoadRewardedAd();
                        }
                    }
                } else {
                    // Outside an ad wait it keeps trying units while resumed and stops after the
                    // last one.
                    if (rewardedFailCount >= rewardedAdUnitIds.length) {
                        rewardedFailCount = 0;
                    } else {
                        if (isResumed) {
                            showOrLoadRewardedAd();
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the interstitial for the unit at interstitialFailCount, with its listener;
     * showOrLoadInterstitialAd loads it.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitIds[interstitialFailCount]);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdLoaded() {
                Log.d("!!!!!!!", "onAdLoaded Interstitial");

                SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
                boolean isBonusChance = userPreferences.getBoolean("IsRewardADChance", false);

                // A loaded interstitial is shown at once unless the bonus path is on (IsRewardAD
                // and IsRewardADChance both true) and the rewarded ad is not ready yet. In that
                // case the rewarded load callback shows it later.
                if (!isBonus || !isBonusChance || (rewardedAd != null && rewardedAd.isLoaded() && rewardedAdCallback != null)) {
                    showInterstitialOrReward();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("!!!!!!!", "onAdFailedToLoad : " + errorCode);

                // Each failure moves the next load on to the next unit id, wrapping to 0 after the
                // last.
                interstitialFailCount++;

                if (isWaitingForAd && isConnecting) {
                    if (interstitialFailCount >= interstitialAdUnitIds.length) {
                        interstitialFailCount = 0;

                        SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                        boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
                        boolean isBonusChance = userPreferences.getBoolean("IsRewardADChance", false);

                        // Without the bonus path, running out of interstitial units ends the wait
                        // at once. With it, the connection is finished only after the rewarded
                        // side has also run out, as tracked by oneAdTypeExhausted.
                        if (isBonus && isBonusChance) {
                            if (!oneAdTypeExhausted) {
                                oneAdTypeExhausted = true;
                            } else {
                                isConnecting = false;
                                isWaitingForAd = false;

                                loadingLayout.setVisibility(View.INVISIBLE);

                                setConnectedState();

                                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.show();
                                    }
                                });
                            }
                        } else {
                            isConnecting = false;
                            isWaitingForAd = false;

                            loadingLayout.setVisibility(View.INVISIBLE);

                            setConnectedState();

                            toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast.show();
                                }
                            });
                        }
                    } else {
                        if (isResumed) {
                            showOrLoadInterstitialAd();
                        }
                    }
                } else {
                    // Outside an ad wait it keeps trying units while resumed and stops after the
                    // last one.
                    if (interstitialFailCount >= interstitialAdUnitIds.length) {
                        interstitialFailCount = 0;
                    } else {
                        if (isResumed) {
                            showOrLoadInterstitialAd();
                        }
                    }
                }
            }

            @Override
            public void onAdOpened() {
                Log.d("!!!!!!!", "onAdOpened");

                try {
                    // While the about tab is the current page, opening the ad sets autoTest on
                    // that page's fragment.
                    if (viewPager.getCurrentItem() == 1) {
                        ((MainPagerAdapter) viewPager.getAdapter()).otherDeviceFragment.autoTest = true;
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onAdClosed() {
                Log.d("!!!!!!!", "onAdClosed");

                // Closing the interstitial reports success. The connected state was already set
                // before the ad was shown.
                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                });
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("!!!!!!!", "onAdLeftApplication");
            }
        });
    }

    /**
     * Stops the current connection, clears the area choice so the next attempt picks an area
     * again, and after 500 ms taps the power button on the UI thread. The wait runs on its own
     * thread so the UI thread is not blocked, and resetConnectionState has already cleared
     * isConnecting, so the tap passes the listener's guard. In test mode this is how the walker
     * moves on to the next address.
     */
    private void reconnect() {
        loadingLayout.setVisibility(View.INVISIBLE);

        isWaitingForAd = false;
        isConnecting = false;

        LocalVpnService.IsRunning = false;
        isV2rayRunning = false;

        try {
            Utils.stopVService(getApplicationContext());
        } catch (Exception ignored) {

        }

        resetConnectionState();

        selectedAreaIndex = -1;

        // The settings page's selection is cleared to match selectedAreaIndex -1.
        try {
            ((MainPagerAdapter) viewPager.getAdapter()).settingsFragment.resetSelection();
        } catch (Exception ignored) {

        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            powerImage.performClick();
                        }
                    });
                } catch (Exception ignored) {

                }
            }
        }).start();
    }

    /**
     * Asks for a store rating on about one resume in three, and only if the user has not agreed
     * before, VPN permission is granted and a tunnel is running. openCount goes up each time the
     * dialog is actually shown.
     */
    private void showCommentDialog() {
        SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);

        int openCount = userPreferences.getInt("openCount", 0);

        boolean isCommentMe = userPreferences.getBoolean("isCommentMe", false);
        if (!isCommentMe) {
            // Ask for a rating only on about one launch in three
            int number = (int) (Math.random() * 3);

            try {
                Intent vpnPrepareIntent = LocalVpnService.prepare(this);

                if (number == 1 && vpnPrepareIntent == null && (LocalVpnService.IsRunning || isV2rayRunning)) {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                    }

                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ma_please_comment_title)).setMessage(getString(R.string.ma_please_comment_message)).setCancelable(true).setPositiveButton(getString(R.string.ma_please_comment_help), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // isCommentMe is saved before the dialog is cancelled, so the cancel
                            // and dismiss listeners see it and skip the sad toast.
                            getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("isCommentMe", true).commit();
                            try {
                                // Tries the store app's market: link first, then the web page, and
                                // shows a toast if neither can be opened.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (Exception e1) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" + "" + ".com/store/apps/details?id=" + getPackageName())));
                                } catch (Exception e2) {
                                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_please_comment_sorry), Toast.LENGTH_SHORT);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toast.show();
                                        }
                                    });
                                }
                            }

                            dialog.cancel();
                        }
                    }).setNegativeButton(getString(R.string.ma_please_comment_reject), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_please_comment_sad), Toast.LENGTH_SHORT);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.show();
                                    }
                                });
                                dialog.cancel();
                            } catch (Exception ignored) {

                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Unless the user agreed, closing the dialog by back, outside tap or the
                        // negative button shows the sad toast.
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            try {
                                boolean isCommentMe = getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("isCommentMe", false);
                                if (!isCommentMe) {
                                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_please_comment_sad), Toast.LENGTH_SHORT);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toast.show();
                                        }
                                    });
                                }
                                dialogInterface.cancel();
                            } catch (Exception ignored) {

                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            try {
                                boolean isCommentMe = getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("isCommentMe", false);
                                if (!isCommentMe) {
                                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_please_comment_sad), Toast.LENGTH_SHORT);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toast.show();
                                        }
                                    });
                                }
                                dialogInterface.cancel();
                            } catch (Exception ignored) {

                            }
                        }
                    }).create();

                    if (!isFinishing()) {
                        if (isResumed) {
                            // Shown only when neither the support panel nor the check panel covers
                            // the screen.
                            if (supportLayout != null && supportLayout.getVisibility() != View.VISIBLE) {
                                if (checkStatusLayout != null && checkStatusLayout.getVisibility() != View.VISIBLE) {
                                    dialog.show();
                                    userPreferences.edit().putInt("openCount", openCount + 1).commit();
                                    // The button exists only after show(), so its color is set
                                    // afterwards.
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorGrayDeeper));
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Tints the power drawable green when started and gray otherwise. SRC_ATOP keeps the
     * drawable's shape and replaces its color.
     */
    private void updateStatusIcon(Boolean isStart) {
        Drawable drawable = powerImage.getDrawable();
        drawable.setColorFilter(ContextCompat.getColor(this, isStart ? R.color.colorGreen : R.color.colorGray), PorterDuff.Mode.SRC_ATOP);
        powerImage.setImageDrawable(drawable);
    }

    /**
     * Runs one in-app purchase of product with a new BillingClient. When setup reports 0 the
     * purchase flow opens, and the listener consumes each returned purchase, thanks the user with
     * message and logs the outcome together with the device model and maker.
     */
    private void donate(final String product, final String message) {
        final PurchasesUpdatedListener handler = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> list) {
                String status = "";
                // Code 0 with a purchase list counts as paid, code 1 gets the not-donated toast,
                // and any other code gets the unsupported toast.
                if (responseCode == 0 && list != null) {
                    for (Purchase purchase : list) {
                        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(int responseCode, String purchaseToken) {
                                // do nothing.
                            }
                        };

                        // Consuming lets the same product be bought again on a later tap.
                        billingClient.consumeAsync(purchase.getPurchaseToken(), consumeResponseListener);
                    }

                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });

                    status = "打賞的裝置";
                } else if (responseCode == 1) {
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_not_donate), Toast.LENGTH_LONG);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });

                    status = "取消的裝置";
                } else {
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_not_support_donate), Toast.LENGTH_LONG);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });

                    status = "無法支持的裝置";
                }

                try {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    Bundle params = new Bundle();
                    params.putString("status", status);
                    params.putString("device_model", Build.MODEL);
                    params.putString("device_manufacturer", Build.MANUFACTURER);
                    mFirebaseAnalytics.logEvent("w_donate_statistics", params);
                } catch (Exception ignored) {

                }
            }
        };

        // A new client for each tap; the listener above receives the purchase result.
        billingClient = BillingClient.newBuilder(this).setListener(handler).build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {
                    // The type "inapp" marks a one-time in-app product.
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSku(product)
                            .setType("inapp")
                            .build();

                    // Launch the billing flow
                    billingClient.launchBillingFlow(MainActivity.this, flowParams);
                } else {
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_not_support_donate), Toast.LENGTH_LONG);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost billing connection is reported as unsupported.
                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_not_support_donate), Toast.LENGTH_LONG);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                });
            }
        });
    }

    /**
     * Supplies the settings page at position 0 and the about page at position 1, with titles from
     * string resources.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm, FragmentActivity mainActivity) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.ma_setting);
                case 1:
                    return getString(R.string.ma_about);
                default:
                    return "";
            }
        }

        public OtherDeviceFragment otherDeviceFragment = null;
        public SettingFragment settingsFragment = null;

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The settings fragment is kept in a field so reconnect() can clear its
                    // selection. The about page is built fresh on each call and kept in otherDeviceFragment.
                    if (settingsFragment == null) {
                        settingsFragment = (SettingFragment) Fragment.instantiate(MainActivity.this, SettingFragment.class.getName(), null);
                    }
                    return settingsFragment;
                case 1:
                    otherDeviceFragment = (OtherDeviceFragment) Fragment.instantiate(MainActivity.this, OtherDeviceFragment.class.getName(), null);
                    return otherDeviceFragment;
                // Any other position also gets the settings fragment, although getCount limits
                // positions to 0 and 1.
                default:
                    if (settingsFragment == null) {
                        settingsFragment = (SettingFragment) Fragment.instantiate(MainActivity.this, SettingFragment.class.getName(), null);
                    }
                    return settingsFragment;
            }
        }
    }

    /**
     * Scans up to 999 running services for the given class name. onResume uses it to learn whether
     * the v2ray service kept running while the screen was away.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(999);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One selectable area: its candidate addresses, ISP ban patterns, icon, three name variants
     * with descriptions, weight and traffic limits. It is Parcelable, writing and reading its
     * fields in the same order.
     */
    public static class VpnArea implements Parcelable {
        public ArrayList<String> addresses = new ArrayList<>();
        public ArrayList<String> banKeywords = new ArrayList<>();
        public String icon = "";
        /**
         * -1 means no weight was given; initFromIntent rejects such areas in weighted mode.
         */
        public int weight = -1;

        // position in areas, set while filtering by ISP
        public int index = -1;

        public String nameTraditional = "";
        public String nameSimple = "";
        public String nameEnglish = "";
        public String nameTraditionalDescription = "";
        public String nameSimpleDescription = "";
        public String nameEnglishDescription = "";
        public boolean isDefendBT = true;
        /**
         * The same defaults as the intent fallbacks: 1200, 400 and 6291456.
         */
        public long trafficSpeed = 1200;
        public long trafficSpeedUpload = 400;
        public long trafficMax = 6 * 1024 * 1024;

        public VpnArea() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here must match VpnArea(Parcel) field by field; a new field has to go into the
         * same position in both.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeStringList(addresses);
            parcel.writeStringList(banKeywords);
            parcel.writeString(icon);
            parcel.writeInt(weight);
            parcel.writeInt(index);
            parcel.writeString(nameTraditional);
            parcel.writeString(nameSimple);
            parcel.writeString(nameEnglish);
            parcel.writeString(nameTraditionalDescription);
            parcel.writeString(nameSimpleDescription);
            parcel.writeString(nameEnglishDescription);
            // The boolean travels as int 1 or 0, and the reader treats only 1 as true.
            parcel.writeInt(isDefendBT ? 1 : 0);
            parcel.writeLong(trafficSpeed);
            parcel.writeLong(trafficSpeedUpload);
            parcel.writeLong(trafficMax);
        }

        protected VpnArea(Parcel parcel) {
            addresses = parcel.createStringArrayList();
            banKeywords = parcel.createStringArrayList();
            icon = parcel.readString();
            weight = parcel.readInt();
            index = parcel.readInt();
            nameTraditional = parcel.readString();
            nameSimple = parcel.readString();
            nameEnglish = parcel.readString();
            nameTraditionalDescription = parcel.readString();
            nameSimpleDescription = parcel.readString();
            nameEnglishDescription = parcel.readString();
            isDefendBT = parcel.readInt() == 1;
            trafficSpeed = parcel.readLong();
            trafficSpeedUpload = parcel.readLong();
            trafficMax = parcel.readLong();
        }

        /**
         * Lets Parcel rebuild VpnArea objects and arrays of them.
         */
        public static final Parcelable.Creator<VpnArea> CREATOR = new Parcelable.Creator() {
            @Override
            public VpnArea createFromParcel(Parcel parcel) {
                return new VpnArea(parcel);
            }

            @Override
            public VpnArea[] newArray(int size) {
                return new VpnArea[size];
            }
        };
    }

    /**
     * Prepares the v2ray settings off the UI thread (per-app proxy set, routing lists, routing
     * mode and limits), then starts the v2ray service from onSetupFinished. isV2rayRunning is set
     * before the work and cleared on cancel, so onPause and the power button treat the attempt as
     * live.
     */
    private class ProxyAppSetupTask extends AsyncTask {
        private boolean isRunning = true;

        @Override
        protected Object doInBackground(Object[] params) {
            return setupProxyApps((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSetupFinished((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Marked running before the work, so onPause treats the attempt as live and stops it.
            isV2rayRunning = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Keeps onSetupFinished from starting the service after a cancel.
            isRunning = false;

            isV2rayRunning = false;
        }

        /**
         * In normal mode, builds and stores the set of proxied packages and the v2ray preferences;
         * test mode skips all of it. The return value is always null.
         */
        protected String setupProxyApps(String... params) {
            if (!IS_TEST_ALL_CONNECTION) {
                try {
                    // Loads the installed apps before they are read below.
                    if (AppProxyManager.isLollipopOrAbove) {
                        new AppProxyManager(MainActivity.this);
                        AppManagerActivity.loadInstalledApps(MainActivity.this);
                    }
                } catch (Exception ignored) {

                }

                Set<String> proxyApps = new HashSet<>();
                try {
                    if (AppProxyManager.isLollipopOrAbove) {
                        // When the user has chosen apps, only the apps that isAppProxy accepts are
                        // proxied.
                        if (AppProxyManager.Instance != null && AppProxyManager.Instance.proxyAppInfo != null && AppProxyManager.Instance.proxyAppInfo.size() != 0) {
                            int count = 0;
                            for (AppInfo appInfo : AppProxyManager.Instance.mlistAppInfo) {
                                try {
                                    if (AppProxyManager.Instance.isAppProxy(appInfo.getPkgName(), appInfo.getAppLabel())) {
                                        try {
                                            proxyApps.add(appInfo.getPkgName());
                                            count++;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                            // Whenever at least one app is proxied, this app's own package joins
                            // the set.
                            if (count > 0) {
                                proxyApps.add(getPackageName());
                            }
                        } else {
                            // With no user choice, and unless IsNoCheckDevice is set or the area
                            // turned IsDefendBT off, every app is proxied except those caught by
                            // the keyword filter below.
                            boolean isNoCheckDevice = getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("IsNoCheckDevice", false);
                            boolean isDefendBT = getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("IsDefendBT", true);

                            if (!isNoCheckDevice && isDefendBT) {
                                int count = 0;
                                for (AppInfo appInfo : AppProxyManager.Instance.mlistAppInfo) {
                                    try {
                                        // An app starts as included. A package or label match
                                        // against the downloader keywords excludes it, and a label
                                        // match against allowedAppKeywords or a package match
                                        // against excludedAppKeywords includes it again. For
                                        // example, a package matching a downloader keyword whose
                                        // label matches an allowed keyword is still proxied.
                                        boolean result = true;
                                        String pkg = appInfo.getPkgName().toLowerCase();

                                        for (String keyword : AppManagerActivity.downloaderPackageKeywords) {
                                            Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                            Matcher matcher = pattern.matcher(pkg);
                                            if (matcher.find()) {
                                                result = false;
                                            }
                                        }

                                        if (result) {
                                            if (appInfo != null) {
                                                String appLabel = appInfo.getAppLabel().toLowerCase();
                                                if (!TextUtils.isEmpty(appLabel)) {
                                                    for (String keyword : AppManagerActivity.downloaderLabelKeywords) {
                                                        Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                                        Matcher matcher = pattern.matcher(appLabel);
                                                        if (matcher.find()) {
                                                            result = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (!result) {
                                            if (appInfo != null) {
                                                String appLabel = appInfo.getAppLabel().toLowerCase();
                                                for (String keyword : AppManagerActivity.allowedAppKeywords) {
                                                    Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                                    Matcher matcher = pattern.matcher(appLabel);
                                                    if (matcher.find()) {
                                                        result = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (!result) {
                                            for (String keyword : AppManagerActivity.excludedAppKeywords) {
                                                Pattern pattern = Pattern.compile(keyword.toLowerCase());
                                                Matcher matcher = pattern.matcher(pkg);
                                                if (matcher.find()) {
                                                    result = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (result) {
                                            try {
                                                proxyApps.add(appInfo.getPkgName());
                                                count++;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                                if (count > 0) {
                                    proxyApps.add(getPackageName());
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {

                }

                try {
                    // The set is stored even when it is empty.
                    _ExtKt.getDefaultDPreference(MainActivity.this).putStringSet("pref_per_app_proxy_set", proxyApps);
                } catch (Exception ignored) {

                }

                // Two fixed domain lists, stored under the agent and the direct routing keys of
                // the v2ray preferences.
                try {
                    ((MyApplication) MainActivity.this.getApplication()).getDefaultPreference().putString("pref_v2ray_routing_agent", "translate" +
                            ".google" + ".cn,services.googleapis.cn,googleapis" + ".cn,google" + ".cn");
                    ((MyApplication) MainActivity.this.getApplication()).getDefaultPreference().putString("pref_v2ray_routing_direct", "ip.sb," +
                            "skk.moe,whoer.net,whatismyipaddress.com,ez2o.com" + ",whatismyip" +
                            ".com,geoipview.com,ifreesite.com,nkuht.edu,myip" + ".com,j4" +
                            ".com,ip-api.com,ipapi.co,ipstack.com,iplocation" + ".net,expressvpn" +
                            ".com,kinsta.com,nordvpn.com,whatismybrowser" + ".com,ip2location" +
                            ".com,whatsmyip.org,ipip" + ".net,ip" + ".cn,chinaz.com,ip138.com,baidu" +
                            ".com,bdstatic.com,bcebos.com");
                } catch (Exception ignored) {

                }

                try {
                    // Smart mode stores routing mode "3", global mode stores "0".
                    boolean isSmartProxy = getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("IsPac", true);
                    ((MyApplication) MainActivity.this.getApplication()).getDefaultPreference().putString("pref_routing_mode", isSmartProxy ? "3" : "0");
                } catch (Exception ignored) {

                }

                try {
                    SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                    // Copies the user's battery mode and the service limits into the preferences
                    // that the v2ray side reads.
                    _ExtKt.getDefaultDPreference(MainActivity.this).putInt("BatteryMode", userPreferences.getInt("BatteryMode", 0));
                } catch (Exception ignored) {

                }

                try {
                    _ExtKt.getDefaultDPreference(MainActivity.this).putLong("UseTimeMax", LocalVpnService.VPN_USE_TIME_MAX);
                } catch (Exception ignored) {

                }

                try {
                    _ExtKt.getDefaultDPreference(MainActivity.this).putLong("UseTrafficMax", LocalVpnService.VPN_USE_TRAFFIC_MAX);
                } catch (Exception ignored) {

                }

                try {
                    _ExtKt.getDefaultDPreference(MainActivity.this).putBoolean("IsShowTrafficMax", LocalVpnService.IS_SHOW_TRAFFIC_MAX);
                } catch (Exception ignored) {

                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after setup. It starts the v2ray service with currentProxyUrl if
         * the task was not cancelled and isV2rayRunning still holds; a cancel, a cleared flag or a
         * failed start stops the service and resets the screen.
         */
        protected void onSetupFinished(String result) {
            super.onPostExecute(result);

            if (isRunning) {
                if (isV2rayRunning) {
                    try {
                        _ExtKt.getDefaultDPreference(MainActivity.this).putBoolean("IsTempUpdate", LocalVpnService.IS_TEMP_UPDATE);
                    } catch (Exception ignored) {

                    }

                    try {
                        String connectAreaDesc;
                        // The ConnectArea text is the quick-pick label for -1, otherwise the
                        // area's name in the variant that matches R.string.check.
                        if (selectedAreaIndex == -1) {
                            connectAreaDesc = getString(R.string.ma_super_fast);
                        } else {
                            String checkText = getString(R.string.check);

                            if (checkText.equals("检查")) {
                                connectAreaDesc = areas.get(selectedAreaIndex).nameSimple;
                            } else if (checkText.equals("檢查")) {
                                connectAreaDesc = areas.get(selectedAreaIndex).nameTraditional;
                            } else {
                                connectAreaDesc = areas.get(selectedAreaIndex).nameEnglish;
                            }
                        }

                        _ExtKt.getDefaultDPreference(MainActivity.this).putString("ConnectArea", connectAreaDesc);
                    } catch (Exception ignored) {

                    }

                    try {
                        // On success, isV2rayRunning stays true; the connection test starts later,
                        // when the service reports back through a broadcast.
                        if (Utils.startVServiceByWang(MainActivity.this, currentProxyUrl)) {
                            isV2rayRunning = true;
                        } else {
                            isV2rayRunning = false;

                            try {
                                Utils.stopVService(getApplicationContext());
                            } catch (Exception ignored) {

                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetConnectionState();
                                }
                            });
                        }
                    } catch (Exception e) {
                        isV2rayRunning = false;

                        try {
                            Utils.stopVService(getApplicationContext());
                        } catch (Exception ignored) {

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetConnectionState();
                            }
                        });
                    }
                } else {
                    isV2rayRunning = false;

                    try {
                        Utils.stopVService(getApplicationContext());
                    } catch (Exception ignored) {

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetConnectionState();
                        }
                    });
                }
            } else {
                isV2rayRunning = false;

                try {
                    Utils.stopVService(getApplicationContext());
                } catch (Exception ignored) {

                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetConnectionState();
                    }
                });
            }
        }
    }

    /**
     * Looks up the device's ISP and maps it to an area when the user chose none. If no lookup is
     * needed, or it fails, a weighted or random area is used instead.
     */
    private class IpLookupTask extends AsyncTask {
        private boolean isRunning = true;

        private String response = "";
        private int areaIndex = -1;

        @Override
        protected Object doInBackground(Object[] params) {
            return lookupAreaIndex((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLookupFinished((String) result);
        }

        @Override
        protected void onPreExecute() {
            isRunning = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            isRunning = false;
        }

        protected String lookupAreaIndex(String... params) {
            try {
                // banCount only has to be above 0, so the loop stops at the first area that has
                // any ban pattern.
                int banCount = 0;
                for (VpnArea area : areas) {
                    banCount += area.banKeywords.size();
                    if (banCount > 0) {
                        break;
                    }
                }

                // Without ban patterns the ISP cannot change the choice, so no request is made.
                if (banCount > 0) {
                    if (webFetcher != null) {
                        webFetcher.close();
                        webFetcher = null;
                    }

                    webFetcher = new WebFetcher(MainActivity.this, "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0.3729.131 Safari/537.36");

                    // ip-api.com answers with JSON, and only its isp field is read. The fetch
                    // waits at most 3000 ms.
                    response = webFetcher.fetchWithTimeout("http://ip-api.com/json/?lang=zh-CN", 3000);

                    if (!TextUtils.isEmpty(response)) {
                        JSONObject result = new JSONObject(response);
                        String isp = WebFetcher.optString(result, "isp");
                        if (!TextUtils.isEmpty(isp)) {
                            areaIndex = pickAreaByIsp(isp);
                        }
                    }
                }
            } catch (Exception ignored) {

            }

            return null;
        }

        /**
         * areaIndex stays -1 when the ISP picked nothing, and pickRandomAreaIndex takes over. A
         * cancelled task does not connect.
         */
        protected void onLookupFinished(String result) {
            super.onPostExecute(result);

            if (isRunning) {
                int index = areaIndex;
                if (areaIndex == -1) {
                    index = MainActivity.this.pickRandomAreaIndex();
                }

                MainActivity.this.connectToArea(index);
            }
        }
    }

    /**
     * Checks that traffic gets through the new tunnel. From the result it finishes the attempt,
     * opens the check-status panel, or in test mode records the result and moves on.
     */
    private class ConnectionTestTask extends AsyncTask {
        private boolean isRunning = true;

        private String testResult = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return testConnections((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTestFinished((String) result);
        }

        @Override
        protected void onPreExecute() {
            isRunning = true;

            // Shows the check text over the same loading overlay.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingText.setText(getString(R.string.ma_check_connection));
        }

        /**
         * A cancel ends the attempt without a toast: the flags are cleared and the overlay hidden.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            isConnecting = false;
            isWaitingForAd = false;

            isRunning = false;

            loadingLayout.setVisibility(View.INVISIBLE);
        }

        protected String testConnections(String... params) {
            try {
                long startTime = System.currentTimeMillis();
                long testTime = 30000;

                // Normal mode polls once per second for up to 30 seconds, until a test returns
                // something or the task is cancelled. For example, a first success on the fourth
                // poll ends the loop after about 4 seconds plus the test's own time.
                while (!IS_TEST_ALL_CONNECTION && isRunning && TextUtils.isEmpty(testResult) && System.currentTimeMillis() - startTime <= testTime) {
                    Thread.sleep(1000);

                    try {
                        Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                        Matcher matcher = pattern.matcher(currentProxyUrl);
                        boolean matchFound = matcher.find();

                        // Plain ss: addresses run through LocalVpnService, so a direct page fetch
                        // is the test. v2ray addresses are tested through the service's local
                        // SOCKS port with a 10-second timeout.
                        if (matchFound) {
                            if (!isRunning) {
                                continue;
                            }

                            if (webFetcher != null) {
                                webFetcher.close();
                                webFetcher = null;
                            }

                            webFetcher = new WebFetcher(MainActivity.this);

                            testResult = webFetcher.fetch("https://www.google.com/");
                        } else if (currentProxyUrl.startsWith("vmess")) {
                            testResult = Utils.testConnection(MainActivity.this, V2RayVpnService.SOCKS_PORT, 10000);
                        } else if (currentProxyUrl.startsWith("ss")) {
                            testResult = Utils.testConnection(MainActivity.this, V2RayVpnService.SOCKS_PORT, 10000);
                        }
                    } catch (Exception ignored) {

                    }
                }

                // Test mode skips the loop. It makes one attempt, with a 5-second SOCKS timeout or
                // up to 10 seconds of repeated fetches for plain ss:, then up to two retries.
                if (IS_TEST_ALL_CONNECTION) {
                    Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                    Matcher matcher = pattern.matcher(currentProxyUrl);

                    if (matcher.find()) {
                        if (isRunning) {
                            long testTime2 = 10000;
                            long startTime2 = System.currentTimeMillis();

                            while (isRunning && TextUtils.isEmpty(testResult) && System.currentTimeMillis() - startTime2 <= testTime2) {
                                if (webFetcher != null) {
                                    webFetcher.close();
                                    webFetcher = null;
                                }

                                webFetcher = new WebFetcher(MainActivity.this);

                                testResult = webFetcher.fetch("https://www.google.com/");
                            }
                        }
                    } else if (currentProxyUrl.startsWith("vmess")) {
                        testResult = Utils.testConnection(MainActivity.this, V2RayVpnService.SOCKS_PORT, 5000);
                    } else if (currentProxyUrl.startsWith("ss")) {
                        testResult = Utils.testConnection(MainActivity.this, V2RayVpnService.SOCKS_PORT, 5000);
                    }

                    for (int i = 0; i < 2; i++) {
                        if (TextUtils.isEmpty(testResult)) {
                            if (matcher.find()) {
                                if (!isRunning) {
                                    continue;
                                }

                                if (webFetcher != null) {
                                    webFetcher.close();
                                    webFetcher = null;
                                }

                                webFetcher = new WebFetcher(MainActivity.this);

                                testResult = webFetcher.fetch("https://www.google.com/");
                            } else if (currentProxyUrl.startsWith("vmess")) {
                                testResult = Utils.testConnection(MainActivity.this, V2RayVpnService.SOCKS_PORT, 5000);
                            } else if (currentProxyUrl.startsWith("ss")) {
                                testResult = Utils.testConnection(MainActivity.this, V2RayVpnService.SOCKS_PORT, 5000);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            }

            // The result travels in testResult, not in the return value.
            return null;
        }

        /**
         * While the task runs, an empty result shows the check-status panel in normal mode (or,
         * with the screen paused, marks the connection done) and records a failure in test mode.
         * A non-empty result starts the ad wait in normal mode and records a success in test mode.
         * Test mode always ends with reconnect(), which moves the walker on to the next address.
         */
        protected void onTestFinished(String result) {
            super.onPostExecute(result);

            try {
                // Every finished test reloads the banner starting from the first unit id.
                bannerAdUnitIndex = 0;
                loadBannerAd();
            } catch (Exception ignored) {

            }

            if (isRunning) {
                if (TextUtils.isEmpty(testResult)) {
                    try {
                        if (isResumed) {
                            if (!IS_TEST_ALL_CONNECTION) {
                                playSoundEffect();

                                checkStatusLayout.setVisibility(View.VISIBLE);

                                ClickGuard.animateClick(checkStatusLayout, new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        // do nothing
                                    }
                                });
                            } else {
                                try {
                                    if (IS_TEST_ALL_CONNECTION) {
                                        Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                                        Matcher matcher = pattern.matcher(currentProxyUrl);
                                        boolean matchFound = matcher.find();

                                        if (matchFound) {
                                            pattern = Pattern.compile("@([^:^]+)");
                                            matcher = pattern.matcher(currentProxyUrl);
                                            matchFound = matcher.find();

                                            if (matchFound) {
                                                String ip = matcher.group(1);
                                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA: " + testAreaIndex + " ----------- " +
                                                        " Error Status ~ IP: " + ip + " ----------");

                                                if (showTestStats) {
                                                    // badCount and totalCount rise together. For
                                                    // example, 3 good out of 4 gives 300 / 4 = 75%, and
                                                    // the integer division turns 2 out of 3 into 66.
                                                    badCount++;
                                                    totalCount++;

                                                    successPercent = Math.round(goodCount * 100 / totalCount);
                                                    testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                                }
                                            }
                                        } else if (currentProxyUrl.startsWith("vmess")) {
                                            Pattern vmessPattern = Pattern.compile("vmess://(.+)");
                                            Matcher vmessMatcher = vmessPattern.matcher(currentProxyUrl);
                                            matchFound = vmessMatcher.find();

                                            if (matchFound) {
                                                String encoded = vmessMatcher.group(1);
                                                JSONObject jsonObject = new JSONObject(new String(Base64.decode(encoded.getBytes(),
                                                        Base64.DEFAULT)));
                                                String ip = jsonObject.getString("add");
                                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA: " + testAreaIndex + " " + "----------- " +
                                                        " Error Status ~ IP: " + ip + " ----------");

                                                if (showTestStats) {
                                                    badCount++;
                                                    totalCount++;

                                                    successPercent = Math.round(goodCount * 100 / totalCount);
                                                    testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                                }
                                            }
                                        } else if (currentProxyUrl.startsWith("ss")) {
                                            String encoded = currentProxyUrl.replaceAll("ss://", "");
                                            int index = encoded.indexOf("#");
                                            if (index > 0) {
                                                encoded = encoded.substring(0, index);
                                            }

                                            String decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));

                                            Pattern hostPattern = Pattern.compile("@([^:^]+)");
                                            Matcher hostMatcher = hostPattern.matcher(decoded);
                                            matchFound = hostMatcher.find();

                                            if (matchFound) {
                                                String ip = hostMatcher.group(1);
                                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA: " + testAreaIndex + " -----------" +
                                                        "  Error Status ~ IP: " + ip + " ----------");

                                                if (showTestStats) {
                                                    badCount++;
                                                    totalCount++;

                                                    successPercent = Math.round(goodCount * 100 / totalCount);
                                                    testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }

                                MainActivity.this.reconnect();
                            }
                        } else {
                            // With the screen paused, an empty result in normal mode still ends
                            // the attempt as connected.
                            if (!IS_TEST_ALL_CONNECTION) {
                                playSoundEffect();

                                isConnecting = false;
                                isWaitingForAd = false;
                                isRunning = false;

                                loadingLayout.setVisibility(View.INVISIBLE);

                                setConnectedState();

                                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success),
                                        Toast.LENGTH_SHORT);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.show();
                                    }
                                });
                            } else {
                                // Paused in test mode: the address is counted as bad and the
                                // walker moves on.
                                try {
                                    if (IS_TEST_ALL_CONNECTION) {
                                        Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                                        Matcher matcher = pattern.matcher(currentProxyUrl);
                                        boolean matchFound = matcher.find();

                                        if (matchFound) {
                                            pattern = Pattern.compile("@([^:^]+)");
                                            matcher = pattern.matcher(currentProxyUrl);
                                            matchFound = matcher.find();

                                            if (matchFound) {
                                                String ip = matcher.group(1);
                                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA: " + testAreaIndex + " ----------- " +
                                                        " Error Status ~ IP: " + ip + " ----------");

                                                if (showTestStats) {
                                                    badCount++;
                                                    totalCount++;

                                                    successPercent = Math.round(goodCount * 100 / totalCount);
                                                    testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                                }
                                            }
                                        } else if (currentProxyUrl.startsWith("vmess")) {
                                            Pattern vmessPattern = Pattern.compile("vmess://(.+)");
                                            Matcher vmessMatcher = vmessPattern.matcher(currentProxyUrl);
                                            matchFound = vmessMatcher.find();

                                            if (matchFound) {
                                                String encoded = vmessMatcher.group(1);
                                                JSONObject jsonObject = new JSONObject(new String(Base64.decode(encoded.getBytes(),
                                                        Base64.DEFAULT)));
                                                String ip = jsonObject.getString("add");
                                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA: " + testAreaIndex + " " + "----------- " +
                                                        " Error Status ~ IP: " + ip + " ----------");

                                                if (showTestStats) {
                                                    badCount++;
                                                    totalCount++;

                                                    successPercent = Math.round(goodCount * 100 / totalCount);
                                                    testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                                }
                                            }
                                        } else if (currentProxyUrl.startsWith("ss")) {
                                            String encoded = currentProxyUrl.replaceAll("ss://", "");
                                            int index = encoded.indexOf("#");
                                            if (index > 0) {
                                                encoded = encoded.substring(0, index);
                                            }

                                            String decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));

                                            Pattern hostPattern = Pattern.compile("@([^:^]+)");
                                            Matcher hostMatcher = hostPattern.matcher(decoded);
                                            matchFound = hostMatcher.find();

                                            if (matchFound) {
                                                String ip = hostMatcher.group(1);
                                                Log.d("!!!!!!!", "TEST_ALL_CONNECTION_AREA: " + testAreaIndex + " -----------" +
                                                        "  Error Status ~ IP: " + ip + " ----------");

                                                if (showTestStats) {
                                                    badCount++;
                                                    totalCount++;

                                                    successPercent = Math.round(goodCount * 100 / totalCount);
                                                    testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }

                                MainActivity.this.reconnect();
                            }
                        }
                    } catch (Exception e) {
                        // An exception while handling an empty result is treated like the paused
                        // case: normal mode reports connected, test mode counts a failure and
                        // reconnects.
                        if (!IS_TEST_ALL_CONNECTION) {
                            playSoundEffect();

                            isConnecting = false;
                            isWaitingForAd = false;
                            isRunning = false;

                            loadingLayout.setVisibility(View.INVISIBLE);

                            setConnectedState();

                            toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success),
                                    Toast.LENGTH_SHORT);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toast.show();
                                }
                            });
                        } else {
                            try {
                                if (IS_TEST_ALL_CONNECTION) {
                                    Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                                    Matcher matcher = pattern.matcher(currentProxyUrl);
                                    boolean matchFound = matcher.find();

                                    if (matchFound) {
                                        pattern = Pattern.compile("@([^:^]+)");
                                        matcher = pattern.matcher(currentProxyUrl);
                                        matchFound = matcher.find();

                                        if (matchFound) {
                                            String ip = matcher.group(1);
                                            Log.d("!!!!!!!", "-----------  Error Status ~ IP: " + ip + " ----------");

                                            if (showTestStats) {
                                                badCount++;
                                                totalCount++;

                                                successPercent = Math.round(goodCount * 100 / totalCount);
                                                testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                            }
                                        }
                                    } else if (currentProxyUrl.startsWith("vmess")) {
                                        Pattern vmessPattern = Pattern.compile("vmess://(.+)");
                                        Matcher vmessMatcher = vmessPattern.matcher(currentProxyUrl);
                                        matchFound = vmessMatcher.find();

                                        if (matchFound) {
                                            String encoded = vmessMatcher.group(1);
                                            JSONObject jsonObject = new JSONObject(new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT)));
                                            String ip = jsonObject.getString("add");
                                            Log.d("!!!!!!!", "-----------  Error Status ~ IP: " + ip + " ----------");

                                            if (showTestStats) {
                                                badCount++;
                                                totalCount++;

                                                successPercent = Math.round(goodCount * 100 / totalCount);
                                                testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                            }
                                        }
                                    } else if (currentProxyUrl.startsWith("ss")) {
                                        String encoded = currentProxyUrl.replaceAll("ss://", "");
                                        int index = encoded.indexOf("#");
                                        if (index > 0) {
                                            encoded = encoded.substring(0, index);
                                        }

                                        String decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));

                                        Pattern hostPattern = Pattern.compile("@([^:^]+)");
                                        Matcher hostMatcher = hostPattern.matcher(decoded);
                                        matchFound = hostMatcher.find();

                                        if (matchFound) {
                                            String ip = hostMatcher.group(1);
                                            Log.d("!!!!!!!", "-----------  Error Status ~ IP: " + ip + " ----------");

                                            if (showTestStats) {
                                                badCount++;
                                                totalCount++;

                                                successPercent = Math.round(goodCount * 100 / totalCount);
                                                testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e2) {

                            }

                            MainActivity.this.reconnect();
                        }
                    }
                } else {
                    // A working tunnel starts the ad wait. The connection is reported only when an
                    // ad shows, both ad types run out, or the timer ends.
                    if (!IS_TEST_ALL_CONNECTION) {
                        playSoundEffect();

                        loadingText.setText(getString(R.string.ma_enhance_connection));
                        isWaitingForAd = true;
                        oneAdTypeExhausted = false;
                        isConnecting = true;

                        // The timer goes first because it stores this wait's bonus chance, which
                        // the ad callbacks read.
                        startAdTimer();
                        loadAds();
                    } else {
                        Log.d("!!!!!!!", "-----------  Error Status 4  ----------");

                        try {
                            if (showTestStats) {
                                // A passing test counts as good, and the walker moves on through
                                // reconnect().
                                goodCount++;
                                totalCount++;

                                successPercent = Math.round(goodCount * 100 / totalCount);
                                testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                            }
                        } catch (Exception ignored) {

                        }

                        MainActivity.this.reconnect();
                    }
                }
            } else {
                // With isRunning false, normal mode reports the connection as done and test mode
                // counts it as good.
                if (!IS_TEST_ALL_CONNECTION) {
                    playSoundEffect();

                    isConnecting = false;
                    isWaitingForAd = false;
                    isRunning = false;

                    loadingLayout.setVisibility(View.INVISIBLE);

                    setConnectedState();

                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success),
                            Toast.LENGTH_SHORT);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });
                } else {
                    Log.d("!!!!!!!", "-----------  Error Status 5  ----------");

                    try {
                        if (showTestStats) {
                            goodCount++;
                            totalCount++;

                            successPercent = Math.round(goodCount * 100 / totalCount);
                            testResultText.setText("All: " + totalCount + ", Good: " + goodCount + ", Bad: " + badCount + ", " + successPercent + "%");
                        }
                    } catch (Exception ignored) {

                    }

                    MainActivity.this.reconnect();
                }
            }
        }
    }

    /**
     * Starts an interstitial load from the first unit id, plus a rewarded load when IsRewardAD is
     * set. If an ad is already loaded, it can be shown at once through showInterstitialOrReward.
     * onResume also calls this to preload ads outside any wait.
     */
    public void loadAds() {
        try {
            interstitialFailCount = 0;
            showOrLoadInterstitialAd();
        } catch (Exception ignored) {

        }

        SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
        boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
        if (isBonus) {
            try {
                rewardedFailCount = 0;
                showOrLoadRewardedAd();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * A one-stream SoundPool for the next sound. The one before it is released first, and the last
     * one in onDestroy, so pools do not pile up.
     */
    private SoundPool newSoundPool() {
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        return soundPool;
    }

    /**
     * Plays the sound chosen under SoundEffect, horse or elephant. Any other non-empty value plays
     * nothing but is still logged.
     */
    public void playSoundEffect() {
        try {
            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
            String effect = userPreferences.getString("SoundEffect", "");

            if (!TextUtils.isEmpty(effect)) {
                if (effect.equals("horse")) {
                    SoundPool mSoundPool = newSoundPool();
                    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundPool.play(sampleId, 1, 1, 1, 0, 1);
                        }
                    });
                    mSoundPool.load(MainActivity.this, R.raw.horse, 1);
                } else if (effect.equals("elephant")) {
                    SoundPool mSoundPool = newSoundPool();
                    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundPool.play(sampleId, 1, 1, 1, 0, 1);
                        }
                    });
                    mSoundPool.load(MainActivity.this, R.raw.elephant, 1);
                }

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Bundle params = new Bundle();
                params.putString("choose", effect);
                mFirebaseAnalytics.logEvent("w_sound_effect", params);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The only place that shows an ad during a wait. It acts only while connecting, waiting and
     * resumed, and clears isWaitingForAd first so later load callbacks do not show a second ad.
     */
    public void showInterstitialOrReward() {
        if (isConnecting && isWaitingForAd) {
            if (!isResumed) {
                return;
            }

            isWaitingForAd = false;

            boolean isRewarded = rewardedAd != null && rewardedAd.isLoaded() && rewardedAdCallback != null;
            boolean isInterstitialLoaded = interstitialAd != null && interstitialAd.isLoaded();

            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
            boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
            boolean isBonusChance = userPreferences.getBoolean("IsRewardADChance", false);

            // With the bonus path on and a rewarded ad ready, the user is offered the rewarded ad.
            // The negative button falls back to the interstitial if that was loaded when the offer
            // was made.
            if (isRewarded && isBonus && isBonusChance) {
                if (dialog != null) {
                    dialog.cancel();
                    dialog = null;
                }
                // Captured now, so the negative button decides from the state at the time of the
                // offer.
                final boolean canFallback = isInterstitialLoaded;
                dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ma_bonus_title)).setMessage(getString(R.string.ma_bonus_message)).setCancelable(false).setPositiveButton(getString(R.string.ma_bonus_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The connection is shown as done before the ad, so its state does not
                        // depend on how the ad ends.
                        isWaitingForAd = false;
                        isConnecting = false;
                        loadingLayout.setVisibility(View.INVISIBLE);
                        setConnectedState();

                        rewardedAd.show(MainActivity.this, rewardedAdCallback);

                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.ma_bonus_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isWaitingForAd = false;
                        isConnecting = false;
                        loadingLayout.setVisibility(View.INVISIBLE);
                        setConnectedState();

                        if (canFallback) {
                            interstitialAd.show();
                        } else {
                            try {
                                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_bonus_try_next_time), Toast.LENGTH_SHORT);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.show();
                                    }
                                });
                            } catch (Exception ignored) {

                            }
                        }

                        dialog.cancel();
                    }
                }).create();

                if (!isFinishing()) {
                    if (isResumed) {
                        if (supportLayout != null && supportLayout.getVisibility() != View.VISIBLE) {
                            if (checkStatusLayout != null && checkStatusLayout.getVisibility() != View.VISIBLE) {
                                dialog.show();
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorGrayDeeper));
                                return;
                            }
                        }
                    }
                }

                // If the offer cannot be shown (paused, finishing, or a panel covers the screen),
                // the connection is finished here. The code then falls through to show the
                // interstitial when it was loaded, or else shows a success toast and returns.
                isWaitingForAd = false;
                isConnecting = false;
                loadingLayout.setVisibility(View.INVISIBLE);
                setConnectedState();
                if (!canFallback) {
                    toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast.show();
                        }
                    });
                    return;
                }
            } else {
                // Without the bonus offer, only a loaded interstitial ends the wait.
                if (isInterstitialLoaded) {
                    isWaitingForAd = false;
                    isConnecting = false;
                    loadingLayout.setVisibility(View.INVISIBLE);
                    setConnectedState();
                } else {
                    return;
                }
            }

            interstitialAd.show();
        }
    }

    /**
     * A ready rewarded ad is shown only when the interstitial is also ready. Otherwise a new
     * rewarded ad is built for the current unit id and loaded, and its load callback continues
     * from there.
     */
    public void showOrLoadRewardedAd() {
        if (rewardedAd != null && rewardedAd.isLoaded() && rewardedAdCallback != null) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                showInterstitialOrReward();
            }
        } else {
            setupRewardedAd();

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Load the rewarded ad.
            rewardedAd.loadAd(adRequest, rewardedAdLoadCallback);
        }
    }

    /**
     * A loaded interstitial goes to showInterstitialOrReward unless the bonus path is on and the
     * rewarded ad is not ready. Otherwise a new interstitial is built for the current unit id and
     * loaded, and its listener continues.
     */
    public void showOrLoadInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
            boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
            boolean isBonusChance = userPreferences.getBoolean("IsRewardADChance", false);

            if (!isBonus || !isBonusChance) {
                showInterstitialOrReward();
            } else if (rewardedAd != null && rewardedAd.isLoaded() && rewardedAdCallback != null) {
                showInterstitialOrReward();
            }
        } else {
            setupInterstitialAd();

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Load the interstitial ad.
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Draws whether this wait offers the rewarded bonus and starts the 15-second countdown that
     * ends the wait. The chance is RewardADChance out of 9: a stored 3 wins when the draw from
     * 1..9 is 1, 2 or 3, a 0 never wins, and 9 or more always wins.
     */
    public void startAdTimer() {
        try {
            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
            int rewardChanceCount = userPreferences.getInt("RewardADChance", 0);
            boolean isBonusChance = false;
            if (rewardChanceCount >= (int) (Math.random() * 9) + 1) {
                isBonusChance = true;
            }

            userPreferences.edit().putBoolean("IsRewardADChance", isBonusChance).commit();
        } catch (Exception ignored) {

        }

        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }

        try {
            adTimer = new CountDownTimer(15000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each second shows the remaining seconds; 14500 ms left shows 14. Once the
                    // wait has ended or the screen has paused, the tick hides the overlay and
                    // cancels the timer, and clears isConnecting only when no rewarded path is
                    // possible.
                    try {
                        if (isWaitingForAd && isConnecting && isResumed) {
                            loadingText.setText(getString(R.string.ma_enhance_connection) + getString(R.string.ma_stil1) + " " + (millisUntilFinished / 1000) + " " + getString(R.string.ma_stil2));
                        } else {
                            Log.d("!!!!!!!", "ADTimer Tick Cancel");

                            boolean isRewarded = rewardedAd != null && rewardedAd.isLoaded() && rewardedAdCallback != null;

                            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                            boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
                            boolean isBonusChance = userPreferences.getBoolean("IsRewardADChance", false);

                            if (!isRewarded && !isBonus && !isBonusChance) {
                                isConnecting = false;
                            }

                            isWaitingForAd = false;

                            loadingLayout.setVisibility(View.INVISIBLE);

                            cancel();
                        }
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void onFinish() {
                    try {
                        // At the end, an attempt that is still waiting shows an ad if the bonus
                        // path has one ready; otherwise it is reported as connected.
                        if (isWaitingForAd && isConnecting && isResumed) {
                            boolean isRewarded = rewardedAd != null && rewardedAd.isLoaded() && rewardedAdCallback != null;
                            boolean isInterstitialLoaded = interstitialAd != null && interstitialAd.isLoaded();

                            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
                            boolean isBonus = userPreferences.getBoolean("IsRewardAD", false);
                            boolean isBonusChance = userPreferences.getBoolean("IsRewardADChance", false);

                            if (isBonus && isBonusChance && (isRewarded || isInterstitialLoaded)) {
                                showInterstitialOrReward();
                            } else {
                                isConnecting = false;
                                isWaitingForAd = false;

                                loadingLayout.setVisibility(View.INVISIBLE);

                                setConnectedState();

                                toast = Toast.makeText(getApplicationContext(), getString(R.string.ma_status_success), Toast.LENGTH_SHORT);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } catch (Exception ignored) {

                    } finally {
                        Log.d("!!!!!!!", "ADTimer Tick Finish");

                        // The timer is cancelled whether or not the handling above threw.
                        cancel();
                    }
                }
            };

            adTimer.start();
        } catch (Exception ignored) {

        }
    }

    /**
     * Answers the VPN permission request, code 1985. If granted, the power button is tapped again
     * and now finds permission in place; if refused, the screen resets and the VPN permission
     * warning appears when no panel covers the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1985) {
            if (resultCode == Activity.RESULT_OK) {
                // onPause ran when the permission screen opened and cleared isConnecting, so this
                // tap passes the listener's guard.
                powerImage.performClick();
            } else {
                resetConnectionState();

                try {
                    if (dialog != null) {
                        dialog.cancel();
                        dialog = null;
                    }

                    dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ma_warn)).setMessage(getString(R.string.ma_vpn_admin)).setCancelable(true).setPositiveButton(getString(R.string.ma_ok), null).create();

                    if (!isFinishing()) {
                        if (supportLayout != null && supportLayout.getVisibility() != View.VISIBLE) {
                            if (checkStatusLayout != null && checkStatusLayout.getVisibility() != View.VISIBLE) {
                                dialog.show();
                            }
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The intent is read first so areas and specialText exist before the views use them, and
     * bindViews runs before setupViews because the handlers need the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("!!!!!!!", "onCreate");

        this.initFromIntent();
        this.bindViews();
        this.setupViews();
    }

    /**
     * Removes the listener and releases the sound pool. If the user turned background running off
     * (IsBackground false), a live tunnel is stopped, unless an attempt is in progress.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("!!!!!!!", "onDestroy");

        LocalVpnService.removeOnStatusChangedListener(statusListener);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        try {
            SharedPreferences userPreferences = getSharedPreferences("USER", Context.MODE_PRIVATE);
            boolean isBackground = userPreferences.getBoolean("IsBackground", true);

            if (!isBackground) {
                if (LocalVpnService.IsRunning || isV2rayRunning) {
                    if (!isConnecting) {
                        LocalVpnService.IsRunning = false;
                        isV2rayRunning = false;

                        Utils.stopVService(getApplicationContext());
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The back key is swallowed while the check panel is open, and closes the support panel
     * through its back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (checkStatusLayout != null && checkStatusLayout.getVisibility() == View.VISIBLE) {
                return true;
            } else if (supportLayout != null && supportLayout.getVisibility() == View.VISIBLE) {
                backButton.performClick();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * With no areas, the launcher screen opens with no transition and this screen finishes.
     * onResume calls this with a null intent to run the same check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("!!!!!!!", "onNewIntent");

        if (MainActivity.areas == null || MainActivity.areas.size() == 0) {
            Intent launcher = new Intent();
            launcher.setClass(MainActivity.this, LauncherActivity.class);
            startActivity(launcher);

            overridePendingTransition(R.anim.empty, R.anim.empty);
            finish();
        }
    }

    /**
     * Leaving the screen aborts any attempt still in progress: the setup task is cancelled, the
     * service stopped and a failure toast shown. Then the dialog, the tasks and the ad timer are
     * cancelled and the flags cleared, so no step of the attempt goes on in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("!!!!!!!", "onPause");

        isResumed = false;

        if (LocalVpnService.IsRunning || isV2rayRunning) {
            if (isConnecting) {
                checkStatusLayout.setVisibility(View.INVISIBLE);

                toast = Toast.makeText(getApplicationContext(), getText(R.string.ma_connecting_failed), Toast.LENGTH_LONG);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                });

                if (proxyAppSetupTask != null) {
                    proxyAppSetupTask.cancel(true);
                    proxyAppSetupTask = null;
                }

                LocalVpnService.IsRunning = false;
                isV2rayRunning = false;

                isConnecting = false;

                resetConnectionState();

                try {
                    Utils.stopVService(getApplicationContext());
                } catch (Exception ignored) {

                }
            }
        }

        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }

        if (ipLookupTask != null) {
            ipLookupTask.cancel(true);
            ipLookupTask = null;
        }

        if (connectionTestTask != null) {
            connectionTestTask.cancel(true);
            connectionTestTask = null;
        }

        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }

        loadingLayout.setVisibility(View.INVISIBLE);
        isConnecting = false;
        isWaitingForAd = false;
    }

    /**
     * Restores the screen from the services' state: ads are preloaded, the banner rebuilt, the
     * v2ray service's running state read from the system and the rating prompt possibly shown. In
     * test mode with autoConnectOnStart, the next test starts by itself.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("!!!!!!!", "onResume");

        isResumed = true;

        if (MainActivity.areas == null || MainActivity.areas.size() == 0) {
            this.onNewIntent(null);
        } else {
            loadAds();

            try {
                bannerAdUnitIndex = 0;
                loadBannerAd();
            } catch (Exception ignored) {

            }

            if (AppProxyManager.isLollipopOrAbove) {
                // A new AppProxyManager is made on each resume, as setupProxyApps also does before
                // reading it.
                new AppProxyManager(this);
            }

            loadingLayout.setVisibility(View.INVISIBLE);

            isConnecting = false;
            isWaitingForAd = false;

            // The service may have started or stopped while the screen was away, so the flag is
            // read from the running services.
            isV2rayRunning = isServiceRunning("com.dalrolor.v2ray.service.V2RayVpnService", this);

            if (LocalVpnService.IsRunning || isV2rayRunning) {
                setConnectedState();
            } else {
                resetConnectionState();
            }

            showCommentDialog();

            if (autoConnectOnStart) {
                if (IS_TEST_ALL_CONNECTION) {
                    powerImage.performClick();
                }
            }
        }
    }

    /**
     * Registers the receiver for the v2ray service's status broadcasts, then messages the service
     * with code 1. RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d("!!!!!!!", "onStart");

        serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status codes sent by the v2ray service
                switch (intent.getIntExtra("key", 0)) {
                    // Code 11 marks v2ray as running; 12, 32 and 41 stop the service and reset the
                    // screen.
                    case 11:
                        isV2rayRunning = true;
                        break;
                    case 12:
                    case 32:
                    case 41:
                        isV2rayRunning = false;

                        try {
                            Utils.stopVService(getApplicationContext());
                        } catch (Exception ignored) {

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetConnectionState();
                            }
                        });

                        break;
                    // Code 31 also marks v2ray as running and, like a LocalVpnService run, starts
                    // a fresh connection test after cancelling the timer and any earlier tasks.
                    case 31:
                        isV2rayRunning = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (IS_TEST_ALL_CONNECTION) {
                                        Pattern pattern = Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:");
                                        Matcher matcher = pattern.matcher(currentProxyUrl);
                                        boolean matchFound = matcher.find();

                                        if (matchFound) {
                                            pattern = Pattern.compile("@([^:^]+)");
                                            matcher = pattern.matcher(currentProxyUrl);
                                            matchFound = matcher.find();

                                            if (matchFound) {
                                                String ip = matcher.group(1);
                                                ip = "IP: " + ip;
                                                Log.d("!!!!!!!", ip);
                                            }
                                        } else if (currentProxyUrl.startsWith("vmess")) {
                                            Pattern vmessPattern = Pattern.compile("vmess://(.+)");
                                            Matcher vmessMatcher = vmessPattern.matcher(currentProxyUrl);
                                            matchFound = vmessMatcher.find();

                                            if (matchFound) {
                                                String encoded = vmessMatcher.group(1);
                                                JSONObject jsonObject = new JSONObject(new String(Base64.decode(encoded.getBytes(),
                                                        Base64.DEFAULT)));
                                                String ip = jsonObject.getString("add");
                                                ip = "IP: " + ip;
                                                Log.d("!!!!!!!", ip);
                                            }
                                        } else if (currentProxyUrl.startsWith("ss")) {
                                            String encoded = currentProxyUrl.replaceAll("ss://", "");
                                            int index = encoded.indexOf("#");
                                            if (index > 0) {
                                                encoded = encoded.substring(0, index);
                                            }

                                            String decoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));

                                            Pattern hostPattern = Pattern.compile("@([^:^]+)");
                                            Matcher hostMatcher = hostPattern.matcher(decoded);
                                            matchFound = hostMatcher.find();

                                            if (matchFound) {
                                                String ip = hostMatcher.group(1);
                                                ip = "IP: " + ip;
                                                Log.d("!!!!!!!", ip);
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }

                                // Cancels any ad wait and earlier tasks so that only the new test
                                // runs.
                                if (adTimer != null) {
                                    adTimer.cancel();
                                    adTimer = null;
                                }

                                if (ipLookupTask != null) {
                                    ipLookupTask.cancel(true);
                                    ipLookupTask = null;
                                }

                                if (connectionTestTask != null) {
                                    connectionTestTask.cancel(true);
                                    connectionTestTask = null;
                                }

                                if (proxyAppSetupTask != null) {
                                    proxyAppSetupTask.cancel(true);
                                    proxyAppSetupTask = null;
                                }

                                connectionTestTask = new ConnectionTestTask();
                                connectionTestTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                            }
                        });

                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.dalrolor.action.activity");
        ContextCompat.registerReceiver(this, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        MessageUtil.sendMsg2Service(this, 1, "");
    }

    /**
     * Unregisters the receiver registered in onStart; the null check keeps a second onStop from
     * unregistering twice.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Log.d("!!!!!!!", "onStop");

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
    }
}
