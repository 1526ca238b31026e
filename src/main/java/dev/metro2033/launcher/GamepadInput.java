/*
 * Turns Android gamepad key and motion events into engine input along one of two paths, chosen
 * once by nativeMode(). On the native path, key() and motion() update a pad snapshot (button
 * bitmask, hat bits, trigger bytes, stick values) that push() sends whole to
 * EngineInputWindow.gamepad, while assistStick() reshapes the right stick through the current
 * screen's AimAssist and padLookTick repeats that every 16 ms. On the fallback path, buttons and
 * stick directions become scan-code key presses and mouse buttons, and lookTick turns the right
 * stick into relative look steps. Both ticks run on the main looper and share the same
 * unsynchronized fields as key() and motion(). release() drops everything held and detach() clears
 * the native pad.
 */
package dev.metro2033.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Interprets Android gamepad events and forwards them to the engine, either as a native pad state
 * or as synthesized keys and mouse buttons. Only gamepad sources enter this path.
 */
final class GamepadInput {
    /**
     * Hooks into the current screen; the defaults send look and fire straight to the engine, and a
     * null aimAssist() turns off stick reshaping and stops the native repeat tick.
     */
    interface Screen {
        default void gamepadLook(int dx, int dy) {
            EngineInputWindow.look(dx, dy);
        }

        default void gamepadFire(boolean pressed) {
            EngineInputWindow.mouseButton(0, pressed);
        }

        void gamepadAim(boolean pressed);

        default AimAssist aimAssist() {
            return null;
        }

        /**
         * Called on each fresh button press and whenever an axis passes its threshold.
         */
        void gamepadUsed();
    }

    /**
     * Source tag sent with every synthesized key, including the release sweep.
     */
    private static final int SRC = 0x100;

    // keyboard scan codes
    private static final int K_ESC = 1, K_Q = 16, K_W = 17, K_E = 18, K_R = 19, K_T = 20;
    private static final int K_PREV = 26, K_NEXT = 27;
    private static final int K_ENTER = 28, K_A = 30, K_S = 31, K_D = 32, K_F = 33, K_G = 34;
    private static final int K_SHIFT = 42, K_Z = 44, K_M = 50;
    private static final int K_N = 49;
    private static final int K_SPACE = 57;
    private static final int K_UP = 200, K_LEFT = 203, K_RIGHT = 205, K_DOWN = 208;

    /**
     * STICK_DEAD gates each left-stick axis on the fallback path, LOOK_DEAD each right-stick axis,
     * and PAD_DEAD the radial right-stick magnitude on the native path.
     */
    private static final float STICK_DEAD = 0.30f;
    private static final float LOOK_DEAD = 0.12f;
    private static final float PAD_DEAD = 0.26517534f;
    private static final float PAD_UNITS_PER_SEC = 600f;
    /**
     * Hysteresis pair: a pressed trigger at 0.40 stays pressed and is released only once it drops
     * below 0.30.
     */
    private static final float TRIGGER_ON = 0.45f;
    private static final float TRIGGER_OFF = 0.30f;
    private static final float LOOK_SPEED = 22f; // pixels per tick at full deflection; squared response

    // Xbox-layout bitmask shared with the native input bridge.
    private static final int XB_UP = 1, XB_DOWN = 2, XB_LEFT = 4, XB_RIGHT = 8, XB_START = 16,
            XB_BACK = 32, XB_LTHUMB = 64, XB_RTHUMB = 128, XB_LB = 256, XB_RB = 512,
            XB_A = 4096, XB_B = 8192, XB_X = 16384, XB_Y = 32768;

    /**
     * inGame selects in-game versus menu bindings on the fallback path; screen may return null, in
     * which case look, aim and fire go directly to the engine.
     */
    private final BooleanSupplier inGame;
    private final Supplier<Screen> screen;
    // METRO_GAMEPAD_KEYS=1 in the environment forces the key-synthesis fallback; resolved once.
    private Boolean nativeMode;
    /**
     * Held-state flags, so hold() sends only press and release transitions.
     */
    private boolean forward, strafeLeft, backward, strafeRight;
    private boolean hatUp, hatDown, hatLeft, hatRight;
    private boolean fire, aim;

