/*
 * Lets the user open setup screens for three other-device targets and produce a shareable address
 * built from a stored list. Each click handler checks and sets the static MainActivity.isBusy flag
 * and runs its action in the ClickGuard.animateClick completion callback. The handler then clears
 * the flag, so only one such action runs at a time. The address handler reads a JSON list from
 * shared preferences and picks one entry at random. It replaces the credential with a value
 * derived from the current hour, Base64-encodes everything after the scheme, and then starts
 * MainActivity's loading flow or presses its power button. onPause and onResume reset the shown
 * text to a placeholder.
 */
package com.dalrolor.about;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrolor.R;
import com.dalrolor.activity.MainActivity;
import com.dalrolor.activity.OtherDeviceActivity;
import com.dalrolor.base.callback.ActionCallback;
import com.dalrolor.util.ClickGuard;
import com.dalrolor.vpn.core.LocalVpnService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Holds its view tree across view recreation, so views are inflated and listeners are attached
 * only once per fragment instance.
 */
public class OtherDeviceFragment extends Fragment {

    /**
     * When true, the next successful address generation while the VPN runs skips the loading and
     * ad flow, and the flag is then reset to false.
     */
    public boolean autoTest;
    /**
     * Set in onCreate and used by every listener for intents, transitions, the clipboard and the
     * MainActivity cast, so it must be captured before any click is handled.
     */
    private FragmentActivity hostActivity;
    /**
     * Stays non-null after the first inflation, which onCreateView uses to skip rebinding.
     */
    private View rootView;

    private View layoutGetSsAddress;
    private TextView ssAddressText;
    private TextView copyText;
    private View iosLayout;
    private View pcLayout;
    private View macLayout;

    public void captureActivity() {
        this.hostActivity = getActivity();
    }

