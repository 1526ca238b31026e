package dev.metro2033.launcher;

// SKELETON (lead): API only, so that the tree compiles; the engine-window issue (7) replaces it.
public final class EngineGameInputActivity extends EngineInputActivity {
    static Class<? extends EngineInputActivity> forDevice(String device, String model, int sdk) { return EngineGameInputActivity.class; }
}
