/*
 * Starts LauncherActivity, follows the intent it sends and builds MainActivity from that intent.
 * It prints the status text, the tab titles and each loaded area, then draws the decor view into a
 * PNG.
 */
package com.dalrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.activity.LauncherActivity;
import com.dalrolor.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import host.ShadowPlayingSoundPool;
import host.ShadowVpnServiceBuilder;

/**
 * The start example: the host's part of starting the app. Starts LauncherActivity, follows the
 * intent it sends, prints what the main screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {ShadowVpnServiceBuilder.class, ShadowPlayingSoundPool.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup drives the activity through create, start and resume, so its hand-off intent is
        // recorded by the time it returns.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("LauncherActivity handed on to " + next.getComponent().getClassName());
        // Built from the launcher's own intent, so any extras it set reach the main screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted to the main looper, so the views are filled in before they are read and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = main.getWindow().getDecorView();
        System.out.println("Status: " + ((TextView) main.findViewById(R.id.txtStatus)).getText());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        for (MainActivity.VpnArea area : MainActivity.areas) {
            System.out.println("Area: " + area.nameEnglish + " - " + area.nameEnglishDescription + " " + area.addresses);
        }

        // The bitmap matches the decor view's laid-out size. Native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; FileOutputStream throws if
        // target/ does not exist.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