    // Native path state, pushed to the engine as a whole pad (Xbox-style bitmask and axes).
    private int padButtons, padHat, padLt, padRt, padLx, padLy, padRx, padRy;
    /**
     * Set once push() has run; release() only pushes zeros and detach() only clears when this is
     * true, so a pad never sent is left untouched.
     */
    private boolean padSent;
    // Raw right-stick deflection; padRx/padRy carry the aim-assisted value sent to the engine.
    private float rawRx, rawRy;
    /**
     * nanoTime of the previous assistStick() call, 0 when no look is in progress.
     */
    private long padLookNs;
    /**
     * Bit 1 marks L2 and bit 2 marks R2 held as digital buttons; push() then reports that trigger
     * as 255.
     */
    private int padTriggerButtons;
    /**
     * Guards against posting padLookTick twice.
     */
    private boolean padLooking;
    /**
     * Uptime of the last gamepad event; volatile so readers on other threads see the latest value.
     */
    static volatile long padUsedMs;
    // -1 until a gamepad event has been seen.
    static volatile int padDeviceId = -1;

    // Fractional look carries: per-tick x² output is sub-pixel near zero deflection, so truncate
    // per tick and keep the remainder rather than rounding to jitter.
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * lookX and lookY hold the current right-stick deflection after the dead zone; the rest fields
     * carry the truncated fractions; looking prevents a second post of lookTick.
     */
    private float lookX, lookY, lookRestX, lookRestY;
    private boolean looking;
    private final Runnable lookTick = new Runnable() {
        @Override
        public void run() {
            // A centered stick stops the tick and drops the carried fractions, so the next
            // movement starts from zero.
            if (lookX == 0f && lookY == 0f) {
                looking = false;
                lookRestX = lookRestY = 0f;
                return;
            }
            // Example: lookX 0.5 gives 0.5 * 0.5 * 22 = 5.5, sending 5 and keeping 0.5; the next
            // tick gives 6.0 and sends 6. The int cast truncates toward zero, so -5.5 sends -5 and
            // keeps -0.5.
            float dx = lookX * Math.abs(lookX) * LOOK_SPEED + lookRestX;
            float dy = lookY * Math.abs(lookY) * LOOK_SPEED + lookRestY;
            int ix = (int) dx, iy = (int) dy;
            lookRestX = dx - ix;
            lookRestY = dy - iy;
            if (ix != 0 || iy != 0) {
                Screen s = screen.get();
                if (s != null) {
                    s.gamepadLook(ix, iy);
                } else {
                    EngineInputWindow.look(ix, iy);
                }
            }
            // Reposts itself at about 60 Hz until the stick centers; motion() posts only when the
            // tick is idle.
            handler.postDelayed(this, 16);
        }
    };

    // Re-applies aim assist every 16 ms while the right stick stays outside the dead zone.
    private final Runnable padLookTick = new Runnable() {
        @Override
        public void run() {
            // Also stops once native mode has been turned off, such as after a failed push().
            if (Math.hypot(rawRx, rawRy) > PAD_DEAD && nativeMode != null && nativeMode) {
                assistStick();
                push();
                handler.postDelayed(this, 16);
            } else {
                padLooking = false;
                padLookNs = 0L;
            }
        }
    };

    GamepadInput(BooleanSupplier inGame, Supplier<Screen> screen) {
        this.inGame = inGame;
        this.screen = screen;
    }

    private boolean nativeMode() {
        // Resolved lazily and cached; the probe is the same call detach() uses to clear the pad,
        // and its result decides native mode.
        if (nativeMode == null) {
            String v = System.getenv("METRO_GAMEPAD_KEYS");
            nativeMode = !"1".equals(v) && EngineInputWindow.gamepad(false, 0, 0, 0, 0, 0, 0, 0);
        }
        return nativeMode;
    }

