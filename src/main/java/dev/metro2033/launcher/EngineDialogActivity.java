package dev.metro2033.launcher;

import android.app.Activity;

// SKELETON (lead): so that the tree compiles; the engine-window issue (7) replaces it.
public class EngineDialogActivity extends Activity {
}
