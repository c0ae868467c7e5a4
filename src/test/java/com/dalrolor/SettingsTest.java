/*
 * Robolectric tests of MainActivity's settings controls. Clicks on switches and radio buttons
 * write to the "USER" shared preferences and to static fields in ProxyConfig and LocalVpnService,
 * and a fresh MainActivity restores both from those preferences. Other tests check that controls
 * refuse touches while the V2Ray flag is up, that the ping sweep passes an undecodable vmess link,
 * and that a chosen area's link becomes LocalVpnService.ProxyUrl on the next power tap.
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
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrolor.activity.MainActivity;
import com.dalrolor.vpn.core.LocalVpnService;
import com.dalrolor.vpn.core.ProxyConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One hour in milliseconds, the unit of LocalVpnService.VPN_USE_TIME_MAX.
     */
    private static final long HOUR = 1000L * 60 * 60;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    @Test
    public void choicesApplyAreSavedAndRestored() {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        SharedPreferences user = app.getSharedPreferences("USER", Context.MODE_PRIVATE);

        // Turning the PAC switch off sets global mode and saves IsPac as false; the getBoolean
        // defaults of true prove the values were written.
        main.findViewById(R.id.scPacSwitch).performClick();
        main.findViewById(R.id.scBackgroundSwitch).performClick();
        assertTrue(ProxyConfig.Instance.globalMode);
        assertFalse(user.getBoolean("IsPac", true));
        assertFalse(user.getBoolean("IsBackground", true));

        // Four hours gives 4 × 3 600 000 ms and Forever gives -1. Once IsFakeForever is stored as
        // true, Forever gives four hours instead.
        main.findViewById(R.id.rbFourHour).performClick();
        assertEquals(4 * HOUR, LocalVpnService.VPN_USE_TIME_MAX);
        main.findViewById(R.id.rbForever).performClick();
        assertEquals(-1, LocalVpnService.VPN_USE_TIME_MAX);
        main.findViewById(R.id.rbTwoHour).performClick();
        assertEquals(2 * HOUR, LocalVpnService.VPN_USE_TIME_MAX);
        user.edit().putBoolean("IsFakeForever", true).commit();
        main.findViewById(R.id.rbForever).performClick();
        assertEquals(4 * HOUR, LocalVpnService.VPN_USE_TIME_MAX);

        // Power saving stores BatteryMode 1 in the preferences and in the static field.
        main.findViewById(R.id.rbPowerSaving).performClick();
        assertEquals(1, user.getInt("BatteryMode", 0));
        assertEquals(1, LocalVpnService.BATTERY_MODE);
        main.findViewById(R.id.rbHorse).performClick();
        assertEquals("horse", user.getString("SoundEffect", ""));
        controller.pause().stop().destroy();

        // The statics are cleared before the restart, so the checks that follow can pass only if
        // the new screen reads them back from the preferences.
        ProxyConfig.Instance.globalMode = false;
        LocalVpnService.BATTERY_MODE = 0;
        controller = TestSupport.startMain();
        main = controller.get();
        assertFalse(checked(main, R.id.scPacSwitch));
        assertTrue(ProxyConfig.Instance.globalMode);
        assertFalse(checked(main, R.id.scBackgroundSwitch));
        assertTrue(checked(main, R.id.rbPowerSaving));
        assertEquals(1, LocalVpnService.BATTERY_MODE);
        assertTrue(checked(main, R.id.rbHorse));
        controller.pause().stop().destroy();
    }

    /**
     * Sends a down and an up event 10 ms apart at (1,1). It returns true only when the view takes
     * both events, then idles 500 ms so any toast is posted.
     */
    private static boolean touch(View view) {
        boolean down = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        boolean up = view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(500);
        return down && up;
    }

    @Test
    public void controlsAreLockedWhileConnected() {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        // Setting the static flag stands in for a live V2Ray connection. The touched switch then
        // shows a toast and stays checked.
        MainActivity.isV2rayRunning = true;

        assertTrue(touch(main.findViewById(R.id.scPacSwitch)));
        assertEquals(main.getString(R.string.ma_pac_no_touch), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(main, R.id.scPacSwitch));

        assertTrue(touch(main.findViewById(R.id.layoutCustomTimeFloat)));
        assertEquals(main.getString(R.string.ma_time_no_touch), ShadowToast.getTextOfLatestToast());
        // Cleared before teardown because the flag is static and would carry into later tests.
        MainActivity.isV2rayRunning = false;
        controller.pause().stop().destroy();
    }

    @Test
    public void pingSweepPassesAnUndecodableAreaAndPingsVmessByItsAddress() throws Exception {
        JSONObject config = TestSupport.shippedConfig();
        JSONObject area = config.getJSONArray("vpnAreaList").getJSONObject(1);
        String unnamed = "{\"v\":\"2\",\"ps\":\"\",\"add\":\"127.0.0.1\",\"port\":\"10086\",\"id\":\"b831381d-6324-4d53-ad4f-8cda48b30811\"}";
        // The first area holds a vmess link that is not Base64. The second holds a Base64 vmess
        // JSON with an empty ps remark and a local add address.
        config.put("vpnAreaList", new JSONArray()
                .put(new JSONObject(area.toString()).put("vpnKeyAddressList", new JSONArray().put("vmess://not-base64")))
                .put(new JSONObject(area.toString()).put("vpnKeyAddressList", new JSONArray()
                        .put("vmess://" + Base64.getEncoder().encodeToString(unnamed.getBytes(StandardCharsets.UTF_8))))));
        TestSupport.saveConfig(config);
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        RecyclerView rv = main.findViewById(R.id.rvArea);
        // Tapping the header row expands the area list so that area rows get view holders.
        tap(rv.findViewHolderForAdapterPosition(0).itemView);

        // The second area is pinged at its address, though the first never decodes and its
        // remark is empty. No ping here, so it shows as lagging.
        TextView ping = rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.txtPing);
        // Waits up to 5 s for the ping text to show the lagging string, since nothing answers at
        // that address.
        waitFor(() -> ping.getText().toString().equals(main.getString(R.string.ma_lag)), 5000);
        controller.pause().stop().destroy();
    }

    @Test
    public void chosenAreaIsUsedByTheNextConnection() {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        RecyclerView rv = main.findViewById(R.id.rvArea);

        tap(rv.findViewHolderForAdapterPosition(0).itemView);
        // One tap expands the list to five items, and the header's expand text switches to the
        // collapse wording.
        assertEquals(5, rv.getAdapter().getItemCount());
        TextView expand = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtExpand);
        assertEquals(main.getString(R.string.ma_click_less), expand.getText().toString());

        View row = rv.findViewHolderForAdapterPosition(2).itemView;
        String rowTitle = ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
        row.performClick();
        idle(500);
        // The row at position 2 selects area index 0. The header then shows "Local One", and the
        // toast joins the choose string and the row title with a space.
        assertEquals(0, MainActivity.selectedAreaIndex);
        TextView header = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtTitle);
        assertEquals("Local One", header.getText().toString().trim());
        assertEquals(main.getString(R.string.ma_choose) + " " + rowTitle, ShadowToast.getTextOfLatestToast());

        // A null prepare result means consent is already given, so the power tap starts the
        // service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        tap(main.findViewById(R.id.imgPower));
        assertEquals(LocalVpnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("ss:aes-256-cfb:local-secret@127.0.0.1:8388", LocalVpnService.ProxyUrl);
        // Lowered because the service was never run and the static flag would leak into other
        // tests.
        LocalVpnService.IsRunning = false;
        controller.pause().stop().destroy();
    }
}
