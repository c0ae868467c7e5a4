/*
 * Settings screen for the VPN client. It inflates one of two layouts depending on screen width and
 * language. It binds its switches and radio groups to the "USER" SharedPreferences and to static
 * fields of LocalVpnService, ProxyConfig and MainActivity. It lists MainActivity.areas in a
 * one-group expandable list. The lifecycle drives it in order: onCreate stores the activity,
 * onCreateView builds and wires the views once, onResume starts a background thread that keeps
 * pinging one server per area and pushes latencies into the rows the adapter registered, and
 * onPause, onStop and onDestroy stop that thread. While LocalVpnService.IsRunning or
 * MainActivity.isV2rayRunning is set, the controls answer input with a toast instead of changing
 * anything.
 */
package com.dalrolor.about;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.R;
import com.dalrolor.activity.AppManagerActivity;
import com.dalrolor.activity.MainActivity;
import com.dalrolor.base.callback.ActionCallback;
import com.dalrolor.util.ClickGuard;
import com.dalrolor.vpn.core.AppProxyManager;
import com.dalrolor.vpn.core.LocalVpnService;
import com.dalrolor.vpn.core.ProxyConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The views are kept in fields, so later onCreateView calls return the same tree with its
 * listeners still attached, and the ping thread and resetSelection can reach the list.
 */
public class SettingFragment extends Fragment {

    /**
     * Captured once in onCreate and used by every listener and by the ping thread; all of them
     * dereference it without a null check except the ping loop.
     */
    private FragmentActivity activity = null;
    /**
     * Non-null means inflateViews and setupControls have already run for this fragment instance.
     */
    private View rootView = null;
    private NestedScrollView scrollView = null;
    private SwitchCompat pacSwitch = null;
    private RecyclerView areaList = null;
    private ImageView pacAppButton = null;
    private RadioGroup customTimeGroup = null;
    private View customTimeFloat = null;
    private RadioGroup batteryGroup = null;
    private View batteryFloat = null;
    private SwitchCompat backgroundSwitch = null;
    private TextView batteryDescription = null;
    private RadioGroup soundEffectGroup = null;
    private View soundEffectFloat = null;
    
