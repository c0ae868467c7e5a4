/*
 * Robolectric tests of where startup leads. TestSupport.launch runs LauncherActivity and returns
 * the intent it started, or null. Each test changes config.json first, through writeConfig or by
 * writing bytes, and then checks the next screen, the extras, the error toast or the announcement
 * dialog.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalrolor.activity.LauncherActivity;
import com.dalrolor.activity.MainActivity;
import com.dalrolor.activity.TempUpdateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Saves the shipped config with the given key/value pairs changed, where LauncherActivity reads first. */
    static void writeConfig(Object... keyValues) throws Exception {
        // Pairs are read two at a time, as in ("announceVersion", 2). An odd count fails at
        // keyValues[i + 1], and a key that is not a String fails its cast.
        JSONObject config = TestSupport.shippedConfig();
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put((String) keyValues[i], keyValues[i + 1]);
        }
        TestSupport.saveConfig(config);
    }

    @Test
    public void startOpensMainWithConfigAreas() {
        Intent next = TestSupport.launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals(Arrays.asList("Local One", "Local Two", "Local Three"),
                MainActivity.areas.stream().map(a -> a.nameEnglish).collect(Collectors.toList()));
        main.pause().stop().destroy();
    }

    @Test
    public void tempUpdateCodeOpensTempUpdateScreen() throws Exception {
        // A temp update code sends startup to TempUpdateActivity, carrying the code and the apk
        // URL as extras.
        writeConfig("tempUpdateConnectCode", "T-CODE", "apkUrl", "https://example.com/app.apk");
        Intent next = TestSupport.launch();
        assertEquals(TempUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("T-CODE", next.getStringExtra("tempUpdateConnectCode"));
        assertEquals("https://example.com/app.apk", next.getStringExtra("apkUrl"));
    }

    @Test
    public void unreadableConfigShowsErrorAndStartsNothing() throws Exception {
        // Text that is not JSON makes launch return null and show the config error toast.
        Files.write(new File(app.getFilesDir(), "config.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertNull(TestSupport.launch());
        assertEquals(app.getString(R.string.la_config_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configWithoutAreasStopsInsteadOfBouncing() throws Exception {
        // With no areas, MainActivity sends the user back to LauncherActivity, which then starts
        // nothing and shows the error. Startup therefore stops instead of moving back and forth
        // between the two screens.
        writeConfig("vpnAreaList", new JSONArray());
        ActivityController<MainActivity> main = TestSupport.startMain();
        Intent back = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class, back).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.la_config_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void announcementShownOncePerVersion() throws Exception {
        ActivityController<MainActivity> first = TestSupport.startMain();
        // The first start shows a dialog whose title contains "Welcome".
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(((TextView) shown.findViewById(R.id.alertTitle)).getText().toString().contains("Welcome"));
        shown.dismiss();
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = TestSupport.startMain();
        // The latest dialog is still the dismissed one, so the second start with the same version
        // shows none.
        assertSame(shown, ShadowDialog.getLatestDialog());
        // A second start replaces the areas rather than adding them again.
        assertEquals(3, MainActivity.areas.size());
        second.pause().stop().destroy();

        // Raising announceVersion to 2 makes the next start show a new dialog.
        writeConfig("announceVersion", 2);
        ActivityController<MainActivity> third = TestSupport.startMain();
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        third.pause().stop().destroy();
    }
}