    /**
     * Only looks up views and attaches nothing, so setupListeners must be called after it, or the
     * listener fields are null.
     */
    public void bindViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_other_device, container, false);
        layoutGetSsAddress = rootView.findViewById(R.id.layoutGetSSAddress);
        ssAddressText = rootView.findViewById(R.id.txtSSaddress);
        copyText = rootView.findViewById(R.id.txtCopy);
        iosLayout = rootView.findViewById(R.id.layoutIos);
        pcLayout = rootView.findViewById(R.id.layoutPc);
        macLayout = rootView.findViewById(R.id.layoutMac);
    }

    /**
     * Every handler returns at once while MainActivity.isBusy is set, so a second tap during an
     * animation is dropped rather than queued.
     */
    public void setupListeners() {
        iosLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isBusy) return;
                MainActivity.isBusy = true;
                ClickGuard.animateClick(v, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent();
                        intent.setClass(hostActivity, OtherDeviceActivity.class);
                        // The index selects the target in OtherDeviceActivity: this layout passes
                        // 0, the next passes 1 and the last passes 2.
                        intent.putExtra("otherDeviceIndex", 0);
                        startActivity(intent);
                        hostActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        MainActivity.isBusy = false;
                    }
                });
            }
        });
        pcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isBusy) return;
                MainActivity.isBusy = true;
                ClickGuard.animateClick(v, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent();
                        intent.setClass(hostActivity, OtherDeviceActivity.class);
                        intent.putExtra("otherDeviceIndex", 1);
                        startActivity(intent);
                        hostActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        MainActivity.isBusy = false;
                    }
                });
            }
        });
        macLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isBusy) return;
                MainActivity.isBusy = true;
                ClickGuard.animateClick(v, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        Intent intent = new Intent();
                        intent.setClass(hostActivity, OtherDeviceActivity.class);
                        intent.putExtra("otherDeviceIndex", 2);
                        startActivity(intent);
                        hostActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                        MainActivity.isBusy = false;
                    }
                });
            }
        });
        // Shared by the address text and the copy label, so tapping either one behaves the same
        // way.
        View.OnClickListener onCopyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isBusy) return;
                MainActivity.isBusy = true;
                ClickGuard.animateClick(v, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        String text = ssAddressText.getText().toString();
                        if (!TextUtils.isEmpty(text)) {
                            String message;
                            if (Pattern.compile("(.+://)(.+)").matcher(text).find()) {
                                ((ClipboardManager) hostActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                                        .setPrimaryClip(ClipData.newPlainText("Copied Text", text));
                                message = getString(R.string.ma_od_copied);
                            } else {
                                // For non-address text the toast repeats the message itself, so
                                // the user still sees why nothing was copied.
                                message = ssAddressText.getText().toString();
                            }
                            Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
                        }
                        MainActivity.isBusy = false;
                    }
                });
            }
        };
        ssAddressText.setOnClickListener(onCopyClick);
        copyText.setOnClickListener(onCopyClick);
        // The analytics event is logged before the animation, and any failure is swallowed so
        // logging can never block address generation.
        layoutGetSsAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isBusy) return;
                MainActivity.isBusy = true;
                try {
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(hostActivity);
                    Bundle bundle = new Bundle();
                    bundle.putString("get_ss", "true");
                    analytics.logEvent("w_get_ss", bundle);
                } catch (Exception ignored) {
                }
                ClickGuard.animateClick(v, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        try {
                            MainActivity mainActivity = (MainActivity) hostActivity;
                            // A missing key yields an empty string, which leaves the list empty
                            // and leads to the failure text below.
                            String otherDeviceListJson = mainActivity.getSharedPreferences("USER", android.content.Context.MODE_PRIVATE)
                                    .getString("VpnOtherDeviceListJson", "");
                            List<String> addresses = new ArrayList<>();
                            if (!TextUtils.isEmpty(otherDeviceListJson)) {
                                try {
                                    JSONArray jsonArray = new JSONArray(otherDeviceListJson);
                                    // Entries read before a parse error are kept, because the
                                    // exception is caught after the loop; a fully malformed string
                                    // gives an empty list.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        addresses.add(jsonArray.getString(i));
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // An empty list shows the failure text and skips the VPN-state
                            // handling below, leaving only the busy reset at the end.
                            if (addresses.size() <= 0) {
                                ssAddressText.setText(getString(R.string.ma_od_failed));
                            } else {
                                // Math.random() is below 1, so the cast index is always from 0 to
                                // size-1; with three entries, 0.9 gives index 2.
                                String formatted = addresses.get((int) (Math.random() * addresses.size()));
                                Matcher matcher = Pattern.compile("(.+://)([^:^]+).([^@^]+)(.+)").matcher(formatted);
                                if (matcher.find()) {
                                    // Replace the password with one derived from the current hour in GMT+8
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                                    // The pattern gives 13 ASCII characters, such as
                                    // "2024-01-05-09", which encode to 20 Base64 characters ending
                                    // in "=="; dropping the last two removes that padding, and the
                                    // newline that the DEFAULT flag adds is stripped.
                                    String base64Str = Base64.encodeToString(sdf.format(new Date(System.currentTimeMillis())).getBytes(),
                                            Base64.DEFAULT).replace("\n", "");
                                    String password = Base64.encodeToString(("poOs" + base64Str.substring(0, base64Str.length() - 2)
                                            + "WQcVa").getBytes(), Base64.DEFAULT).replace("\n", "");
                                    formatted = matcher.group(1) + matcher.group(2) + ":"
                                            + password.substring(0, password.length() - 2) + matcher.group(4);
                                }
                                // Encode everything after the scheme as URL-safe Base64
                                Matcher finalMatcher = Pattern.compile("(.+://)(.+)").matcher(formatted);
                                if (finalMatcher.find()) {
                                    // The encoded part has no line breaks and no '=' characters.
                                    String base64Part = Base64.encodeToString(finalMatcher.group(2).getBytes(),
                                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                                            .replaceAll("/+", "-").replaceAll("/", "_");
                                    ssAddressText.setText(finalMatcher.group(1) + base64Part);
                                } else {
                                    ssAddressText.setText(getString(R.string.ma_od_failed));
                                }
                                // The loading and ad flow runs only while a tunnel is up;
                                // otherwise the power button is pressed to start one.
                                if (LocalVpnService.IsRunning || MainActivity.isV2rayRunning) {
                                    if (!autoTest) {
                                        MainActivity.loadingText.setText(getString(R.string.ma_od_test));
                                        MainActivity.loadingLayout.setVisibility(View.VISIBLE);
                                        MainActivity.isConnecting = true;
                                        MainActivity.isWaitingForAd = true;
                                        mainActivity.startAdTimer();
                                        mainActivity.loadAds();
                                    } else {
                                        // This consumes the one-shot skip, so the next manual tap
                                        // runs the loading flow again.
                                        autoTest = false;
                                    }
                                } else {
                                    // The flag is cleared before performClick, ahead of the final
                                    // reset, so it is already clear while the power button's click
                                    // runs.
                                    MainActivity.isBusy = false;
                                    MainActivity.powerImage.performClick();
                                }
                            }
                        } catch (Exception ignored) {
                            // This is also reached when the host is not a MainActivity, because
                            // the cast above throws inside this try block.
                            ssAddressText.setText(getString(R.string.ma_od_failed));
                        }
                        // This runs on every path through the callback, including the failure
                        // paths, so the guard never stays set after a tap.
                        MainActivity.isBusy = false;
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is captured here rather than in onCreateView, so it is available even before
        // the view is first built.
        captureActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is reused, its text and listeners carry over from the earlier creation.
        if (rootView == null) {
            bindViews(inflater, container);
            setupListeners();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shown address is cleared only while the local VPN service runs and MainActivity
        // reports it is connecting; onResume then replaces the empty text with the placeholder.
        if (LocalVpnService.IsRunning && MainActivity.isConnecting) {
            try {
                ssAddressText.setText("");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ssAddressText != null) {
            String text = ssAddressText.getText().toString();
            // The placeholder replaces both empty text and any non-address message, such as the
            // failure text, whenever the fragment resumes.
            if (TextUtils.isEmpty(text) || !Pattern.compile("(.+://)(.+)").matcher(text).find()) {
                ssAddressText.setText(getString(R.string.ma_od_not_code));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
