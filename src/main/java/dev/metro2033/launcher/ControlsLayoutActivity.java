package dev.metro2033.launcher;

import android.app.Activity;

// SKELETON (lead): so that the tree compiles; the tactical-controls issue (8) replaces it.
public final class ControlsLayoutActivity extends Activity {
}
