package dev.metro2033.launcher;

import android.app.Activity;

// SKELETON (lead): API only, so that the tree compiles; the engine-window issue (7) replaces it.
public class EngineInputActivity extends Activity {
    boolean rendererFullscreen(boolean fullscreen) { return false; }
    void rendererSize(int width, int height) {}
    int[] probeTargets() { return null; }
}