    private void push() {
        // Hat bits reuse the D-pad button values, so the D-pad sets the same bits whether it
        // arrives as keys or as hat axes.
        int buttons = padButtons | padHat;
        // A digital L2/R2 press forces the trigger to 255; otherwise the analog value is sent.
        int lt = Math.max(padLt, (padTriggerButtons & 1) != 0 ? 255 : 0);
        int rt = Math.max(padRt, (padTriggerButtons & 2) != 0 ? 255 : 0);
        padSent = true;
        if (!EngineInputWindow.gamepad(true, buttons, lt, rt, padLx, padLy, padRx, padRy)) {
            // After the engine refuses a push, later events take the key fallback; the current
            // event still counts as consumed.
            nativeMode = Boolean.FALSE;
        }
    }

    /**
     * Shape the raw right stick into the deflection sent to the engine. With aim assist present,
     * the stick's movement for this tick is passed through the assist, and a reduced acceptance
     * scale shrinks the deflection beyond the dead zone accordingly.
     */
    private void assistStick() {
        Screen sc = screen.get();
        AimAssist as = sc != null ? sc.aimAssist() : null;
        float rx = rawRx, ry = rawRy;
        long now = System.nanoTime();
        // The first tick assumes 1/60 s; later gaps are measured and capped at 0.1 s, so a 50 ms
        // gap gives 0.05 but a 1 s stall gives only 0.1.
        float dt = padLookNs == 0L ? 1f / 60f : Math.min(0.1f,
                (now - padLookNs) * 1e-9f);
        padLookNs = now;
        if (as != null) {
            // A trigger counts as held above 0.45 * 255 = 114.75, so an analog byte of 115 or
            // more, or its digital button.
            as.padAim(padLt > TRIGGER_ON * 255f || (padTriggerButtons & 1) != 0);
            as.padFire(padRt > TRIGGER_ON * 255f || (padTriggerButtons & 2) != 0);
            float mag = (float) Math.hypot(rx, ry);
            if (mag > PAD_DEAD) {
                // n rescales the magnitude past the dead zone to 0..1; at full deflection and dt
                // of 1/60 s the look step is 600 / 60 = 10 units along the stick direction.
                float n = (mag - PAD_DEAD) / (1f - PAD_DEAD);
                float dx = rx / mag * n * PAD_UNITS_PER_SEC * dt;
                float dy = ry / mag * n * PAD_UNITS_PER_SEC * dt;
                float scale = as.lookScale(dx, dy, dt);
                as.userLook(dx * scale, dy * scale);
                if (scale < 1f) {
                    // Shrink the deflection past the dead zone by the same scale.
                    float scaledMag = PAD_DEAD + (mag - PAD_DEAD) * scale;
                    rx = rx / mag * scaledMag;
                    ry = ry / mag * scaledMag;
                }
            }
        }
        // Android reports stick Y positive downward, so it is negated before sending.
        padRx = stick(rx); padRy = stick(-ry);
        // Keep the repeat tick running while the stick is deflected and assist is available.
        boolean keepTicking = Math.hypot(rawRx, rawRy) > PAD_DEAD && as != null;
        if (keepTicking && !padLooking) {
            padLooking = true;
            handler.postDelayed(padLookTick, 16);
        }
    }

