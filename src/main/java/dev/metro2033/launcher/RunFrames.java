package dev.metro2033.launcher;

/** Interprets frame-counter values into a run's frames-played figure and
 *  shutdown kind. When nothing is confirmed the value is -1. */
final class RunFrames {
    private RunFrames() {}

    /** @param start frame count observed at launch, -1 = unseen
     *  @param cap   frame count at run end
     *  @param guest frame count reported by the engine itself
     *  @return the run's frames, or -1 when nothing is confirmed */
    static long count(long start, long cap, long guest) {
        // Example: start 120 and cap 5120 give 5000. An unseen start or a count that went
        // backwards falls back to the engine's own counter.
        if (start >= 0 && cap >= start) return cap - start;     // device-observed
        return guest > 0 ? guest : -1;                          // engine-reported counter
    }

    /** The report's shutdown kind for a run.
     *  @param frames -1 = unmeasurable        @param clean graceful engine exit */
    static String kind(long frames, boolean clean) {
        if (frames < 0) return clean ? "unconfirmed" : "fatal"; // unmeasured: exit decides
        if (frames == 0) return "no_menu"; // never reached a menu/loading
        if (clean) return "ok";            // frames played + graceful shutdown
        // An unclean exit after fewer than 100 frames counts as never reaching a menu.
        return frames < 100 ? "no_menu" : "fatal";
    }
}
