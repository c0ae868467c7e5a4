// Plain stand-in for the swipe-back base activity: an ordinary AppCompatActivity, no swipe gesture.
package me.imid.swipebacklayout.lib.app;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {
}
