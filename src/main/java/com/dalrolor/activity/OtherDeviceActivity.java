/*
 * Shows a scrollable list of setup steps for one of three other device kinds, chosen by the
 * "otherDeviceIndex" intent extra, under an adaptive banner ad. onCreate reads that index first
 * and then binds views, builds the list and logs a screen view, because the title, the adapter and
 * the analytics all branch on it. The inner adapter keeps one view-type-only item per step and
 * reads each row's text, link and image from a fixed table by position. Back, from the key or the
 * button, scrolls a scrolled list to the top before it finishes, and each resume restarts the ad
 * chain from the first unit.
 */
package com.dalrolor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.R;
import com.dalrolor.base.callback.ActionCallback;
import com.dalrolor.util.ClickGuard;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class OtherDeviceActivity extends SwipeBackActivity {

    /**
     * Holds the one current banner; loadAd empties it before adding the next AdView.
     */
    private FrameLayout adContainer;
    /**
     * Current banner, kept so loadAd can destroy it before making a new one.
     */
    private AdView adView;
    /**
     * Stays -1 when the extra is missing. Only 0, 1 and 2 select a title, a step table and an
     * analytics suffix; any other value gives an empty list and keeps the layout's own title.
     */
    private int deviceIndex = -1;
    /**
     * Ad unit IDs, tried in array order by the failure fallback in loadAd.
     */
    private static final String[] adUnitIds = new String[]{"ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000002", "ca-app-pub-0000000000000000/0000000003"};
    /**
     * Position in adUnitIds for the next load; onResume resets it to 0 and each failure moves it
     * on.
     */
    private int adUnitIndex = 0;
    /**
     * True between onResume and onPause; a failed ad triggers the next unit only while this is
     * set, so no reload starts while paused.
     */
    private boolean resumed = false;
    private TextView titleView;
    /**
     * Package-private so BackClickListener can animate it.
     */
    ImageView backButton;
    /**
     * Package-private so BackActionCallback can check how far the list is scrolled.
     */
    RecyclerView recyclerView;
    /**
     * Set by BackClickListener when it accepts a tap and cleared at the end of
     * BackActionCallback.onComplete, so taps during the click animation are ignored.
     */
    boolean navigating = false;

    /**
     * Swaps in a fresh AdView sized for the current width and bound to the unit at adUnitIndex,
     * then requests an ad. Trace: onResume loads unit 0; a failure moves to 1 and reloads if still
     * resumed; another moves to 2 and reloads; a third wraps to 0, so the run of failures ends
     * there until the next resume.
     */
    private void loadAd() {
        // The banner it replaces is destroyed, not just detached.
        if (adView != null) {
            adView.destroy();
        }
        // Empties the container so the new banner is its only child.
        adContainer.removeAllViews();
        adView = new AdView(this);
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitIds[adUnitIndex]);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Fall back to the next ad unit; after the last one, start over without reloading
                adUnitIndex++;
                if (adUnitIndex >= adUnitIds.length) {
                    adUnitIndex = 0;
                } else if (resumed) {
                    loadAd();
                }
            }
        });
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to density-independent units and asks for an anchored
     * adaptive banner of that width in the current orientation. Example: 1080 px at density 2.625
     * gives 411.4, which the int cast truncates to 411.
     */
    private AdSize createAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthPixels = metrics.widthPixels;
        float density = metrics.density;
        int adWidth = (int) ((widthPixels) / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Must run before setupList and the adapter, which both read deviceIndex; a null intent or a
     * missing extra leaves it at -1.
     */
    private void readIntent() {
        Intent intent = getIntent();
        // The screen stays on while the steps are read.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (intent != null) {
            this.deviceIndex = intent.getIntExtra("otherDeviceIndex", this.deviceIndex);
        }
    }

    /**
     * The layout is set first because every findViewById below looks up views in it; all later
     * steps rely on these fields.
     */
    private void bindViews() {
        this.setContentView(R.layout.activity_other_device);
        this.titleView = this.findViewById(R.id.txtTitle);
        this.backButton = this.findViewById(R.id.imgBack);
        this.recyclerView = this.findViewById(R.id.recyclerView);
        this.adContainer = this.findViewById(R.id.layoutAD);
    }

    /**
     * Picks the title for the chosen device and attaches the list. The adapter is created only
     * here, after readIntent, because its constructor reads deviceIndex to decide how many rows
     * there are.
     */
    private void setupList() {
        if (this.deviceIndex == 0) {
            this.titleView.setText(this.getString(R.string.ma_od_ios));
        } else if (this.deviceIndex == 1) {
            this.titleView.setText(this.getString(R.string.ma_od_pc));
        } else if (this.deviceIndex == 2) {
            this.titleView.setText(this.getString(R.string.ma_od_mac));
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        OtherDeviceAdapter adapter = new OtherDeviceAdapter();
        this.recyclerView.setAdapter(adapter);
        // The listener keeps this activity so it can reach backButton, recyclerView and
        // navigating.
        this.backButton.setOnClickListener(new BackClickListener(this));
    }

    /**
     * Sends a custom "w_screen_view" event whose screen_name is a fixed prefix plus a suffix
     * picked by the device index, with a separate suffix for any other value. Any exception is
     * caught and dropped, so onCreate goes on.
     */
    private void logScreenView() {
        try {
            String deviceSuffix;
            if (this.deviceIndex == 0) {
                deviceSuffix = " - iOS";
            } else if (this.deviceIndex == 1) {
                deviceSuffix = " - PC";
            } else if (this.deviceIndex == 2) {
                deviceSuffix = " - Mac";
            } else {
                deviceSuffix = " - 沒偵測到";
            }

            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            Bundle params = new Bundle();
            StringBuilder screenName = new StringBuilder();
            screenName.append("教學頁");
            screenName.append(deviceSuffix);
            params.putString("screen_name", screenName.toString());
            analytics.logEvent("w_screen_view", params);
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: readIntent sets deviceIndex before the views, the list and the analytics read
     * it, and bindViews must fill the view fields before setupList uses them. Ads are loaded in
     * onResume, not here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.readIntent();
        this.bindViews();
        this.setupList();
        this.logScreenView();
    }

    /**
     * Returns true for the back key on every path, so super's default back handling never runs for
     * it; other keys go to super. The scroll-or-finish rule matches BackActionCallback, but this
     * path does not touch the navigating flag.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first scrolls a scrolled list to the top, and only finishes when the first row is
        // already visible.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                RecyclerView list = this.recyclerView;
                if (list != null) {
                    RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
                    if (layoutManager != null) {
                        // The cast expects the LinearLayoutManager set in setupList. For an empty
                        // list this gives -1, which finishes the screen just as a list at its top
                        // does; a failed cast lands in the catch, which also finishes.
                        int firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        if (firstVisible > 0) {
                            this.recyclerView.smoothScrollToPosition(0);
                            return true;
                        }
                    }
                }

                this.finish();
                // Slides the closing screen out to the right, the same transition the back-button
                // path uses.
                this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                return true;
            } catch (Exception e) {
                this.finish();
                this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onPause() {
        super.onPause();
        // Clearing this stops the ad failure chain from loading further units while the screen is
        // not in front.
        this.resumed = false;
    }

    /**
     * Every return to the screen starts over with the first ad unit and a new banner; any setup
     * error is caught and dropped so resuming goes on.
     */
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        try {
            this.adUnitIndex = 0;
            this.loadAd();
        } catch (Exception e) {
        }
    }

    /**
     * A non-static inner adapter that reads the outer deviceIndex and string resources, so it must
     * be built after readIntent. The item count and view types come from items, while each row's
     * text, link and image come from the step table at the same position.
     */
    public class OtherDeviceAdapter extends RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

        /**
         * One entry per step, each holding only a view type; populateItems fills it once.
         */
        private ArrayList<OtherDeviceActivity.OtherDeviceAdapter.StepItem> items;
        private LayoutInflater inflater = LayoutInflater.from(OtherDeviceActivity.this);
        /**
         * Display options shared by every step image.
         */
        private DisplayImageOptions imageOptions;

        /**
         * Each row is {description, link, image URI}, and an empty string hides that part of the
         * row. Image URIs use the image loader's asset scheme. These initializers run before the
         * constructor body, so the tables already exist when populateItems runs.
         */
        private String[][] iosSteps = new String[][]{{OtherDeviceActivity.this.getString(R.string.oda_ios_1), "https://support.apple.com/HT201389", ""},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_2), "", "assets://ios1.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_3), "", ""},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_4), "", "assets://ios2.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_5), "", "assets://ios3.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_6), "", "assets://ios4.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_7), "", "assets://ios5.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_8), "", "assets://ios6.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_9), "", "assets://ios7.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_ios_10), "", ""}};

        /**
         * Fourteen rows, in the same column order as iosSteps.
         */
        private String[][] pcSteps = new String[][]{{OtherDeviceActivity.this.getString(R.string.oda_pc_1), "", "assets://pc1.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_2), "", "assets://pc2.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_3), "", ""},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_4), "", "assets://pc3.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_5), "", "assets://pc4.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_6), "", "assets://pc5.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_7), "", "assets://pc6.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_8), "", "assets://pc7.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_9), "", "assets://pc8.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_10), "", "assets://pc9.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_11), "", "assets://pc11.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_12), "", "assets://pc12.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_13), "", "assets://pc13.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_pc_14), "", ""}};


        /**
         * Twelve rows, in the same column order as iosSteps.
         */
        private String[][] macSteps = new String[][]{{OtherDeviceActivity.this.getString(R.string.oda_mac_1), "", "assets://mac1.jpg"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_2), "", "assets://mac2.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_3), "", ""},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_4), "", "assets://mac3.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_5), "", "assets://mac4.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_6), "", "assets://mac5.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_7), "", "assets://mac6.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_8), "", "assets://mac7.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_9), "", "assets://mac8.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_10), "", "assets://mac9.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_11), "", "assets://mac10.png"},
                {OtherDeviceActivity.this.getString(R.string.oda_mac_12), "", ""}};

        public OtherDeviceAdapter() {
            // The loading drawable shows while loading, for an empty URI and on failure. Bitmaps
            // are decoded down to the view size, cached in memory and on disk, held as RGB_565 (2
            // bytes per pixel instead of 4), turned by EXIF orientation and faded in over 1000 ms.
            imageOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(R.drawable.ic_loading).
                    imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_loading).showImageOnFail(R.drawable.ic_loading).cacheInMemory(true).
                    bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(1000)).build();
            this.populateItems();
        }

        /**
         * Adds one type-0 StepItem per row of the table for deviceIndex: 10, 14 or 12 items. For
         * any other index the list stays empty, so getItemCount returns 0 and no rows appear.
         */
        private void populateItems() {
            this.items = new ArrayList<>();
            String[][] steps = null;
            if (OtherDeviceActivity.this.deviceIndex == 0) {
                steps = this.iosSteps;
            } else if (OtherDeviceActivity.this.deviceIndex == 1) {
                steps = this.pcSteps;
            } else if (OtherDeviceActivity.this.deviceIndex == 2) {
                steps = this.macSteps;
            }

            if (steps != null) {
                for (int index = 0; index < steps.length; ++index) {
                    this.items.add(new OtherDeviceActivity.OtherDeviceAdapter.StepItem(0));
                }
            }

        }

        /**
         * items is always set by the constructor through populateItems, so it is not null here.
         */
        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Every item is built with type 0, so every row goes through the single layout in
         * onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return this.items.get(position).viewType;
        }

        /**
         * Fills a step row from the table at the same position. Each part is either set and shown
         * or cleared and hidden, so a holder reused from another row keeps no old text or image.
         * Any exception is caught and dropped.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof OtherDeviceActivity.OtherDeviceAdapter.StepViewHolder) {
                    OtherDeviceActivity.OtherDeviceAdapter.StepViewHolder stepHolder = (OtherDeviceActivity.OtherDeviceAdapter.StepViewHolder) holder;
                    // The table is chosen again by deviceIndex; it is the same one populateItems
                    // counted, since deviceIndex only changes in readIntent.
                    String[][] steps = null;
                    if (OtherDeviceActivity.this.deviceIndex == 0) {
                        steps = this.iosSteps;
                    } else if (OtherDeviceActivity.this.deviceIndex == 1) {
                        steps = this.pcSteps;
                    } else if (OtherDeviceActivity.this.deviceIndex == 2) {
                        steps = this.macSteps;
                    }

                    // Skips binding when the position lies past the end of the table.
                    if (steps != null && steps.length > position) {
                        String description = steps[position][0];
                        String link = steps[position][1];
                        String imageUri = steps[position][2];
                        if (!TextUtils.isEmpty(description)) {
                            stepHolder.descriptionView.setText(description);
                            stepHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            stepHolder.descriptionView.setText("");
                            stepHolder.descriptionView.setVisibility(View.GONE);
                        }

                        // The link row shows the raw URL text; the click handlers in
                        // StepViewHolder read that text back as the URL to open or copy.
                        if (!TextUtils.isEmpty(link)) {
                            stepHolder.linkView.setText(link);
                            stepHolder.linkView.setVisibility(View.VISIBLE);
                        } else {
                            stepHolder.linkView.setText("");
                            stepHolder.linkView.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(imageUri)) {
                            // The loader sets the image asynchronously and shows the loading
                            // drawable first.
                            ImageLoader.getInstance().displayImage(imageUri, stepHolder.imageView, imageOptions);
                            stepHolder.imageView.setVisibility(View.VISIBLE);
                        } else {
                            // Clearing the bitmap drops any image left from the row this holder
                            // showed before.
                            stepHolder.imageView.setImageBitmap(null);
                            stepHolder.imageView.setVisibility(View.GONE);
                        }

                        // The spacer shows if any of the three parts is present; a row with all
                        // three empty collapses fully.
                        if (!TextUtils.isEmpty(imageUri) || !TextUtils.isEmpty(description) || !TextUtils.isEmpty(link)) {
                            stepHolder.intervalLayout.setVisibility(View.VISIBLE);
                        } else {
                            stepHolder.intervalLayout.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
            }

        }

        /**
         * getItemViewType only ever gives type 0. For it, the step layout is inflated without
         * attaching to parent, because RecyclerView attaches the row itself.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 0) {
                return null;
            } else {
                try {
                    View itemView = this.inflater.inflate(R.layout.recycler_step, parent, false);
                    return new OtherDeviceActivity.OtherDeviceAdapter.StepViewHolder(itemView);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        /**
         * Holds the views of one step row and wires up the link's tap and long press.
         */
        class StepViewHolder extends RecyclerView.ViewHolder {
            private View intervalLayout;
            private ImageView imageView;
            private TextView descriptionView;
            private TextView linkView;
            /**
             * Shared by the tap and the long press on this row's link: it is set when one gesture
             * is accepted and cleared in its callback, so a second gesture during the click
             * animation is ignored.
             */
            boolean busy = false;

            StepViewHolder(View itemView) {
                super(itemView);
                intervalLayout = itemView.findViewById(R.id.layoutInterval);
                this.imageView = itemView.findViewById(R.id.imageView);
                this.descriptionView = itemView.findViewById(R.id.txtDescription);
                this.linkView = itemView.findViewById(R.id.txtLink);
                // Underlines the link text.
                this.linkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                // A tap opens the link text as a URL with ACTION_VIEW once the click animation
                // ends.
                this.linkView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View clickedView) {
                        if (!busy) {
                            busy = true;
                            ClickGuard.animateClick(clickedView, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    try {
                                        // clickedView is linkView, whose text is the URL set in
                                        // onBindViewHolder. If no app can handle it, the thrown
                                        // exception is caught and busy is still cleared below.
                                        String url = ((TextView) clickedView).getText().toString();
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        OtherDeviceActivity.this.startActivity(intent);
                                    } catch (Exception e) {}

                                    busy = false;
                                }
                            });
                        }
                    }
                });
                // A long press copies the link text to the clipboard and shows a confirmation
                // toast.
                this.linkView.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View clickedView) {
                        if (!busy) {
                            busy = true;
                            ClickGuard.animateClick(clickedView, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    try {
                                        String text = ((TextView) clickedView).getText().toString();
                                        ClipboardManager clipboard = (ClipboardManager) OtherDeviceActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The first argument is only the clip's label; the copied
                                        // content is the link text.
                                        ClipData clip = ClipData.newPlainText("Copied Text", text);
                                        clipboard.setPrimaryClip(clip);
                                        Toast toast = Toast.makeText(OtherDeviceActivity.this.getApplicationContext(), OtherDeviceActivity.this.getString(R.string.ma_od_copied), Toast.LENGTH_LONG);
                                        toast.show();
                                    } catch (Exception e) {}

                                    busy = false;
                                }
                            });
                        }

                        // Returning true consumes the long press, so the tap listener does not
                        // also fire for it; this holds even when busy made the press be ignored.
                        return true;
                    }
                });
            }
        }

        /**
         * One list entry holding only the view type, since row content is looked up by position.
         */
        public class StepItem {
            private int viewType;

            StepItem(int viewType) {
                this.viewType = viewType;
            }
        }
    }
}
