package dev.metro2033.launcher;

import java.util.Arrays;

/**
 * Sampled scene touch state.
 * Holds are accumulated as durations between samples; press edges are
 * recorded when a bit goes from released to held.
 */
final class SceneTouchInput {
    /**
     * Index i is bit (1 << i) in the masks passed to set and cancel.
     */
    private final long[] duration = new long[6]; // +forward, -forward, -right, +right, +up, -up
    private int pressed, held;
    private long last;
    private boolean initialized;

    static final class Sample {
        final float forwardSeconds;
        final float rightSeconds;
        final float verticalSeconds;
        final int held;
        final int pressed;

        Sample(long[] duration, int held, int pressed) {
            // Example: forward held 50 ms and back 20 ms give 0.03 s. The durations are in
            // nanoseconds.
            forwardSeconds = (duration[0] - duration[1]) * 1e-9f;
            rightSeconds = (duration[3] - duration[2]) * 1e-9f;
            verticalSeconds = (duration[4] - duration[5]) * 1e-9f;
            this.held = held;
            this.pressed = pressed;
        }
    }

    private void advance(long now) {
        if (initialized) {
            // Clamped so a clock that steps backwards adds no time.
            long elapsed = Math.max(0, now - last);
            for (int action = 0; action < 6; action++)
                if ((held & (1 << action)) != 0)
                    duration[action] = Math.min(100_000_000L, duration[action] + elapsed);
        }
        last = now;
        initialized = true;
    }

    synchronized void set(int action, boolean active, long now) {
        advance(now);
        if (active) {
            // A press edge is recorded only on a released-to-held change. It stays latched until
            // the next sample.
            if ((held & action) == 0) pressed |= action;
            held |= action;
        } else held &= ~action;
    }

    /** Remove holds without recording a press edge or keeping their time. */
    synchronized void cancel(int actions, long now) {
        advance(now); held &= ~actions; pressed &= ~actions;
        for (int action = 0; action < 6; action++)
            if ((actions & (1 << action)) != 0) duration[action] = 0;
    }

    /** Drop all holds, presses and accumulated time. */
    synchronized void reset(long now) {
        // last is re-based to now, so time before the reset is never counted.
        pressed = 0; held = 0; Arrays.fill(duration, 0); last = now; initialized = true;
    }

    synchronized Sample sample(long now) {
        advance(now);
        Sample result = new Sample(duration, held, pressed);
        // Durations and press edges are consumed by each sample.
        Arrays.fill(duration, 0); pressed = 0;
        // held is persistent state, not a per-poll event.
        return result;
    }
}
