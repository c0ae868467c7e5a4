/*
 * Drives the per-app proxy screen under Robolectric. setUp installs four fake packages, and each
 * test either opens AppManagerActivity from the main screen's settings icon or calls its app
 * loader directly. The tests check which apps survive the downloader filter, searching across
 * Chinese scripts, the order the back key acts in, and that switch changes reach AppProxyManager
 * and its saved preferences. The last check is that those choices end up in the per-app set handed
 * to the V2Ray service when connecting.
 */
package com.dalrolor;

import static com.dalrolor.TestSupport.idle;
import static com.dalrolor.TestSupport.tap;
import static com.dalrolor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.activity.AppManagerActivity;
import com.dalrolor.activity.MainActivity;
import com.dalrolor.v2ray.extension._ExtKt;
import com.dalrolor.v2ray.service.V2RayVpnService;
import com.dalrolor.vpn.core.AppInfo;
import com.dalrolor.vpn.core.AppProxyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    /**
     * Robolectric's application, whose package manager receives the fake installs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The reset runs before the installs so each test starts from the same state. The torrent
        // app installed here is the one the screen is expected to filter out.
        TestSupport.reset();
        install("com.example.video", "Video Player");
        install("com.example.shipin", "视频");
        install("com.example.torrent", "Torrent Downloader");
        install("com.example.notes", "Notes");
    }

    private void install(String pkg, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        // nonLocalizedLabel gives a label without needing resources, and the stock icon gives the
        // loader a drawable to read.
        info.nonLocalizedLabel = label;
        info.icon = android.R.drawable.sym_def_app_icon;
        PackageInfo pkgInfo = new PackageInfo();
        pkgInfo.packageName = pkg;
        pkgInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkgInfo);
    }

    /** Opens the per-app screen from the settings tab, as the user does. */
    private ActivityController<AppManagerActivity> open(ActivityController<MainActivity> main) throws Exception {
        tap(main.get().findViewById(R.id.imgPacAPPSetting));
        // The settings tap only records an intent. The test builds the screen from that intent
        // itself, and pauses and stops main as it would be behind the new screen.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class, intent).setup();
        RecyclerView rv = controller.get().findViewById(R.id.recyclerView);
        // The adapter appears only after the background app load. The extra idle lets the rows
        // bind before tests read them.
        waitFor(() -> rv.getAdapter() != null, 10000);
        idle(500);
        return controller;
    }

    private static Set<String> shown(AppManagerActivity activity) {
        Set<String> labels = new TreeSet<>();
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // Reads the adapter's current items rather than row views, so apps removed by the filter
        // or search are absent even if no rows were laid out. The TreeSet makes the comparison
        // independent of order.
        for (AppInfo info : ((AppManagerActivity.AppListAdapter) rv.getAdapter()).items) {
            labels.add(info.getAppLabel());
        }
        return labels;
    }

    @Test
    public void listsAppsWithoutDownloadersAndSearchesBothScripts() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        ActivityController<AppManagerActivity> controller = open(main);
        AppManagerActivity activity = controller.get();
        EditText search = activity.findViewById(R.id.edtSearch);
        View none = activity.findViewById(R.id.layoutSearchNull);
        // Torrent Downloader is missing because the loader drops it.
        assertEquals(new TreeSet<>(Arrays.asList("Notes", "Video Player", "视频")), shown(activity));

        // Search ignores case: PLAY matches Video Player.
        search.setText("PLAY");
        assertEquals(new TreeSet<>(Arrays.asList("Video Player")), shown(activity));
        // A traditional-script query finds the simplified label, so search compares across both
        // scripts.
        search.setText("視頻");
        assertEquals(new TreeSet<>(Arrays.asList("视频")), shown(activity));
        // The no-result view is INVISIBLE while something matches and VISIBLE when nothing does.
        assertEquals(View.INVISIBLE, none.getVisibility());
        search.setText("zzz");
        assertTrue(shown(activity).isEmpty());
        assertEquals(View.VISIBLE, none.getVisibility());

        // Back: the search text goes first, then the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", search.getText().toString());
        assertFalse(activity.isFinishing());
        // Clearing the search restores all three listed apps.
        assertEquals(3, shown(activity).size());
        tap(activity.findViewById(R.id.imgBack));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        main.destroy();
    }

    @Test
    public void choicesAreSavedAndDecideTheConnectionsApps() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        ActivityController<AppManagerActivity> controller = open(main);
        AppManagerActivity activity = controller.get();
        String[] listed = {"com.example.video", "com.example.shipin", "com.example.notes"};

        // Unselect all switches every listed app off, so none uses the proxy. Select all then
        // turns them all back on.
        tap(activity.findViewById(R.id.imgUnSelectAll));
        assertEquals(activity.getString(R.string.ama_un_select_all), ShadowToast.getTextOfLatestToast());
        for (String pkg : listed) {
            assertFalse(AppProxyManager.Instance.isAppProxy(pkg, null));
        }
        tap(activity.findViewById(R.id.imgSelectAll));
        for (String pkg : listed) {
            assertTrue(AppProxyManager.Instance.isAppProxy(pkg, null));
        }

        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // The first row is checked to be Notes so that clicking its switch is known to affect that
        // app.
        assertEquals("Notes", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        row.findViewById(R.id.scPacSwitch).performClick();
        assertFalse(AppProxyManager.Instance.isAppProxy("com.example.notes", null));
        controller.pause().stop().destroy();

        // A fresh manager reads the saved choices back from preferences: notes stays off and video
        // stays on.
        AppProxyManager reread = new AppProxyManager(app);
        assertFalse(reread.isAppProxy("com.example.notes", null));
        assertTrue(reread.isAppProxy("com.example.video", null));

        main.restart().resume();
        // An area is chosen and VPN consent is faked as already held, so the power tap starts the
        // service without a consent dialog.
        MainActivity.selectedAreaIndex = 1;
        ShadowVpnService.setPrepareResult(null);
        tap(main.get().findViewById(R.id.imgPower));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        assertEquals(V2RayVpnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The set holds the apps still switched on plus this app's own package. Notes is absent
        // because it was switched off.
        assertEquals(new HashSet<>(Arrays.asList("com.example.video", "com.example.shipin", app.getPackageName())),
                _ExtKt.getDefaultDPreference(app).getStringSet("pref_per_app_proxy_set"));
        // Cleared so the static flag set by connecting does not carry into other tests.
        MainActivity.isV2rayRunning = false;
        main.pause().stop().destroy();
    }

    @Test
    public void downloaderRulesDropByPackageOrLabelUnlessExempt() {
        install("com.example.btplayer", "Player");
        install("com.example.bigdl", "極速下載");
        install("com.example.cn", "快速下载");
        install("com.example.files", "TorrFiles");
        install("com.google.android.youtube.download", "YouTube");
        install("com.example.maps", "Maps");
        new AppProxyManager(app);
        // Called directly on a new manager, so no screen is needed. The expected set shows several
        // rules. btplayer is dropped by its package name although its label is plain. Both
        // download labels are dropped, one in each script. TorrFiles is dropped by its label. The
        // YouTube download package is kept as an exemption.
        AppManagerActivity.loadInstalledApps(app);
        Set<String> kept = new TreeSet<>();
        for (AppInfo info : AppProxyManager.Instance.mlistAppInfo) {
            kept.add(info.getPkgName());
        }
        assertEquals(new TreeSet<>(Arrays.asList("com.example.video", "com.example.shipin", "com.example.notes",
                "com.google.android.youtube.download", "com.example.maps")), kept);
    }
}
