// Plain stand-in for the swipe-back base activity: an ordinary AppCompatActivity, no swipe gesture.
package me.imid.swipebacklayout.lib.a;

import androidx.appcompat.app.AppCompatActivity;

public class a_2 extends AppCompatActivity {
}
