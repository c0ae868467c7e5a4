/*
 * Checks small main-screen actions under Robolectric with the ShadowPlayingSoundPool shadow
 * installed. The actions are the donation panel without billing, the share chooser, and the title
 * tap's surprise toast and Christmas snow. Each test resets shared state, starts MainActivity
 * through TestSupport, and tearDown destroys it.
 */
package com.dalrolor;

import static com.dalrolor.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalrolor.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.ShadowPlayingSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayingSoundPool.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start(), hence the check.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = TestSupport.startMain();
        main = controller.get();
    }

    @Test
    public void donationWithoutBillingSaysNotSupported() {
        start();
        tap(main.findViewById(R.id.txtDonate));
        // The support panel opens first. Tapping an item in it gives the not-supported toast,
        // since this run has no billing.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSupport).getVisibility());
        tap(main.findViewById(R.id.layoutPotatoChips));
        assertEquals(main.getString(R.string.ma_not_support_donate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsStoreLinkThroughChooser() {
        start();
        tap(main.findViewById(R.id.imgShare));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text travels inside the chooser as its EXTRA_INTENT. It is a plain-text SEND
        // whose Play Store link is built from this app's package name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
    }

    @Test
    public void titleTapGivesSurprise() {
        start();
        tap(main.findViewById(R.id.txtTitle));
        assertEquals(main.getString(R.string.ma_surprise), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void christmasTitleTapTogglesSnow() throws Exception {
        // The special text is written to config before the screen starts, so the hat shows at
        // launch. Each title tap then toggles the snow layer between VISIBLE and GONE.
        StartTest.writeConfig("specialTxt", "Christmas");
        start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgChristmasHat).getVisibility());
        View snow = main.findViewById(R.id.layoutSnow);
        tap(main.findViewById(R.id.txtTitle));
        assertEquals(View.VISIBLE, snow.getVisibility());
        assertEquals(main.getString(R.string.ma_surprise_christmas), ShadowToast.getTextOfLatestToast());
        tap(main.findViewById(R.id.txtTitle));
        assertEquals(View.GONE, snow.getVisibility());
    }
}
