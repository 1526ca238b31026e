package dev.metro2033.launcher;

// SKELETON (lead): API only, so that the tree compiles; the aim-assist issue (9) replaces it.
final class AimAssist implements GameState.FrameListener {
    volatile boolean enabled;
    volatile float strength;
    void touchAim(boolean down) {}
    void touchFire(boolean down) {}
    void padAim(boolean down) {}
    void padFire(boolean down) {}
    float lookScale(float dx, float dy, float dt) { return 1f; }
    void userLook(float dx, float dy) {}
    @Override public void onFrame(GameState next) {}
}
