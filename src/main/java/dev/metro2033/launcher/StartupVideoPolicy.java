package dev.metro2033.launcher;

final class StartupVideoPolicy {
    private boolean menuInitialized;

    /** Release blanket only after the engine has rendered a main menu. */
    boolean update(boolean blanketActive, boolean menuFrame) {
        // Latched: after one menu frame the blanket is never held again.
        if (menuFrame) menuInitialized = true;
        return blanketActive && !menuInitialized;
    }
}
