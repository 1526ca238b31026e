/*
 * Gives scene input a millisecond clock that starts at zero and advances only while the activity
 * is resumed and the scene is ready. pause, resume and setSceneReady each set one flag and call
 * update, which adds every stopped interval to pausedDuration.
 */
package dev.metro2033.launcher;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/**
 * Monotonic clock for scene input.
 * Time elapses only while the activity is resumed and the scene is ready.
 */
final class SceneGameClock {
    private final LongSupplier realtime;
    private final long origin;
    private boolean activityResumed, sceneReady;
    /**
     * pausedAt is -1 while the clock runs; otherwise it holds the realtime at which the clock
     * stopped.
     */
    private long pausedAt, pausedDuration;

    SceneGameClock() { this(() -> SystemClock.elapsedRealtime()); }

    SceneGameClock(LongSupplier realtime) {
        this.realtime = realtime;
        origin = realtime.getAsLong();
        // Both flags start false, so the clock starts stopped and reads zero until resume and
        // setSceneReady(true) have both been called.
        pausedAt = origin;
    }

    synchronized long now() {
        long effective = pausedAt >= 0 ? pausedAt : realtime.getAsLong();
        // Example: origin 1000, stopped from 1000 to 1500, realtime 2000, so 2000 - 1000 - 500 =
        // 500.
        return Math.max(0, effective - origin - pausedDuration);
    }

    private void update() {
        if (activityResumed && sceneReady) {
            if (pausedAt >= 0) {
                pausedDuration += realtime.getAsLong() - pausedAt;
                pausedAt = -1;
            }
        } else if (pausedAt < 0) pausedAt = realtime.getAsLong();
    }

    synchronized void pause() { activityResumed = false; update(); }

    synchronized void resume() { activityResumed = true; update(); }

    synchronized void setSceneReady(boolean ready) { sceneReady = ready; update(); }
}
