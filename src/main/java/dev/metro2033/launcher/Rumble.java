package dev.metro2033.launcher;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

/**
 * Rumble out: maps game state to haptics. While a physical pad is in use, the
 * guest's force-feedback output is forwarded to the pad motor (or the phone if
 * the pad has none). Without a pad, gunfire and health drops pulse the phone.
 * All of it can be turned off through {@link #enabled}.
 */
final class Rumble {
    private final Context context;
    /** Settings toggle for all haptic feedback (phone + pad). */
    volatile boolean enabled = true;
    private Vibrator phone;
    private String weapon = "";
    private int mag = -1;
    private float hp = -1f, hpMax = 0f;
    private long lastShotMs;
    private boolean bridgeMissing;
    /** Last motor-command sequence read from the engine. */
    private long motorSeq = -1;
    /** True while a nonzero motor level is being forwarded. */
    private boolean motorOn;

    /**
     * Only the application context is kept, so this object never holds an activity alive.
     */
    Rumble(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Looked up lazily and cached once non-null. A null result is looked up again on the next
     * call.
     */
    private Vibrator phone() {
        if (phone == null) {
            // VibratorManager exists from API 31; older releases expose the Vibrator service
            // directly.
            if (Build.VERSION.SDK_INT >= 31) {
                android.os.VibratorManager vm = context.getSystemService(android.os.VibratorManager.class);
                phone = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                phone = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
        }
        return phone;
    }

    private static Vibrator pad() {
        int id = GamepadInput.padDeviceId;
        // The pad counts only if it was used within the last 10 seconds.
        if (id < 0 || SystemClock.uptimeMillis() - GamepadInput.padUsedMs > 10_000) return null;
        android.view.InputDevice d = android.view.InputDevice.getDevice(id);
        if (d == null) return null;
        Vibrator v = Build.VERSION.SDK_INT >= 31
                ? d.getVibratorManager().getDefaultVibrator() : d.getVibrator();
        return (v != null && v.hasVibrator()) ? v : null;
    }

    /** Whether a physical pad was used recently. */
    private static boolean padActive() {
        return GamepadInput.padDeviceId >= 0
            && SystemClock.uptimeMillis() - GamepadInput.padUsedMs < 10_000;
    }

    /** One-shot pulse; falls back to the default amplitude when the vibrator has no amplitude control. */
    private static void pulse(Vibrator v, long ms, int amplitude) {
        if (v == null || !v.hasVibrator()) return;
        // Clamped to 1-255, the range createOneShot accepts for an explicit amplitude.
        int amp = Math.max(1, Math.min(255, amplitude));
        try { v.vibrate(VibrationEffect.createOneShot(ms,
            v.hasAmplitudeControl() ? amp : VibrationEffect.DEFAULT_AMPLITUDE)); }
        catch (RuntimeException ignored) {}
    }

    void onState(GameState s) {
        boolean pad = padActive();
        // --- physical pad: drive the motor from the guest's effects ---
        if (enabled && pad) forwardGame();
        else if (motorOn) stopMotor();
        // --- gunfire (off while a pad owns the motor) ---
        if (enabled && !pad && s.weaponClass.equals(weapon) && mag > 0 && s.ammoMag >= 0
                && s.ammoMag < mag && (mag - s.ammoMag) <= 3) shot(s.weaponClass);
        // Weapon and magazine are recorded on every call, even while disabled, so re-enabling
        // never compares against a stale reading.
        weapon = s.weaponClass; mag = s.ammoMag;
        // --- health drop of more than 1% of the maximum = something hit you ---
        float h = s.health;
        // Readings that are negative or 100000 and above are ignored and leave hp unchanged.
        if (h >= 0 && h < 100_000) {
            // hpMax is the highest health seen so far, so the 1% threshold scales with it.
            if (h > hpMax) hpMax = h;
            // Example: hpMax 100, hp 80, h 70 gives dent 0.1, a 120 ms pulse at amplitude 180.
            if (enabled && !pad && hp > 0 && h < hp - hpMax * 0.01f) {
                // Size of the drop drives both length (60-260 ms) and amplitude.
                float dent = (hp - h) / Math.max(hpMax, 0.001f);
                pulse(phone(), (long) Math.min(260, 60 + dent * 600), (int) Math.min(255, 110 + dent * 700));
            }
            hp = h;
        }
    }

    private void shot(String cls) {
        long now = SystemClock.uptimeMillis();
        // lastShotMs moves on every shot, so "rapid" means less than 200 ms since the previous
        // detected shot.
        boolean rapid = (now - lastShotMs) < 200; lastShotMs = now;
        Vibrator v = phone();
        // HEAVY — shotguns
        if (cls.contains("duplet") || cls.contains("uboynicheg") || cls.contains("shotgun")
         || cls.contains("abzac"))
            pulse(v, 70, 255);
        // HEAVIEST — hellbreath, railgun, volt
        else if (cls.contains("hellbreath") || cls.contains("railgun") || cls.contains("volt"))
            pulse(v, 90, 255);
        // MEDIUM — revolver
        else if (cls.contains("revolver"))
            pulse(v, 45, 230);
        // SOFT — tihar, helsing
        else if (cls.contains("tihar") || cls.contains("helsing"))
            pulse(v, 30, 130);
        // DEFAULT — everything else (lighter still for rapid fire)
        else
            pulse(v, rapid ? 18 : 28, rapid ? 150 : 190);
    }

    /** Forward the guest's force-feedback output as a 70 ms pulse whose
     *  amplitude follows the stronger of the two motors (the weak motor
     *  weighted at 75%). The packed word holds the strong level in bits 0-15,
     *  the weak level in bits 16-31 and a command sequence above that. */
    private void forwardGame() {
        if (bridgeMissing) return;
        long packed;
        try { packed = EngineInputWindow.rumble(); }
        catch (UnsatisfiedLinkError e) { bridgeMissing = true; return; }
        // Example: strong 0x4000 and weak 0x8000 give max(16384, 24576), so the level is
        // round(24576 / 65535 * 255) = 96.
        int strong = (int) (packed & 0xFFFF), weak = (int) ((packed >>> 16) & 0xFFFF);
        long seq = packed >>> 32;
        if (seq == 0) return;               // guest hasn't rumbled yet
        motorSeq = seq;
        int lvl = Math.round(Math.max(strong, weak * 0.75f) / 65535f * 255f);
        // Levels under 8 count as motor off.
        if (lvl >= 8) {
            // Prefer the pad's motor; fall back to the phone.
            Vibrator v = pad();
            pulse(v != null ? v : phone(), 70, lvl);
            motorOn = true;
        } else if (motorOn) stopMotor();
    }

    private void stopMotor() {
        motorOn = false;
        Vibrator v = pad();
        // Both are cancelled because the last pulse may have gone to either one.
        try { if (v != null) v.cancel(); if (phone() != null) phone().cancel(); }
        catch (RuntimeException ignored) {}
    }
}
