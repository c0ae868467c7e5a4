/*
 * Covers the other-devices tab and the per-device guide screen. Tab tests open MainActivity and
 * move the pager to page 1. They then check the generated share code, the copy button with and
 * without a device list, and the intents of the three device buttons. The guide test builds
 * OtherDeviceActivity for index 0 directly and checks its link tap, its long-press copy and its
 * back button.
 */
package com.dalrolor;

import static com.dalrolor.TestSupport.idle;
import static com.dalrolor.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalrolor.activity.MainActivity;
import com.dalrolor.activity.OtherDeviceActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class OtherDevicesTest {
    /**
     * The link that the first row of the iOS guide must open and copy.
     */
    private static final String IOS_LINK = "https://support.apple.com/HT201389";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read after copy actions to see what the screen placed on the clipboard.
     */
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void openTab() {
        controller = TestSupport.startMain();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        idle(500);
    }

    @Test
    public void shareCodeHidesPasswordAndCopies() {
        openTab();
        TextView code = main.findViewById(R.id.txtSSaddress);
        tap(main.findViewById(R.id.layoutGetSSAddress));
        String text = code.getText().toString();
        assertTrue(text, text.matches("ss://[A-Za-z0-9_-]+"));
        String plain = new String(Base64.getUrlDecoder().decode(text.substring(5)), StandardCharsets.UTF_8);
        assertTrue(plain, plain.matches("aes-256-cfb:[^@]+@127\\.0\\.0\\.1:8388"));
        assertFalse(plain.contains("local-secret"));

        tap(main.findViewById(R.id.txtCopy));
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.ma_od_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyDeviceListGivesFailureTextNotCopied() throws Exception {
        // An empty device list leaves nothing to share. The code shows the failure text, and
        // copying leaves the clipboard empty while repeating the failure toast.
        StartTest.writeConfig("otherDeviceList", new JSONArray());
        openTab();
        TextView code = main.findViewById(R.id.txtSSaddress);
        tap(main.findViewById(R.id.layoutGetSSAddress));
        assertEquals(app.getString(R.string.ma_od_failed), code.getText().toString());
        tap(main.findViewById(R.id.txtCopy));
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(app.getString(R.string.ma_od_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceButtonsOpenTheirGuides() {
        openTab();
        int[] buttons = {R.id.layoutIos, R.id.layoutPc, R.id.layoutMac};
        for (int i = 0; i < buttons.length; i++) {
            tap(main.findViewById(buttons[i]));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(OtherDeviceActivity.class.getName(), next.getComponent().getClassName());
            // The buttons map in order to indexes 0, 1 and 2, passed in the otherDeviceIndex extra
            // that the guide screen reads.
            assertEquals(i, next.getIntExtra("otherDeviceIndex", -1));
        }
    }

    @Test
    public void iosGuideOpensAndCopiesLinkThenGoesBack() {
        Intent intent = new Intent(app, OtherDeviceActivity.class).putExtra("otherDeviceIndex", 0);
        ActivityController<OtherDeviceActivity> guideController = Robolectric.buildActivity(OtherDeviceActivity.class, intent).setup();
        OtherDeviceActivity guide = guideController.get();
        idle(500);
        assertEquals(app.getString(R.string.ma_od_ios), ((TextView) guide.findViewById(R.id.txtTitle)).getText().toString());
        RecyclerView list = guide.findViewById(R.id.recyclerView);
        // The iOS guide lists ten rows, and row 0 holds the link.
        assertEquals(10, list.getAdapter().getItemCount());
        TextView link = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtLink);

        tap(link);
        // A tap opens the link with a VIEW intent, while a long press copies it instead.
        Intent view = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(IOS_LINK), view.getData());

        link.performLongClick();
        // The longer idle lets the long-press handler finish writing the clipboard and showing its
        // toast.
        idle(1000);
        assertEquals(IOS_LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.ma_od_copied), ShadowToast.getTextOfLatestToast());

        tap(guide.findViewById(R.id.imgBack));
        assertTrue(guide.isFinishing());
        guideController.pause().stop().destroy();
    }
}
