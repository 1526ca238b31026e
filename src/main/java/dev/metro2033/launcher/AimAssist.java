package dev.metro2033.launcher;

import android.os.SystemClock;
import android.util.Log;

/**
 * Aim assist of the touch and gamepad controls. Friction slows the user's look while the view lies
 * on a target. While aiming or firing, each GameState frame turns the view a little toward the
 * nearest target's aim point and follows that target as it moves. A look away from the target
 * hands the view back to the user.
 */
final class AimAssist implements GameState.FrameListener {
    /** MetroControls' gyro turns about 520 look pixels per radian; the pull uses the same scale. */
    private static final float PIXELS_PER_RADIAN = 520f;
    // A frame older than this no longer tells where the view is.
    private static final long STALE_MS = 250;
    // The pull stays off this long after the last look away from the target.
    private static final long SUSPEND_MS = 400;
    // A target is pulled toward only while its aim point lies this close to its own edge.
    private static final float CONE = 0.15f;
    // Friction at full strength takes 60 % off the look, so the scale never reaches 0.
    private static final float FRICTION = 0.6f;
    // Share of the remaining error closed per second and the fastest turn in radians per second,
    // both at full strength.
    private static final float PULL_RATE = 5f, MAX_TURN = 1.2f;

    volatile boolean enabled;
    volatile float strength;
    private volatile boolean touchAim, touchFire, padAim, padFire;
    private volatile long resumeAt;
    private volatile Sight sight;
    // Sub-pixel remainders of the pull, so a slow pull is not lost to rounding. GameState's thread
    // only, like the lock.
    float restX, restY;
    private int lock;
    private float lockYaw, lockPitch;

    /**
     * What the last frame saw, replaced whole so that the main thread never reads half of two
     * frames: whether the view lay on a target, and the look (in pixels) to the picked target.
     */
    private static final class Sight {
        final long at;
        final boolean over;
        final float toX, toY;
        Sight(long at, boolean over, float toX, float toY) {
            this.at = at; this.over = over; this.toX = toX; this.toY = toY;
        }
    }

    void touchAim(boolean down) { touchAim = down; }
    void touchFire(boolean down) { touchFire = down; }
    void padAim(boolean down) { padAim = down; }
    void padFire(boolean down) { padFire = down; }
    private boolean held() { return touchAim || touchFire || padAim || padFire; }

    /** Only the pull needs GameState's fast frames; friction does with its regular ones. */
    @Override public boolean wantsFrames() { return enabled && held(); }

    float lookScale(float dx, float dy, float dt) {
        Sight s = sight;
        if (!enabled || s == null || !s.over || SystemClock.uptimeMillis() - s.at > STALE_MS) return 1f;
        return Math.max(1f - FRICTION, 1f - FRICTION * strength);
    }

    /** A look with any part away from the picked target suspends the pull: the user wins. */
    void userLook(float dx, float dy) {
        Sight s = sight;
        if (s != null && dx * s.toX + dy * s.toY < 0) resumeAt = SystemClock.uptimeMillis() + SUSPEND_MS;
    }

    @Override public void onFrame(GameState g) {
        long now = SystemClock.uptimeMillis();
        Sight before = sight;
        // The engine's world is left-handed with y up: yaw grows toward +x, the way a look to the
        // right turns; pitch grows upward, while a positive look dy turns down.
        float yaw = (float) Math.atan2(g.dirX, g.dirZ);
        float pitch = (float) Math.atan2(g.dirY, Math.hypot(g.dirX, g.dirZ));
        if (lock != 0 && !g.hasTarget(lock)) lock = 0;
        boolean over = false;
        int pick = -1;
        float best = Float.MAX_VALUE, pickYaw = 0, pickPitch = 0;
        for (int i = 0; i < g.targetCount; i++) {
            int k = i * 3;
            // tBody holds per class the aim point's height over the position, the height and the
            // radius.
            float x = g.tPos[k] - g.eyeX, y = g.tPos[k + 1] + g.tBody[k] - g.eyeY, z = g.tPos[k + 2] - g.eyeZ;
            double flat = Math.hypot(x, z), far = Math.hypot(flat, y);
            float ty = (float) Math.atan2(x, z), tp = (float) Math.atan2(y, flat);
            float ex = wrap(ty - yaw), ep = tp - pitch, off = (float) Math.hypot(ex, ep);
            float wide = (float) Math.atan2(g.tBody[k + 2], far);
            over |= Math.abs(ex) < wide && Math.abs(ep) < Math.atan2(g.tBody[k + 1] / 2, far);
            // A locked target is kept while it stays near; otherwise the nearest one is picked.
            if (off < CONE + wide && (g.tKey[i] == lock || lock == 0 && off < best)) {
                pick = i; best = off; pickYaw = ty; pickPitch = tp;
            }
        }
        Sight next = pick < 0 ? new Sight(now, over, 0, 0) : new Sight(now, over,
                wrap(pickYaw - yaw) * PIXELS_PER_RADIAN, (pitch - pickPitch) * PIXELS_PER_RADIAN);
        sight = next;
        int key = pick >= 0 && enabled && held() && now >= resumeAt ? g.tKey[pick] : 0;
        if (key != 0 && key != lock) Log.i("MetroAimAssist", "lock " + g.targetName(pick));
        // After a gap the time step is unknown and the view may have jumped, so that frame only
        // looks.
        if (key != 0 && before != null && now - before.at <= STALE_MS) {
            float dt = (now - before.at) / 1000f, power = strength;
            float close = Math.min(1f, PULL_RATE * power * dt);
            float turnX = next.toX * close, turnY = next.toY * close;
            // Tracking: the view follows as far as the locked target's bearing moved.
            if (key == lock) {
                turnX += wrap(pickYaw - lockYaw) * PIXELS_PER_RADIAN;
                turnY += (lockPitch - pickPitch) * PIXELS_PER_RADIAN;
            }
            float cap = MAX_TURN * power * dt * PIXELS_PER_RADIAN, size = (float) Math.hypot(turnX, turnY);
            if (size > cap) { turnX *= cap / size; turnY *= cap / size; }
            restX += turnX;
            restY += turnY;
            int sx = (int) restX, sy = (int) restY;
            restX -= sx;
            restY -= sy;
            if (sx != 0 || sy != 0) EngineInputWindow.look(sx, sy);
        }
        lock = key; lockYaw = pickYaw; lockPitch = pickPitch;
    }

    private static float wrap(float angle) {
        return (float) (angle - 2 * Math.PI * Math.rint(angle / (2 * Math.PI)));
    }
}