    /**
     * Set true only in onResume and false in onPause, onStop and onDestroy. The ping thread checks
     * it on every pass and exits once it is false, or once pingThread no longer names it.
     */
    private volatile boolean running = false;
    /**
     * Volatile because the ping thread compares it with Thread.currentThread() on each pass;
     * onPause, onStop and onDestroy set it to null from the UI thread.
     */
    private volatile Thread pingThread;
    /**
     * Latest latency in ms per area, indexed like MainActivity.areas, with -1 meaning no reply.
     * The ping thread writes it and bindAreaView reads it on the UI thread. It is created at the
     * size of areas the first time it is null and is then kept.
     */
    private int[] pingResults;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is available from onCreate on; it is stored here before onCreateView
        // needs it for display metrics.
        bindActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A rebuilt fragment view reuses the cached tree, so setupControls never registers a
        // second set of listeners on the same views.
        if (rootView == null) {
            inflateViews(inflater, container);
            setupControls();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the thread is built so its loop condition is already true when it starts.
        running = true;
        
        try {
            // With no areas loaded, no thread is started and the rows keep whatever bindAreaView
            // last showed.
            if (isAdded() && activity != null && MainActivity.areas != null && MainActivity.areas.size() > 0) {
                // Each onResume starts a new thread. The previous one is interrupted and dropped
                // in onPause/onStop, and leaves its loop once pingThread is another thread, so at
                // most one runs at a time.
                pingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Leaves as soon as the fragment is detached, running is cleared, or a
                        // newer thread has replaced this one in pingThread.
                        while (isAdded() && activity != null && running && pingThread == Thread.currentThread()) {
                            try {
                                if (!running) {
                                    return;
                                }
                                
                                // During a connection attempt the sweep is skipped but the 500 ms
                                // sleep below still runs, so the loop keeps polling.
                                if (!MainActivity.isConnecting && MainActivity.areas != null && MainActivity.areas.size() > 0) {
                                    // Initialize ping results array if not already done
                                    if (pingResults == null) {
                                        // With five areas this is an int[5] holding zeros until
                                        // each area gets its first reply or -1.
                                        pingResults = new int[MainActivity.areas.size()];
                                    }
                                    
                                    // The adapter is read once per sweep, so every UI post in this
                                    // sweep targets the same adapter.
                                    AreaAdapter adapter = null;
                                    if (areaList != null) {
                                        adapter = (AreaAdapter)areaList.getAdapter();
                                    }
                                    
                                    for (int i = 0; i < MainActivity.areas.size(); i++) {
                                        MainActivity.VpnArea area = MainActivity.areas.get(i);
                                        if (area == null) {
                                            continue;
                                        }
                                        
                                        String host = "";
                                        try {
                                            // Pick a random server entry from the area
                                            int randomIndex = (int)(Math.random() * area.addresses.size());
                                            // One random entry per area on each sweep, so the shown
                                            // latency can change between servers of the same area.
                                            String serverEntry = area.addresses.get(randomIndex);
                                        
                                            // Extract the host to ping
                                            if (Pattern.compile("ss:[^:^]+:[^@^]+@[^:^]+:")
                                                    .matcher(serverEntry)
                                                    .find()) {
                                                // Takes the text after the first '@' up to the next
                                                // ':' or '^'; for "ss:m:p@h1:80" the host is "h1".
                                                Matcher m = Pattern.compile("@([^:^]+)")
                                                        .matcher(serverEntry);
                                                if (m.find()) {
                                                    host = m.group(1);
                                                }
                                            } else if (serverEntry.startsWith("vmess")) {
                                                Matcher m = Pattern.compile("vmess://(.+)").matcher(serverEntry);
                                                if (m.find()) {
                                                    String info = m.group(1);
                                                    // The host is the server address in the "add" field.
                                                    JSONObject infoJson = new JSONObject(new String(Base64.decode(info.getBytes(), Base64.DEFAULT)));
                                                    host = infoJson.getString("add");
                                                }
                                            } else if (serverEntry.startsWith("ss")) {
                                                serverEntry = serverEntry.replaceAll("ss://", "");
                                                int index = serverEntry.indexOf("#");
                                                if (index > 0) {
                                                    serverEntry = serverEntry.substring(0, index);
                                                }
                                                String info = new String(Base64.decode(serverEntry.getBytes(), Base64.DEFAULT));
                                                Matcher m = Pattern.compile("@([^:^]+)").matcher(info);
                                                if (m.find()) {
                                                    host = m.group(1);
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            // An empty server list or an undecodable entry leaves
                                            // host empty: this area is skipped, the others are still
                                            // pinged.
                                        }
                                        
                                        // Ping the host
                                        if (!TextUtils.isEmpty(host)) {
                                            final int ping = pingHost(host);
                                            // Stored before any UI work, so rows that are bound
                                            // later still show this value through bindAreaView.
                                            pingResults[i] = ping;
                                            
                                            // Update the UI if the adapter exists
                                            if (adapter != null && adapter.pingTextViews != null && adapter.statusViews != null &&
                                                    adapter.pingTextViews.length == MainActivity.areas.size() && 
                                                    adapter.statusViews.length == MainActivity.areas.size()) {
                                                
                                                // Final copies are needed by the anonymous Runnable;
                                                // the views themselves are only touched on the UI
                                                // thread.
                                                final int index = i;
                                                final AreaAdapter finalAdapter = adapter;
                                                
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            if (finalAdapter.pingTextViews[index] != null && 
                                                                    finalAdapter.statusViews[index] != null) {
                                                                // While a VPN is up, pingHost returns -1 without
                                                                // pinging, so the row shows the connecting text
                                                                // instead of a lag value.
                                                                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                                                                    // If connected, show "connecting" status
                                                                    finalAdapter.pingTextViews[index].setText(getText(R.string.ma_ping_connecting));
                                                                    finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_super_bad);
                                                                } else if (ping == -1) {
                                                                    // If host unreachable
                                                                    finalAdapter.pingTextViews[index].setText(getText(R.string.ma_lag));
                                                                    finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_super_bad);
                                                                } else {
                                                                    // Show ping in ms
                                                                    finalAdapter.pingTextViews[index].setText(ping+" ms");
                                                                    
                                                                    // Same scale as bindAreaView: 200 gives good, 250
                                                                    // gives ok, 350 gives not good, 450 gives bad, 501
                                                                    // or more gives super bad.
                                                                    if (ping <= 200) {
                                                                        finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_good);
                                                                    } else if (ping <= 300) {
                                                                        finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_ok);
                                                                    } else if (ping <= 400) {
                                                                        finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_not_good);
                                                                    } else if (ping <= 500) {
                                                                        finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_bad);
                                                                    } else {
                                                                        finalAdapter.statusViews[index].setImageResource(R.drawable.bg_status_super_bad);
                                                                    }
                                                                }
                                                                
                                                                finalAdapter.pingTextViews[index].setVisibility(View.VISIBLE);
                                                                finalAdapter.statusViews[index].setVisibility(View.VISIBLE);
                                                            }
                                                        } catch (Exception ignored) {
                                                            // Ignore UI update errors
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                                
                                // Wait before pinging again
                                Thread.sleep(500);
                                
                                // If not running anymore, exit the loop
                                if (!running) {
                                    return;
                                }
                            } catch (Exception ignored) {
                                // Ignore thread errors
                            }
                        }
                    }
                });
                
                // Start the ping thread
                pingThread.start();
            }
        } catch (Exception ignored) {
            // Ignore all ping setup errors
        }
    }

    /**
     * Blocking, so it must run off the UI thread. It returns the wall-clock ms for one ping
     * process to start and exit with status 0, process start-up included, or -1 when a VPN is
     * running, ping fails or any exception occurs. Example: started at 1000 and exited at 1085
     * gives 85.
     */
    public static int pingHost(String host) {
        Process process = null;
        try {
            // Returns -1 without running ping while either tunnel is active.
            if (!LocalVpnService.IsRunning && !MainActivity.isV2rayRunning) {
                long start = System.currentTimeMillis();
                // The array form runs no shell and passes the host as one argument. "-c 1" sends a
                // single probe and "-w 1" limits the run to about one second.
                process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-w", "1", host});
                // Blocks until ping exits; an interrupt here throws InterruptedException, which
                // the catch below turns into -1.
                int returnVal = process.waitFor();
                // A zero exit status means a reply arrived; any other status falls through to -1.
                if (returnVal == 0) {
                    long end = System.currentTimeMillis();
                    return (int)(end - start);
                }
            }
        } catch (Exception e) {
        } finally {
            // Ends the process and closes its streams, also when waitFor was interrupted.
            if (process != null) {
                process.destroy();
            }
        }
        return -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing running and nulling pingThread each end the loop on their own; the interrupt
        // only shortens a sleep or a waitFor in progress.
        running = false;
        
        try {
            if (pingThread != null) {
                pingThread.interrupt();
                pingThread = null;
            }
        } catch (Exception ignored) {
            // Ignore thread stop errors
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats the onPause stop; when pingThread is already null only running is cleared.
        running = false;

        try {
            if (pingThread != null) {
                pingThread.interrupt();
                pingThread = null;
            }
        } catch (Exception ignored) {
            // Ignore thread stop errors
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Third stop point, for a fragment destroyed without onStop having stopped the thread.
        running = false;

        try {
            if (pingThread != null) {
                pingThread.interrupt();
                pingThread = null;
            }
        } catch (Exception ignored) {
            // Ignore thread stop errors
        }
    }

    public void bindActivity() {
        // getActivity returns null when the fragment is not attached; onCreate calls this while
        // attached.
        activity = getActivity();
    }

    public void inflateViews(LayoutInflater inflater, ViewGroup container) {
        try {
            // Narrow screens get the compact layout
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float widthPixels = outMetrics.widthPixels;
            // Width in dp; for example 1080 px at density 2.75 gives 392 dp.
            int dpWidth = (int) (widthPixels / density);
            String checkLabel = getString(R.string.check);

            // The threshold depends on the string resource: where it reads "check" the full layout
            // needs 384 dp, otherwise 320 dp. So 360 dp gets the mini layout in the first case and
            // the full layout in the second.
            if (checkLabel.equals("check") ? dpWidth >= 384 : dpWidth >= 320) {
                rootView = inflater.inflate(R.layout.fragment_setting, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_setting_mini, container, false);
            }
        } catch (Exception ignored) {
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        }
        
        // Both layouts must contain each of these ids, because setupControls calls methods on
        // every field without null checks.
        pacSwitch = rootView.findViewById(R.id.scPacSwitch);
        pacAppButton = rootView.findViewById(R.id.imgPacAPPSetting);
        areaList = rootView.findViewById(R.id.rvArea);
        customTimeGroup = rootView.findViewById(R.id.rgCustomTime);
        customTimeFloat = rootView.findViewById(R.id.layoutCustomTimeFloat);
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        batteryGroup = rootView.findViewById(R.id.rgCustomBattery);
        batteryFloat = rootView.findViewById(R.id.layoutCustomBatteryFloat);
        batteryDescription = rootView.findViewById(R.id.txtCustomBattery);
        backgroundSwitch = rootView.findViewById(R.id.scBackgroundSwitch);
        soundEffectGroup = rootView.findViewById(R.id.rgSoundEffect);
        soundEffectFloat = rootView.findViewById(R.id.layoutSoundEffectFloat);
    }

    public void setupControls() {
        // Builds the list and restores saved settings; the listeners are attached before the
        // restore calls so that RadioGroup.check can trigger them.
        areaList.setLayoutManager(new LinearLayoutManager(activity));
        List<MainActivity.VpnArea> myAreas = new ArrayList<MainActivity.VpnArea>();
        // An empty VpnArea is put at position 0 as the automatic entry, so list position k shows
        // MainActivity.areas.get(k - 1); areas [A, B] become [auto, A, B].
        myAreas.add(new MainActivity.VpnArea());
        // MainActivity.areas must be non-null here; addAll throws on a null list.
        myAreas.addAll(MainActivity.areas);
        // One group with an empty title; its header shows the current selection and its children
        // are the selectable rows.
        AreaAdapter areaAdapter = new AreaAdapter(Arrays.asList(new AreaGroup("", myAreas)));
        areaList.setAdapter(areaAdapter);

        SharedPreferences sharedPreferences = activity.getSharedPreferences("USER", Context.MODE_PRIVATE);
        // PAC mode is on by default, and global proxy mode is always the inverse of the switch.
        boolean isPac = sharedPreferences.getBoolean("IsPac", true);
        pacSwitch.setChecked(isPac);
        ProxyConfig.Instance.globalMode = !isPac;
        // Returning true consumes the whole gesture, so the switch cannot be toggled while a VPN
        // runs. The toast is only shown on ACTION_UP, giving one toast per tap.
        pacSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.toast = Toast.makeText(activity.getApplicationContext(), getText(R.string.ma_pac_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.toast.show();
                    }
                    return true;
                }
                return false;
            }
        });
        pacSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        pacSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calling setChecked with the state the switch already has does not fire this
                // listener again.
                pacSwitch.setChecked(isChecked);
                ProxyConfig.Instance.globalMode = !isChecked;
                // commit writes synchronously, so the saved value is current before the next
                // setupControls reads it.
                activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("IsPac", isChecked).commit();
            }
        });

        // Background running also defaults to on when nothing is saved.
        boolean isBackground = sharedPreferences.getBoolean("IsBackground", true);
        backgroundSwitch.setChecked(isBackground);
        backgroundSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.toast = Toast.makeText(activity.getApplicationContext(), getString(R.string.ma_background_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.toast.show();
                    }
                    return true;
                }
                return false;
            }
        });
        backgroundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                backgroundSwitch.setChecked(isChecked);
                activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putBoolean("IsBackground", isChecked).commit();
            }
        });

        pacAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // MainActivity.isBusy is a shared flag that ignores taps until the click
                // animation's callback resets it; every branch of onComplete clears it.
                if (MainActivity.isBusy) {
                    return;
                }
                MainActivity.isBusy = true;
                ClickGuard.animateClick(view, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                            MainActivity.toast = Toast.makeText(activity.getApplicationContext(),
                                    getString(R.string.ma_pac_app_no_touch), Toast.LENGTH_SHORT);
                            MainActivity.toast.show();
                        } else {
                            // The per-app screen is only opened when AppProxyManager reports
                            // Lollipop or later; older systems get a toast.
                            if (AppProxyManager.isLollipopOrAbove) {
                                Intent startIntent = new Intent();
                                startIntent.setClass(activity,
                                        AppManagerActivity.class);
                                startActivity(startIntent);
                                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                            else {
                                MainActivity.toast = Toast.makeText(activity.getApplicationContext(),
                                        getString(R.string.ma_pac_app_android_too_low), Toast.LENGTH_SHORT);
                                MainActivity.toast.show();
                            }
                        }
                        MainActivity.isBusy = false;
                    }
                });
            }
        });

        // This overlay view intercepts touches over the time options and turns them into a toast
        // while a VPN runs.
        customTimeFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.toast = Toast.makeText(activity.getApplicationContext(),
                                getString(R.string.ma_time_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.toast.show();
                    }
                    return true;
                }
                return false;
            }
        });
        // The limit is in milliseconds: two hours is 1000 * 60 * 60 * 2 = 7,200,000 and four hours
        // 14,400,000. These choices are not written to SharedPreferences here, and no saved time
        // is restored below.
        customTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbTwoHour:
                        MainActivity.connectionTime = "二小時";
                        LocalVpnService.VPN_USE_TIME_MAX = 1000 * 60 * 60 * 2;
                        break;
                    case R.id.rbFourHour:
                        MainActivity.connectionTime = "四小時";
                        LocalVpnService.VPN_USE_TIME_MAX = 1000 * 60 * 60 * 4;
                        break;
                    case R.id.rbForever:
                        MainActivity.connectionTime = "永久";
                        // -1 is the value for no limit, unless the IsFakeForever preference is
                        // true, in which case the limit is four hours.
                        long vpnTime = -1;
                        boolean isFakeForever = activity.getSharedPreferences("USER", Context.MODE_PRIVATE).getBoolean("IsFakeForever", false);
                        if (isFakeForever) {
                            vpnTime = 1000 * 60 * 60 * 4;
                        }
                        LocalVpnService.VPN_USE_TIME_MAX = vpnTime;
                        break;
                }
            }
        });

        batteryFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.toast = Toast.makeText(activity.getApplicationContext(),
                                getString(R.string.ma_battery_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.toast.show();
                    }
                    return true;
                }
                return false;
            }
        });
        // Modes are 0 balance, 1 power saving and 2 performance. Each sets the traffic thresholds
        // in bytes: 3 MiB / 512 KiB, 6 MiB / 1 MiB and 12 MiB / 2 MiB for download / upload.
        batteryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 0,1,2
                int batteryMode = 0;
                switch (checkedId) {
                    case R.id.rbPowerSaving:
                        batteryMode = 1;
                        LocalVpnService.BATTERY_MODE = 1;
                        LocalVpnService.CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 3;
                        LocalVpnService.CHECK_UPLOAD_PER_TRAFFIC = 1024 * 512;
                        batteryDescription.setText(getString(R.string.ma_battery_power_saving_description));
                        break;
                    case R.id.rbBalance:
                        batteryMode = 0;
                        LocalVpnService.BATTERY_MODE = 0;
                        LocalVpnService.CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 6;
                        LocalVpnService.CHECK_UPLOAD_PER_TRAFFIC = 1024 * 1024;
                        batteryDescription.setText(getString(R.string.ma_battery_balance_description));
                        break;
                    case R.id.rbPerformance:
                        batteryMode = 2;
                        LocalVpnService.BATTERY_MODE = 2;
                        LocalVpnService.CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 12;
                        LocalVpnService.CHECK_UPLOAD_PER_TRAFFIC = 1024 * 1024 * 2;
                        batteryDescription.setText(getString(R.string.ma_battery_performance_description));
                        break;
                    // Any other id returns before the save, so no mode is written.
                    default:
                        return;
                }
                // The saved mode is what the switch after these listeners restores on the next
                // setup.
                activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putInt("BatteryMode", batteryMode).commit();
            }
        });

        soundEffectFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MainActivity.toast = Toast.makeText(activity.getApplicationContext(),
                                getString(R.string.ma_sound_no_touch), Toast.LENGTH_SHORT);
                        MainActivity.toast.show();
                    }
                    return true;
                }
                return false;
            }
        });
        soundEffectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbClose:
                        // An empty string stands for no sound and is read back as rbClose.
                        activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("SoundEffect", "").commit();
                        break;
                    case R.id.rbHorse:
                        activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("SoundEffect", "horse").commit();
                        break;
                    case R.id.rbElephant:
                        activity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().putString("SoundEffect", "elephant").commit();
                        break;
                }
            }
        });

        // get battery mode
        int batteryMode = sharedPreferences.getInt("BatteryMode", 0);
        // When the id differs from the group's current selection, check() also fires the listener
        // above, which repeats these writes and saves the same mode. A stored value outside 0 to 2
        // leaves both the fields and the group as they were.
        switch (batteryMode) {
            case 0:
                LocalVpnService.BATTERY_MODE = 0;
                LocalVpnService.CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 6;
                LocalVpnService.CHECK_UPLOAD_PER_TRAFFIC = 1024 * 1024;
                batteryDescription.setText(getString(R.string.ma_battery_balance_description));
                batteryGroup.check(R.id.rbBalance);
                break;
            case 1:
                LocalVpnService.BATTERY_MODE = 1;
                LocalVpnService.CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 3;
                LocalVpnService.CHECK_UPLOAD_PER_TRAFFIC = 1024 * 512;
                batteryDescription.setText(getString(R.string.ma_battery_power_saving_description));
                batteryGroup.check(R.id.rbPowerSaving);
                break;
            case 2:
                LocalVpnService.BATTERY_MODE = 2;
                LocalVpnService.CHECK_DOWNLOAD_PER_TRAFFIC = 1024 * 1024 * 12;
                LocalVpnService.CHECK_UPLOAD_PER_TRAFFIC = 1024 * 1024 * 2;
                batteryDescription.setText(getString(R.string.ma_battery_performance_description));
                batteryGroup.check(R.id.rbPerformance);
                break;
        }

        // get sound effect
        String soundEffect = sharedPreferences.getString("SoundEffect", "");
        // Any value other than "horse" or "elephant", including an empty one, selects rbClose.
        if (!TextUtils.isEmpty(soundEffect)) {
            if (soundEffect.equals("horse")) {
                soundEffectGroup.check(R.id.rbHorse);
            } else if (soundEffect.equals("elephant")) {
                soundEffectGroup.check(R.id.rbElephant);
            } else {
                soundEffectGroup.check(R.id.rbClose);
            }
        } else {
            soundEffectGroup.check(R.id.rbClose);
        }
    }

    public void resetSelection() {
        // -1 selects the automatic entry, which the header shows at list index 0. The adapter must
        // already have a headerHolder, or the header reads below throw.
        MainActivity.selectedAreaIndex = -1;
        AreaAdapter areaAdapter = (AreaAdapter)(areaList.getAdapter());
        areaAdapter.bindAreaView(false, MainActivity.selectedAreaIndex + 1,
                areaAdapter.headerHolder.titleText, areaAdapter.headerHolder.icon,
                null, null); // No ping indicators when resetting
    }

    /**
     * A thin wrapper that gives the library the one group of areas it expects.
     */
    public class AreaGroup extends ExpandableGroup<MainActivity.VpnArea> {

        public AreaGroup(String title, List<MainActivity.VpnArea> items) {
            super(title, items);
        }

    }

    /**
     * Flat positions are 0 for the header and c + 1 for child c while the group is expanded; child
     * 0 is the automatic entry and child c > 0 is MainActivity.areas.get(c - 1).
     */
    public class AreaAdapter extends ExpandableRecyclerViewAdapter {

        private LayoutInflater inflater = null;
        /**
         * Icons fall back to ic_problem for an empty URI or a failed load, are cached in memory
         * and on disk, are decoded as RGB_565 and fade in over 1000 ms.
         */
        private DisplayImageOptions imageOptions = null;
        private TitleViewHolder headerHolder = null;
        
        // Ping text and status views per area, updated by the ping thread
        public TextView[] pingTextViews = null;
        public ImageView[] statusViews = null;

        public AreaAdapter(List<? extends ExpandableGroup> groups) {
            super(groups);
            inflater = LayoutInflater.from(activity);
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(null)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .showImageForEmptyUri(R.drawable.ic_problem)
                    .showImageOnFail(R.drawable.ic_problem)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(1000))
                    .build();
                    
            // Initialize the arrays for ping view references
            if (MainActivity.areas != null) {
                int size = MainActivity.areas.size();
                if (size > 0) {
                    pingTextViews = new TextView[size];
                    statusViews = new ImageView[size];
                }
            }
        }

        @Override
        public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            return createTitleHolder(parent, viewType);
        }

        @Override
        public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return createAreaHolder(parent, viewType);
        }

        @Override
        public void onBindChildViewHolder(ChildViewHolder areaViewHolder, int flatPosition,
                ExpandableGroup group, int childIndex) {
            bindAreaHolder((AreaViewHolder) areaViewHolder, flatPosition, group, childIndex);
        }

        @Override
        public void onBindGroupViewHolder(GroupViewHolder titleViewHolder, int flatPosition,
                ExpandableGroup group) {
            bindTitleHolder((TitleViewHolder) titleViewHolder, flatPosition, group);
        }

        public TitleViewHolder createTitleHolder(ViewGroup parent, int viewType) {
            // Gives headerHolder a value before the header is bound. bindTitleHolder then replaces it
            // with the holder actually on screen.
            if (headerHolder == null) {
                // This extra holder is never returned to the list; only the instance below is
                // shown.
                headerHolder = new TitleViewHolder(inflater.inflate(R.layout.recycler_title, parent, false));
            }
            return new TitleViewHolder(inflater.inflate(R.layout.recycler_title, parent, false));
        }

        public AreaViewHolder createAreaHolder(ViewGroup parent, int viewType) {
            return new AreaViewHolder(inflater.inflate(R.layout.recycler_area, parent, false));
        }

        public void bindAreaHolder(AreaViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
            // childIndex is used directly because the automatic entry sits at child 0 of the list
            // that setupControls built.
            bindAreaView(true, childIndex, holder.titleText, holder.icon, holder.pingText, holder.statusImage);
        }

        public void bindTitleHolder(TitleViewHolder holder, int flatPosition, ExpandableGroup group) {
            headerHolder = holder;
            // selectedAreaIndex + 1 maps the stored index into the list's numbering: -1 shows the
            // automatic entry and 0 shows the first area.
            bindAreaView(false, MainActivity.selectedAreaIndex + 1, headerHolder.titleText, headerHolder.icon, null, null);
        }

        private void bindAreaView(boolean withDescription, int areaIndex, TextView title, ImageView icon, 
                @Nullable TextView pingText, @Nullable ImageView statusImage) {
            // areaIndex counts the automatic entry, so with three areas the valid values are 0 to
            // 3 and 4 or more returns without changes. An empty or null area list also returns.
            if (MainActivity.areas == null || MainActivity.areas.size() <= 0 || MainActivity.areas.size() + 1 <= areaIndex) {
                return;
            }

            // Zero or any negative index shows the automatic entry with a fixed title and icon,
            // and hides the ping indicators.
            if (areaIndex <= 0) {
                // Automatic selection entry
                title.setText(getString(R.string.ma_super_fast));
                icon.setImageResource(R.drawable.ic_ai);
                if (pingText != null && statusImage != null) {
                    pingText.setVisibility(View.INVISIBLE);
                    statusImage.setVisibility(View.INVISIBLE);
                }
            } else {
                // A null entry in areas leaves the views showing whatever they held before.
                MainActivity.VpnArea vpnArea = MainActivity.areas.get(areaIndex - 1);
                if (vpnArea == null) {
                    return;
                }
                final String checkLabel = getString(R.string.check);
                String text = "";
                // The localized value of R.string.check picks the simplified or traditional name
                // fields. Any other value uses English. Only child rows (withDescription) append the
                // description.
                if (checkLabel.equals("检查")) {
                    text = vpnArea.nameSimple + " " + (withDescription ? vpnArea.nameSimpleDescription : "");
                } else if (checkLabel.equals("檢查")) {
                    text = vpnArea.nameTraditional + " " + (withDescription ? vpnArea.nameTraditionalDescription : "");
                } else {
                    text = vpnArea.nameEnglish + " " + (withDescription ? vpnArea.nameEnglishDescription : "");
                }
                title.setText(text);
                
                // Set initial ping status if available
                if (pingText != null && statusImage != null) {
                    // Store references to the views for later updates
                    pingTextViews[areaIndex - 1] = pingText;
                    statusViews[areaIndex - 1] = statusImage;
                    
                    // Update with cached ping result if available
                    if (pingResults != null && pingResults.length > areaIndex - 1) {
                        // -1 stored by the thread shows the lag text with the worst status.
                        if (pingResults[areaIndex - 1] != -1) {
                            pingText.setText(pingResults[areaIndex - 1] + " ms");
                            
                            if (pingResults[areaIndex - 1] <= 200) {
                                statusImage.setImageResource(R.drawable.bg_status_good);
                            } else if (pingResults[areaIndex - 1] <= 300) {
                                statusImage.setImageResource(R.drawable.bg_status_ok);
                            } else if (pingResults[areaIndex - 1] <= 400) {
                                statusImage.setImageResource(R.drawable.bg_status_not_good);
                            } else if (pingResults[areaIndex - 1] <= 500) {
                                statusImage.setImageResource(R.drawable.bg_status_bad);
                            } else {
                                statusImage.setImageResource(R.drawable.bg_status_super_bad);
                            }
                        } else {
                            pingText.setText(getString(R.string.ma_lag));
                            statusImage.setImageResource(R.drawable.bg_status_super_bad);
                        }
                        
                        pingText.setVisibility(View.VISIBLE);
                        statusImage.setVisibility(View.VISIBLE);
                    } else {
                        pingText.setVisibility(View.INVISIBLE);
                        statusImage.setVisibility(View.INVISIBLE);
                    }
                }
                
                // Header and child rows both load the area icon from vpnArea.icon.
                ImageLoader.getInstance().displayImage(vpnArea.icon, icon, imageOptions);
            }
        }

        /**
         * One row per area, with icon, name and description, latency text and status dot.
         */
        private class AreaViewHolder extends ChildViewHolder {

            private ImageView icon = null;
            private TextView titleText = null;
            private TextView pingText = null;
            private ImageView statusImage = null;
            /**
             * Guards the handler against re-entry. The handler runs to its end on the UI thread
             * and always clears the flag.
             */
            private boolean busy = false;

            AreaViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.imgIcon);
                titleText = view.findViewById(R.id.txtTitle);
                pingText = view.findViewById(R.id.txtPing);
                statusImage = view.findViewById(R.id.imgStatus);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (busy) {
                            return;
                        }
                        busy = true;
                        if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                            MainActivity.toast = Toast.makeText(activity.getApplicationContext(),
                                    getString(R.string.ma_area_no_touch), Toast.LENGTH_SHORT);
                            MainActivity.toast.show();
                        } else {
                            ClickGuard.animateClick(v, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                
                                }
                            });
                            // Converts the flat position back to an area index: child c sits at
                            // flat position c + 1, so c = 0 (auto) gives -1 and c = 1 gives 0, the
                            // first area.
                            MainActivity.selectedAreaIndex = getAdapterPosition() - 2;
                            // The header is redrawn at once without a description. headerHolder
                            // must already be set, which happens when the header was created or
                            // bound.
                            bindAreaView(false, MainActivity.selectedAreaIndex + 1, 
                                    headerHolder.titleText, headerHolder.icon, null, null); // No ping indicators when selecting
                            if (titleText != null) {
                                // The toast uses the row's displayed title, so it matches the
                                // language chosen in bindAreaView.
                                CharSequence txt = titleText.getText();
                                if (txt != null) {
                                    String chooseText = txt.toString();
                                    if (!TextUtils.isEmpty(chooseText)) {
                                        Toast oToast = Toast.makeText(activity,
                                                getString(R.string.ma_choose) + " " + chooseText, Toast.LENGTH_SHORT);
                                        oToast.show();
                                    }
                                }
                            }
                        }
                        busy = false;
                    }
                });
            }

        }

        /**
         * Header row: shows the current selection, the area count and the expand arrow.
         */
        private class TitleViewHolder extends GroupViewHolder {

            private ImageView icon = null;
            private TextView titleText = null;
            private TextView expandText = null;
            private ImageView expandImage = null;
            private TextView areaCountText = null;

            public TitleViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.imgIcon);
                titleText = itemView.findViewById(R.id.txtTitle);
                expandText = itemView.findViewById(R.id.txtExpand);
                expandImage = itemView.findViewById(R.id.imgExpand);

                areaCountText = itemView.findViewById(R.id.txtAreaCount);
                // Counts only real areas, not the automatic entry, and needs MainActivity.areas to
                // be non-null when the header is created.
                areaCountText.setText(MainActivity.areas.size()+"");
            }

            @Override
            public void expand() {
                expandText.setText(getString(R.string.ma_click_less));
                // Turns the arrow from 0 to -180 degrees over 300 ms at constant speed; collapse
                // runs the same turn in reverse.
                ObjectAnimator rotate = ObjectAnimator.ofFloat(expandImage, "rotation", new float[]{0, -180});
                rotate.setDuration(300);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.start();
            }

            @Override
            public void collapse() {
                expandText.setText(getString(R.string.ma_click_more));
                ObjectAnimator rotate = ObjectAnimator.ofFloat(expandImage, "rotation", new float[]{-180, 0});
                rotate.setDuration(300);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.start();
            }
        }

    }

}