    /**
     * stick() maps -1..1 to 16-bit values, so -1 gives -32767 and 1 gives 32767, with out-of-range
     * input clamped; trigger() maps 0..1 to 0..255.
     */
    private static int stick(float v) { return Math.max(-32768, Math.min(32767, Math.round(v * 32767))); }
    private static int trigger(float v) { return Math.max(0, Math.min(255, Math.round(v * 255))); }
    /**
     * MENU and START share one bit, as do BACK and SELECT, and DPAD_CENTER acts as A; 0 means
     * unmapped, which includes L2 and R2 since key() handles them before this.
     */
    private static int xbox(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP: return XB_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return XB_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return XB_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return XB_RIGHT;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START: return XB_START;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT: return XB_BACK;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return XB_LTHUMB;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return XB_RTHUMB;
            case KeyEvent.KEYCODE_BUTTON_L1: return XB_LB;
            case KeyEvent.KEYCODE_BUTTON_R1: return XB_RB;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A: return XB_A;
            case KeyEvent.KEYCODE_BUTTON_B: return XB_B;
            case KeyEvent.KEYCODE_BUTTON_X: return XB_X;
            case KeyEvent.KEYCODE_BUTTON_Y: return XB_Y;
            default: return 0;
        }
    }

    /**
     * True when a pointer-type event (mouse, relative mouse or touchpad) comes from a device that
     * also reports itself as a gamepad.
     */
    static boolean padPointer(MotionEvent event) {
        InputDevice device = event.getDevice();
        // A device that is missing or not a gamepad never counts.
        if (device == null || !isGamepad(device.getSources())) {
            return false;
        }
        return event.isFromSource(InputDevice.SOURCE_MOUSE)
                || event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)
                || event.isFromSource(InputDevice.SOURCE_TOUCHPAD);
    }

    private void used() {
        Screen s = screen.get();
        if (s != null) {
            s.gamepadUsed();
        }
    }

    /** True if the source is a gamepad/joystick family we intercept. */
    static boolean isGamepad(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** Handle a gamepad key; returns true if consumed. */
    boolean key(KeyEvent event) {
        // Gamepad keycodes are accepted even when the event's source is not a gamepad.
        boolean pad = isGamepad(event.getSource()) || KeyEvent.isGamepadButton(event.getKeyCode());
        if (!pad) {
            return false;
        }
        padDeviceId = event.getDeviceId();
        padUsedMs = SystemClock.uptimeMillis();
        int action = event.getAction();
        // Other actions are consumed without effect.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return true;
        }
        boolean down = action == KeyEvent.ACTION_DOWN;
        // Auto-repeat downs are swallowed so a held button sends a single press.
        if (down && event.getRepeatCount() > 0) {
            return true;
        }
        if (down) used();
        if (nativeMode()) {
            int c = event.getKeyCode();
            // L2 and R2 become digital trigger bits, and the stick is reshaped again because
            // trigger state feeds the aim-assist aim and fire flags.
            if (c == KeyEvent.KEYCODE_BUTTON_L2 || c == KeyEvent.KEYCODE_BUTTON_R2) {
                int mask = c == KeyEvent.KEYCODE_BUTTON_L2 ? 1 : 2;
                padTriggerButtons = down ? (padTriggerButtons | mask) : (padTriggerButtons & ~mask);
                assistStick();
                push();
                return true;
            }
            int button = xbox(c);
            if (button == 0) {
                return false;     // unmapped button: not consumed
            }
            // Sets the bit on press and clears it on release; other held buttons keep their bits.
            padButtons = down ? (padButtons | button) : (padButtons & ~button);
            push();
            return true;
        }
        // Fallback bindings; the D-pad, center, A and B keys change meaning between in-game and
        // menus, while the remaining buttons do not.
        boolean g = inGame.getAsBoolean();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: send(g ? K_N : K_UP, down); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: send(g ? K_G : K_DOWN, down); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: send(g ? K_PREV : K_LEFT, down); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: send(g ? K_NEXT : K_RIGHT, down); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER: send(g ? K_E : K_ENTER, down); return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START: send(K_ESC, down); return true;
            case KeyEvent.KEYCODE_BUTTON_A: send(g ? K_SPACE : K_ENTER, down); return true;
            case KeyEvent.KEYCODE_BUTTON_B: send(g ? K_Z : K_ESC, down); return true;
            case KeyEvent.KEYCODE_BUTTON_X: send(K_E, down); return true;
            case KeyEvent.KEYCODE_BUTTON_Y: send(K_Q, down); return true;
            case KeyEvent.KEYCODE_BUTTON_L1: send(K_T, down); return true;
            case KeyEvent.KEYCODE_BUTTON_R1: send(K_R, down); return true;
            case KeyEvent.KEYCODE_BUTTON_L2: setAim(down); return true;
            case KeyEvent.KEYCODE_BUTTON_R2: setFire(down); return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: send(K_SHIFT, down); return true;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: send(K_F, down); return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT: send(K_M, down); return true;
            default: return false;
        }
    }

    /** Handle a gamepad MOVE (sticks/triggers); returns true if consumed. */
    boolean motion(MotionEvent event) {
        // Only MOVE events carry stick and trigger values; anything else is left for other
        // handlers.
        if (!isGamepad(event.getSource()) || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        padDeviceId = event.getDeviceId();
        padUsedMs = SystemClock.uptimeMillis();
        InputDevice pad = event.getDevice();
        // Sample every axis once: they feed both the native path and the key fallback below.
        float axLx = axis(event, pad, MotionEvent.AXIS_X);
        float axLy = axis(event, pad, MotionEvent.AXIS_Y);
        float axRx = axis(event, pad, MotionEvent.AXIS_Z);
        float axRy = axis(event, pad, MotionEvent.AXIS_RZ);
        // Each trigger takes the larger of its trigger and brake or gas axis, so a device
        // reporting either one works.
        float axLt = Math.max(axis(event, pad, MotionEvent.AXIS_LTRIGGER), axis(event, pad, MotionEvent.AXIS_BRAKE));
        float axRt = Math.max(axis(event, pad, MotionEvent.AXIS_RTRIGGER), axis(event, pad, MotionEvent.AXIS_GAS));
        // Same thresholds as the fallback check below, which calls used() itself.
        if (Math.abs(axLx) > STICK_DEAD || Math.abs(axLy) > STICK_DEAD
                || Math.abs(axRx) > LOOK_DEAD || Math.abs(axRy) > LOOK_DEAD
                || axLt > TRIGGER_ON || axRt > TRIGGER_ON) {
            if (nativeMode()) used();
        }
        if (nativeMode()) {
            padLx = stick(axLx); padLy = stick(-axLy);
            padLt = trigger(axLt); padRt = trigger(axRt);
            // The raw right stick is kept for padLookTick, and assistStick() derives padRx and
            // padRy from it.
            rawRx = axRx; rawRy = axRy;
            assistStick();
            float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Example: hy of -1 sets the up bit; values within ±0.5 set nothing.
            padHat = (hy < -0.5f ? XB_UP : 0) | (hy > 0.5f ? XB_DOWN : 0)
                    | (hx < -0.5f ? XB_LEFT : 0) | (hx > 0.5f ? XB_RIGHT : 0);
            push();
            return true;
        }
        boolean g = inGame.getAsBoolean();
        if (Math.abs(axLx) > STICK_DEAD || Math.abs(axLy) > STICK_DEAD
                || Math.abs(axRx) > LOOK_DEAD || Math.abs(axRy) > LOOK_DEAD
                || axLt > TRIGGER_ON || axRt > TRIGGER_ON) {
            used();
        }
        // Example: axLy of -0.5 passes -0.30, so W is pressed once; moving back to -0.2 releases
        // it.
        forward = hold(K_W, forward, axLy < -STICK_DEAD);
        backward = hold(K_S, backward, axLy > STICK_DEAD);
        strafeLeft = hold(K_A, strafeLeft, axLx < -STICK_DEAD);
        strafeRight = hold(K_D, strafeRight, axLx > STICK_DEAD);

        // Triggers are analog: hysteresis between TRIGGER_ON and TRIGGER_OFF yields discrete presses.
        if (aim ? axLt < TRIGGER_OFF : axLt > TRIGGER_ON) setAim(!aim);
        if (fire ? axRt < TRIGGER_OFF : axRt > TRIGGER_ON) setFire(!fire);

        // D-pad as hat.
        float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Uses the same bindings as the D-pad keys in key().
        hatUp = hold(g ? K_N : K_UP, hatUp, hy < -0.5f);
        hatDown = hold(g ? K_G : K_DOWN, hatDown, hy > 0.5f);
        hatLeft = hold(g ? K_PREV : K_LEFT, hatLeft, hx < -0.5f);
        hatRight = hold(g ? K_NEXT : K_RIGHT, hatRight, hx > 0.5f);

        // Right stick -> continuous squared-response look, driven by the 60 Hz lookTick.
        lookX = Math.abs(axRx) < LOOK_DEAD ? 0f : axRx;
        lookY = Math.abs(axRy) < LOOK_DEAD ? 0f : axRy;
        // Only starts an idle tick; a running tick reads the new lookX and lookY on its next pass.
        if ((lookX != 0f || lookY != 0f) && !looking) {
            looking = true;
            handler.post(lookTick);
        }
        return true;
    }

    /** Release everything held so no key or button stays stuck. */
    void release() {
        // Zeroing the raw stick also stops padLookTick on its next run; zeros are pushed only if
        // the pad has been sent before.
        if (nativeMode != null && nativeMode) {
            padButtons = padHat = padLt = padRt = padLx = padLy = padRx = padRy = 0;
            padTriggerButtons = 0;
            rawRx = rawRy = 0f;
            Screen sc = screen.get();
            AimAssist as = sc != null ? sc.aimAssist() : null;
            if (as != null) {
                as.padAim(false);
                as.padFire(false);
            }
            if (padSent) {
                push();
            }
            return;
        }
        forward = hold(K_W, forward, false);
        strafeLeft = hold(K_A, strafeLeft, false);
        backward = hold(K_S, backward, false);
        strafeRight = hold(K_D, strafeRight, false);
        // Sends a release for every scan code the fallback can produce, whatever the tracked
        // state, since D-pad and button key presses are not tracked.
        for (int scanCode : new int[]{K_N, K_G, K_PREV, K_NEXT, K_UP, K_DOWN, K_LEFT, K_RIGHT,
                K_SPACE, K_ENTER, K_Z, K_ESC, K_E, K_Q, K_T, K_R, K_SHIFT, K_F, K_M}) {
            EngineInputWindow.key(scanCode, SRC, false);
        }
        // These flags are cleared directly because their keys were already released above.
        hatRight = false;
        hatLeft = false;
        hatDown = false;
        hatUp = false;
        // Goes through setAim and setFire so the screen also sees the release.
        if (aim) {
            setAim(false);
        }
        if (fire) {
            setFire(false);
        }
        // A zero look makes lookTick stop on its next run and clear its carried fractions.
        lookX = lookY = 0f;
    }

    /** Clear the native pad state so it stops feeding the engine. */
    void detach() {
        // Clearing padSent also keeps a later release() from pushing zeros to a pad that is no
        // longer fed.
        if (nativeMode != null && nativeMode && padSent) {
            EngineInputWindow.gamepad(false, 0, 0, 0, 0, 0, 0, 0);
            padSent = false;
        }
    }

    /**
     * The screen handles aim when present; otherwise it goes out as mouse button 1, as fire goes
     * out as button 0.
     */
    private void setAim(boolean pressed) {
        aim = pressed;
        Screen s = screen.get();
        if (s != null) {
            s.gamepadAim(pressed);
        } else {
            EngineInputWindow.mouseButton(1, pressed);
        }
    }

    private void setFire(boolean pressed) {
        fire = pressed;
        Screen s = screen.get();
        if (s != null) {
            s.gamepadFire(pressed);
        } else {
            EngineInputWindow.mouseButton(0, pressed);
        }
    }

    private static void send(int scanCode, boolean down) {
        EngineInputWindow.key(scanCode, SRC, down);
    }

    /**
     * Sends only when the state changes and returns the new state for the caller to store.
     */
    private static boolean hold(int scanCode, boolean was, boolean now) {
        if (was != now) {
            send(scanCode, now);
        }
        return now;
    }

    private static float axis(MotionEvent event, InputDevice pad, int id) {
        // An axis the device lacks for this source reads as 0, the same as a centered stick or a
        // released trigger.
        if (pad == null || pad.getMotionRange(id, event.getSource()) == null) {
            return 0f;
        }
        return event.getAxisValue(id);
    }
}
