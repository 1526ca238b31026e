/*
 * Toggles a key every 80 ms while running: start presses the key and schedules the first toggle,
 * each tick flips the key state and reschedules, and stop cancels the pending tick and releases
 * the key if it is pressed.
 */
package dev.metro2033.launcher;

final class RepeatedAction {
    interface Key { void set(boolean pressed); }
    interface Scheduler {
        void later(Runnable callback, long delayMillis);
        void cancel(Runnable callback);
    }

    private final Scheduler scheduler;
    private final Key key;
    /**
     * One fixed Runnable instance, so cancel receives the same object that later was given.
     */
    private final Runnable pulse = this::tick;
    private boolean running, down;

    RepeatedAction(Scheduler scheduler, Key key) {
        this.scheduler = scheduler;
        this.key = key;
    }

    void start() {
        if (running) return;
        running = true;
        down = true;
        key.set(true);
        scheduler.later(pulse, 80);
    }

    private void tick() {
        if (!running) return;
        down = !down;
        key.set(down);
        if (running) scheduler.later(pulse, 80);
    }

    void stop() {
        running = false;
        scheduler.cancel(pulse);
        if (down) key.set(false);
        down = false;
    }
}
