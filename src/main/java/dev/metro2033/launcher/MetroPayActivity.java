package dev.metro2033.launcher;

import android.app.Activity;

// SKELETON (lead): so that the tree compiles; the pay/shop issue (4) replaces it.
public final class MetroPayActivity extends Activity {
}
