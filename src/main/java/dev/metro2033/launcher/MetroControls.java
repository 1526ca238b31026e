/*
 * Turns touches into game input: key, mouse-button and look calls on EngineInputWindow, laid over
 * the game as a FrameLayout. A full-screen Pad at the bottom turns one finger into a floating
 * movement stick and another into camera look. Btn children sit above it, and each one's type
 * decides whether a touch presses, latches, taps or toggles. A Dial overlay on top draws the
 * weapon wheel and label hints. The controls share a counted left-button hold, the aim state the
 * gyro reads, and settings kept in the metro_controls preferences, which settingsChanged
 * reapplies. GameState callbacks drive the gas-mask timer and rumble, and setActive starts and
 * stops that state.
 */
package dev.metro2033.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;

// On-screen touch controls: a floating movement stick, a look area, the game buttons
// and a radial weapon dial drawn above them.
final class MetroControls extends FrameLayout {
    /**
     * Every Btn branches on its type in onTouchEvent and release() to choose what it sends. The
     * GYRO, SETTINGS, MORE and ASSIST types press no key; they act only when the finger lifts
     * without a cancel.
     */
    static final int PRESS = 0;  // key held while the finger is down
    static final int HYBRID = 1; // quick tap latches the key on, a long hold presses it only while held
    static final int FIRE = 2;   // left mouse button; dragging it also looks around
    static final int AIM = 3;    // right mouse button; a quick tap locks it
    static final int USE = 4;    // key held while down; a double tap latches it
    static final int WHEEL = 5;  // tap sends the key, a drag picks an option on the dial
    static final int CRANK = 6;  // key held while down; every quarter turn clicks the left mouse button
    static final int GYRO = 7;
    static final int SETTINGS = 8;
    static final int MORE = 9;
    static final int ASSIST = 10;
    static final int MASK = 11;  // gas mask; shows the filter time left while worn

    // Scancodes of the movement keys.
    static final int W = 17;
    static final int A = 30;
    static final int S = 31;
    static final int D = 32;
    static final int SHIFT = 42;
    // Input sources passed to EngineInputWindow.key.
    static final int SRC_STICK = 2;
    static final int SRC_TOUCH = 4;
    static final int SRC_LATCH = 8;
    private static final int SRC_RUN = 16;

    /**
     * INK and LAMP are also the text and tint colours of the static settings panel, so they are
     * package-visible.
     */
    static final int INK = -1450042;
    static final int LAMP = -22982;
    private static final int LAMP_DEEP = -4958694;
    /**
     * DOUBLE_TAP_MS is the largest gap between two taps that latches the use key or toggles aim
     * from the look area. HYBRID_MS is the longest hold that still counts as a quick tap for
     * crouch and aim. FADE_AFTER_MS is the idle time before auto-dim.
     */
    static final long DOUBLE_TAP_MS = 320;
    static final long HYBRID_MS = 260;
    static final long MIN_PRESS_MS = 70;
    static final long FADE_AFTER_MS = 6000;

    private final Pad pad;
    private final Dial dial;
    /**
     * Runs, on the UI thread, the delayed key releases, the fixed-length taps, the crank click
     * releases and the dim runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a scancode to its latest pending delayed release, so a new ACTION_DOWN on that button
     * can cancel it before it cuts the new press short.
     */
    private final android.util.SparseArray<Runnable> releases = new android.util.SparseArray<>();
    private final Runnable more;
    private final SharedPreferences prefs;
    private final ArrayList<Btn> buttons = new ArrayList<>();
    private final HashMap<String, Drawable> icons = new HashMap<>();
    /**
     * The assist receives game frames through the frame listener that newGameState sets, and
     * receives the user's look, fire and aim state from this class.
     */
    final AimAssist assist = new AimAssist();
    final GameState game = newGameState();
    /**
     * Holds the values last drawn on the mask button; -1 means the filter time is unknown.
     * updateMask compares against them, so a redraw happens only when the whole-second value or
     * the worn flag changes.
     */
    private int maskShownSeconds = -1;
    private boolean maskShownWorn;
    /**
     * Kept as fields because other code reaches them: aim for the look area's double tap, mask for
     * the timer redraw.
     */
    Btn fire;
    Btn aim;
    Btn mask;

    private boolean gyroInvertY;
    private boolean autoDim;
    private boolean active;
    private boolean editing;
    private boolean leftFire;

    // Receives events from a real mouse or touchpad.
    interface MouseSink { boolean mouse(MotionEvent event); }
    private MouseSink mouseSink;
    // Read from other threads.
    private volatile boolean aimHeld;
    private volatile boolean assistOn;
    private float assistStrength;
    private float assistRemX;
    private float assistRemY;
    private volatile long lastLookNs;

    // Gyro mode: 0 off / 1 while aiming / 2 always.
    private int gyroMode;
    /**
     * gyroRegistered lets updateGyro register or unregister only when the wanted state changes.
     * gyroLastNs of 0 means no previous sample, so the next one gives no time step.
     */
    private float gyroSens;
    private boolean gyroRegistered;
    private long gyroLastNs;
    private SensorManager sensors;
    private Sensor gyroSensor;
    private Btn chosen;          // selected in arrangement mode
    private View editBar;
    /**
     * size is the global button scale from the "size" percent. shown is the fade factor, animated
     * between 0.38 and 1. The alpha applied is shown times opacity.
     */
    private float size;
    private float shown = 1f;
    private float opacity;
    private boolean haptics;
    private Rumble rumble;
    private ValueAnimator fade;
    /**
     * Posted by touched() after FADE_AFTER_MS without a new touch. It dims to 0.38 only when
     * auto-dim is on and arrangement mode is off, and otherwise returns to full.
     */
    private final Runnable dim = () -> fadeTo(autoDim && !editing ? 0.38f : 1f, 450);

    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            // The first sample and any long gap give no usable time step.
            float dt = gyroLastNs == 0 ? 0 : (e.timestamp - gyroLastNs) * 1e-9f;
            gyroLastNs = e.timestamp;
            // The timestamp is stored before this check, so samples ignored while the gyro is not
            // wanted still keep the base current. Any gap over 100 ms is dropped rather than
            // turned into a jump.
            if (dt <= 0 || dt > 0.1f || !gyroWanted()) return;
            // In landscape the sign follows which way the device is turned.
            int rot = getDisplay() != null ? getDisplay().getRotation() : 1;
            float sign = rot == android.view.Surface.ROTATION_270 ? 1f : -1f;
            float yaw = sign * e.values[0];
            float pitch = -sign * e.values[1];
            if (gyroInvertY) pitch = -pitch;
            // Example: sensitivity 1.0, a 10 ms step and 1 rad/s of rotation give 520 × 0.01 × 1 =
            // 5.2 look units. finger=false skips finger sensitivity and acceleration, but the
            // assist scale and the sub-pixel remainder still apply.
            float k = gyroSens * 520f * dt;
            look(yaw * k, pitch * k, false);
        }

        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
    };

    /**
     * Settings load before any view is built, because the button positions, the global size and
     * the rumble object used by onGame all come from them. The children are then added in their
     * stacking order.
     */
    MetroControls(Context context, Runnable onMore) {
        super(context);
        more = onMore;
        prefs = context.getSharedPreferences("metro_controls", Context.MODE_MULTI_PROCESS);
        // Splitting lets several fingers go to different children at once, such as the stick on
        // the pad while fire is held on a button.
        setMotionEventSplittingEnabled(true);
        setClipChildren(false);
        loadSettings();
        // Pad first, so the buttons lie above it.
        pad = new Pad(context);
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Arguments after the type are scancode (-1 for none), from-right, x, from-bottom, y and
        // radius, all as fractions of the view height. The fire button is centred 0.26 h from the
        // right and 0.30 h from the bottom, with a radius of 0.118 h.
        fire = add("ОГОНЬ", null, FIRE, -1, true, 0.26f, true, 0.30f, 0.118f);
        aim = add("ПРИЦЕЛ", "aim", AIM, -1, true, 0.50f, true, 0.49f, 0.078f);
        add("ПРЫЖОК", "jump", PRESS, 57, true, 0.095f, true, 0.52f, 0.066f);            // Space
        add("ПРИСЕД", "crouch", HYBRID, 29, true, 0.085f, true, 0.14f, 0.066f);         // Left Ctrl
        add("ПЕРЕЗАРЯДКА", "reload", PRESS, 19, true, 0.47f, true, 0.13f, 0.060f);     // R
        add("ДЕЙСТВИЕ", "use", USE, 18, true, 0.76f, true, 0.40f, 0.058f);             // E
        // A plain tap on the wheel button sends its own scancode, 26. Dragging out instead picks
        // one of the options below.
        Btn wheel = add("ОРУЖИЕ", "weapons", WHEEL, 26, true, 0.33f, true, 0.71f, 0.062f);
        // Options are (label, icon, scancode).
        wheel.options = new Option[] {
                new Option("Нож", "knife", 2), new Option("Пистолет", "pistol", 3), new Option("Основное", "weapons", 4),
                new Option("Тяжёлое", "heavy", 5), new Option("Гранаты", "grenade", 6), new Option("Назад", "back", 27),
        };
        add("АПТЕЧКА", "medkit", PRESS, 16, false, 0.085f, false, 0.27f, 0.060f);              // Q
        mask = add("ПРОТИВОГАЗ", "gasmask", MASK, 34, false, 0.085f, false, 0.43f, 0.060f); // G
        // This second FIRE button shares the left-button hold count with the main fire button, so
        // both can hold it together. applyVisibility hides it unless left-hand fire is on.
        add("КУРОК", null, FIRE, -1, false, 0.25f, true, 0.6f, 0.058f);
        add("МЕНЮ", "menu", PRESS, 1, false, 0.075f, false, 0.08f, 0.045f);      // Esc
        add("БЛОКНОТ", "map", PRESS, 50, false, 0.195f, false, 0.08f, 0.045f);   // M
        add("ЧАСЫ", "watch", PRESS, 20, false, 0.315f, false, 0.08f, 0.045f);    // T
        add("ФОНАРЬ", "torch", PRESS, 33, false, 0.435f, false, 0.08f, 0.045f);  // F
        add("ПНВ", "nv", PRESS, 49, false, 0.555f, false, 0.08f, 0.045f);        // N
        add("ЗАРЯДКА", "charger", CRANK, 45, false, 0.675f, false, 0.08f, 0.045f); // X
        add("НАСТРОЙКИ", "settings", SETTINGS, -1, true, 0.075f, false, 0.08f, 0.045f);
        add("ГИРО", "gyro", GYRO, -1, true, 0.195f, false, 0.08f, 0.045f);
        add("ПОМОЩЬ", "assist", ASSIST, -1, true, 0.315f, false, 0.08f, 0.045f);
        add("ЕЩЁ", "keyboard", MORE, -1, true, 0.435f, false, 0.08f, 0.045f);
        add("ВВОД", null, PRESS, 28, true, 0.555f, false, 0.08f, 0.045f); // Enter

        // The dial goes last so it is drawn above every button; it never takes touches.
        dial = new Dial(context);
        addView(dial, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyVisibility();
        applyAlpha();
        touched();
    }

    private GameState newGameState() {
        // Runs during field initialisation, before the constructor body. Game callbacks reach
        // onGame only after setActive starts the state, and by then loadSettings has created the
        // rumble.
        GameState g = new GameState(this::onGame);
        g.setFrameListener(assist);
        return g;
    }

    private void setAimHeld(boolean down) {
        // Callers that change the aim state follow this with updateGyro, because the gyro in mode
        // 1 depends on aimHeld.
        aimHeld = down;
        assist.touchAim(down);
    }

    void setMouseSink(MouseSink sink) {
        // The Pad forwards events from mouse sources here. With no sink set, those events are
        // reported as not handled.
        mouseSink = sink;
    }

    // Positions are fractions of the view height, measured from the chosen edges.
    private Btn add(String label, String icon, int type, int scan, boolean right, float x, boolean bottom, float y, float radius) {
        Btn button = new Btn(getContext(), label, icon, type, scan, right, x, bottom, y, radius);
        // Saved as "x,y". If a value fails to parse, that coordinate keeps its default; if only
        // the first number parses, posX changes and posY stays default.
        String saved = prefs.getString("pos_" + label, null);
        if (saved != null) {
            String[] parts = saved.split(",");
            try { button.posX = Float.parseFloat(parts[0]); button.posY = Float.parseFloat(parts[1]); }
            catch (RuntimeException ignored) {}
        }
        button.sizeScale = prefs.getFloat("size_" + label, 1f);
        buttons.add(button);
        // A 1×1 placeholder; place() gives the real size and margins once the parent's size is
        // known.
        addView(button, new LayoutParams(1, 1));
        return button;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the children's layout params change after the current layout pass rather than
        // inside it.
        post(this::place);
    }

    // Everything is scaled by the height, so proportions stay the same on any aspect ratio.
    private void place() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        for (Btn button : buttons) {
            // Example: h = 1080, w = 2400, radius 0.118 and both scales 1 give r = 127. posX 0.26
            // from the right gives cx = 2400 − 280.8 = 2119, and posY 0.30 from the bottom gives
            // cy = 756. The result is a 254-pixel square with margins 1992 and 629.
            int r = Math.round(button.radius * size * button.sizeScale * h);
            int cx = Math.round(button.fromRight ? w - button.posX * h : button.posX * h);
            int cy = Math.round(button.fromBottom ? h - button.posY * h : button.posY * h);
            LayoutParams lp = new LayoutParams(r * 2, r * 2);
            lp.leftMargin = cx - r;
            lp.topMargin = cy - r;
            button.setLayoutParams(lp);
        }
    }

    private void applyVisibility() {
        for (Btn b : buttons) {
            // The left trigger is only shown when left-hand fire is enabled.
            b.setVisibility(b.label.equals("КУРОК") && !leftFire ? GONE : VISIBLE);
        }
    }

    void setActive(boolean on) {
        // Deactivating lets go of every held input before the game state stops. The gyro
        // registration follows the active flag, and the dim timer restarts.
        active = on;
        if (!on) releaseAll();
        if (on) game.start();
        else game.stop();
        updateGyro();
        touched();
    }

    // Lets go of every key and mouse button held by the controls.
    void releaseAll() {
        for (Btn b : buttons) b.release();
        pad.reset();
        dial.show(null, -1);
        // Each held fire button has already given back its count through release(). This check
        // sends the final release if any count remains and clears it.
        if (lmbHolders > 0) {
            lmbHolders = 0;
            EngineInputWindow.mouseButton(0, false);
        }
    }

    // Number of controls holding the left mouse button; it is released when the last lets go.
    private volatile int lmbHolders;
    /**
     * Example: fire down (0→1, press sent), trigger down (1→2, nothing), fire up (2→1, nothing),
     * trigger up (1→0, release sent). A release at 0 is ignored, and the assist always learns
     * whether any holder remains.
     */
    private void lmb(boolean down) {
        if (down) {
            if (lmbHolders++ == 0) EngineInputWindow.mouseButton(0, true);
        } else if (lmbHolders > 0 && --lmbHolders == 0) {
            EngineInputWindow.mouseButton(0, false);
        }
        assist.touchFire(lmbHolders > 0);
    }

    // Sub-pixel remainders, so slow movement is not lost to rounding.
    private float lookRemX, lookRemY;

    /**
     * Finger deltas are first scaled by sensitivity and acceleration. The aim assist then scales
     * every delta using the time since the previous look step and is told the result. Only whole
     * units reach the engine.
     */
    private void look(float dx, float dy, boolean finger) {
        // Finger look gets the sensitivity and the optional speed-dependent acceleration.
        if (finger) {
            // The finger speed is taken in dp per event, minus 6, times 0.06, and clamped to
            // 0..1.2. A 30 px move at density 2 is 15 dp, giving a boost of 0.54 and a factor of
            // lookSens × 1.54. The boost reaches its cap at 26 dp and is zero at 6 dp or less.
            float boost = lookAccel
                    ? Math.min(1.2f, Math.max(0f, (float) Math.hypot(dx, dy)
                    / getResources().getDisplayMetrics().density - 6f) * 0.06f) : 0f;
            float k = lookSens * (1f + boost);
            dx *= k;
            dy *= k;
        }
        long now = System.nanoTime();
        float scale = assist.lookScale(dx, dy,
                lastLookNs == 0 ? 1f / 60f : Math.min(0.1f, (now - lastLookNs) * 1e-9f));
        lastLookNs = now;
        dx *= scale;
        dy *= scale;
        assist.userLook(dx, dy);
        lookRemX += dx;
        lookRemY += dy;
        // The int cast truncates toward zero, so the remainder keeps its sign. A total of 2.7
        // sends 2 and keeps 0.7; a total of −1.4 sends −1 and keeps −0.4.
        int sx = (int) lookRemX;
        int sy = (int) lookRemY;
        lookRemX -= sx;
        lookRemY -= sy;
        if (sx != 0 || sy != 0) EngineInputWindow.look(sx, sy);
    }

    private void onGame(GameState g) {
        // GameState's change callback; the mask display and the rumble both follow each state
        // update.
        updateMask(g);
        rumble.onState(g);
    }

    // Whole seconds only, so the mask button is redrawn at most once a second.
    private void updateMask(GameState g) {
        // Example: 59.6 s left rounds to 60, and a negative value becomes 0. An unknown filter
        // gives -1 and counts as not worn.
        int seconds = g.maskKnown ? Math.max(0, Math.round(g.maskSeconds)) : -1;
        boolean worn = g.maskKnown && g.maskWorn;
        if (seconds == maskShownSeconds && worn == maskShownWorn) return;
        maskShownSeconds = seconds;
        maskShownWorn = worn;
        // postInvalidate can be called from any thread, unlike invalidate.
        if (mask != null) mask.postInvalidate();
    }

    private void tick() {
        // The same haptics setting also sets rumble.enabled in loadSettings.
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    private void touched() {
        // Each touch cancels the pending dim and brings the controls back within 120 ms. If
        // auto-dim is on, it schedules the dim again.
        handler.removeCallbacks(dim);
        if (shown < 1f) fadeTo(1f, 120);
        if (autoDim) handler.postDelayed(dim, FADE_AFTER_MS);
    }

    private void fadeTo(float target, long duration) {
        // Cancelling first stops an older animator from still writing shown. No animation starts
        // when the target is within 0.01 of the current value.
        if (fade != null) fade.cancel();
        if (Math.abs(target - shown) < 0.01f)
            return;
        fade = ValueAnimator.ofFloat(shown, target).setDuration(duration);
        fade.addUpdateListener(animation -> {
            shown = (float) animation.getAnimatedValue();
            applyAlpha();
        });
        fade.start();
    }

    private void applyAlpha() {
        float alpha = shown * opacity;
        for (Btn b : buttons) b.setAlpha(alpha);
        // The pad's floor of 0.5 keeps the stick at least half visible, while the buttons follow
        // the full product, for example 0.38 × 0.9 = 0.342 when dimmed.
        pad.setAlpha(Math.max(0.5f, alpha));
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a first or additional finger restarts the dim timer; moves and lifts do not.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
            touched();
        // Only watches for touches; the children handle them.
        return false;
    }

    Drawable icon(String name) {
        if (name == null) return null;
        // containsKey separates a cached miss, stored as null, from a name not yet looked up, so a
        // missing drawable "metro_<name>" is searched for only once.
        if (icons.containsKey(name)) return icons.get(name);
        int id = getResources().getIdentifier("metro_" + name, "drawable", getContext().getPackageName());
        // mutate() gives the cached drawable its own state. One instance is shared by every place
        // that uses the name, such as "weapons" on the button and in the dial, so each draw sets
        // its bounds and tint first.
        Drawable d = id != 0 ? getResources().getDrawable(id, null).mutate() : null;
        icons.put(name, d);
        return d;
    }

    // The sensor is only registered while something would use it.
    private boolean gyroWanted() {
        // Mode 2 wants the sensor whenever the controls are active; mode 1 wants it only while aim
        // is held or locked. Arrangement mode turns it off in both.
        return active && !editing
                && (gyroMode == 2 || (gyroMode == 1 && aimHeld));
    }

    private void updateGyro() {
        if (sensors == null) {
            // The sensor manager is looked up once. When no gyroscope exists, every later call
            // returns at the check below.
            sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            gyroSensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        if (gyroSensor == null) return; // no gyroscope: the option does nothing
        boolean want = gyroWanted();
        if (want && !gyroRegistered) {
            // Resetting the timestamp makes the first sample after registration give a time step
            // of 0. A failed registration leaves gyroRegistered false, so the next call tries
            // again.
            gyroLastNs = 0;
            gyroRegistered = sensors.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (!want && gyroRegistered) {
            sensors.unregisterListener(gyroListener);
            gyroRegistered = false;
        }
    }

    private void loadSettings() {
        // Integer settings are stored as percents and divided by 100. The keys and defaults match
        // what the settings panel reads and writes.
        gyroMode = prefs.getInt("gyro_mode", 1);
        gyroSens = prefs.getInt("gyro_sens", 100) / 100f;
        gyroInvertY = prefs.getBoolean("gyro_inv_y", false);
        lookSens = prefs.getInt("look_sens", 100) / 100f;
        lookAccel = prefs.getBoolean("look_accel", true);
        size = prefs.getInt("size", 100) / 100f;
        opacity = prefs.getInt("opacity", 90) / 100f;
        haptics = prefs.getBoolean("haptics", true);
        // The rumble is created on the first load and reused on each reload; only its enabled flag
        // is refreshed.
        if (rumble == null) rumble = new Rumble(getContext());
        rumble.enabled = haptics;
        autoDim = prefs.getBoolean("auto_dim", true);
        leftFire = prefs.getBoolean("left_fire", true);
        assistOn = prefs.getBoolean("assist_on", true);
        assistStrength = prefs.getInt("assist_str", 60) / 100f;
        assist.enabled = assistOn;
        assist.strength = assistStrength;
    }

    /**
     * Whether finger look gets the speed boost in look(); loaded from "look_accel".
     */
    private boolean lookAccel;

    private void settingsChanged() {
        // Settings are reread first. Then the gyro and assist buttons redraw their lit state, the
        // left trigger is shown or hidden, positions are recomputed for the new size, alpha is
        // reapplied, the sensor is registered or dropped, and the dim timer restarts.
        loadSettings();
        for (Btn b : buttons) if (b.type == GYRO || b.type == ASSIST) b.invalidate();
        applyVisibility();
        place();
        applyAlpha();
        updateGyro();
        touched();
    }

    private void showSettings() {
        // The reset clears every saved position and size and restores the defaults.
        showSettings(getContext(), prefs, this::settingsChanged, () -> setEditing(true), () -> {
            android.content.SharedPreferences.Editor e = prefs.edit();
            for (Btn b : buttons) {
                e.remove("pos_" + b.label).remove("size_" + b.label);
                b.posX = b.defaultPosX;
                b.posY = b.defaultPosY;
                b.sizeScale = 1f;
            }
            e.apply();
            place();
        });
    }

    // The controls panel over the metro_controls values; TacticalControls opens it too, with its
    // own arrangement and reset.
    static void showSettings(Context c, SharedPreferences prefs, Runnable saved, Runnable onArrange, Runnable onReset) {
        // Builds the panel from the current stored values. Only "Готово" writes them, all in one
        // apply before the saved callback runs; "Отмена" discards them.
        android.widget.LinearLayout box = new android.widget.LinearLayout(c);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = Math.round(MetroStyle.dp(c, 16));
        box.setPadding(pad, pad / 2, pad, 0);

        box.addView(caption(c, "Гироскоп — камера поворачивается вместе с телефоном"));
        android.widget.RadioGroup modes = new android.widget.RadioGroup(c);
        modes.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        String[] items = {"выключен", "в прицеле", "всегда"};
        for (int i = 0; i < items.length; i++) {
            android.widget.RadioButton r = new android.widget.RadioButton(c);
            // An id of 100 + i makes the checked id minus 100 the stored mode, so "в прицеле" (id
            // 101) is saved as mode 1.
            r.setId(100 + i);
            r.setText(items[i]);
            r.setTextColor(INK);
            r.setButtonTintList(android.content.res.ColorStateList.valueOf(LAMP));
            modes.addView(r);
        }
        modes.check(100 + prefs.getInt("gyro_mode", 1));
        box.addView(modes);
        // Each slider stores its value minus its minimum, and saving adds the minimum back. A gyro
        // value of 100 in the 20..300 range has progress 80 and is written as 80 + 20 = 100.
        SeekBar gyroSlider = slider(c, box, "Чувствительность гироскопа", 20, 300, prefs.getInt("gyro_sens", 100));
        android.widget.CheckBox gyroY = check(c, box, "Гироскоп: инвертировать по вертикали", prefs.getBoolean("gyro_inv_y", false));
        SeekBar lookSlider = slider(c, box, "Чувствительность обзора пальцем", 30, 300, prefs.getInt("look_sens", 100));
        android.widget.CheckBox lookMode = check(c, box, "Ускорение обзора: быстрый взмах поворачивает дальше", prefs.getBoolean("look_accel", true));
        android.widget.CheckBox assistOn = check(c, box,
                "Помощь в прицеливании: у противника обзор притормаживает, в прицеле и при стрельбе прицел мягко доводится и ведёт цель — управление остаётся у вас",
                prefs.getBoolean("assist_on", true));
        SeekBar assistSlider = slider(c, box, "Сила помощи", 10, 100, prefs.getInt("assist_str", 60));
        SeekBar sizeSlider = slider(c, box, "Размер кнопок", 70, 150, prefs.getInt("size", 100));
        SeekBar opSlider = slider(c, box, "Непрозрачность кнопок", 30, 100, prefs.getInt("opacity", 90));
        android.widget.CheckBox dim = check(c, box, "Кнопки притухают, если их долго не касаться", prefs.getBoolean("auto_dim", true));
        android.widget.CheckBox vibro = check(c, box, "Отдача вибрацией при нажатии", prefs.getBoolean("haptics", true));
        android.widget.CheckBox fire = check(c, box, "Левый курок — стрелять, не убирая палец с джойстика", prefs.getBoolean("left_fire", true));
        android.widget.Button arrange = new android.widget.Button(c);
        arrange.setText("Расставить кнопки пальцем");
        box.addView(arrange);
        android.widget.Button reset = new android.widget.Button(c);
        reset.setText("Вернуть раскладку по умолчанию");
        box.addView(reset);
        ScrollView sv = new ScrollView(c);
        sv.addView(box);

        AlertDialog dialog = new AlertDialog.Builder(c, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Управление «Метро»").setView(sv)
                .setPositiveButton("Готово", (d, w) -> {
                    // The offsets added here must match the minimums passed to slider() above, or
                    // saved values shift.
                    prefs.edit()
                            .putInt("gyro_mode", modes.getCheckedRadioButtonId() - 100)
                            .putInt("gyro_sens", gyroSlider.getProgress() + 20)
                            .putBoolean("gyro_inv_y", gyroY.isChecked())
                            .putInt("look_sens", lookSlider.getProgress() + 30)
                            .putBoolean("look_accel", lookMode.isChecked())
                            .putInt("size", sizeSlider.getProgress() + 70)
                            .putInt("opacity", opSlider.getProgress() + 30)
                            .putBoolean("auto_dim", dim.isChecked())
                            .putBoolean("haptics", vibro.isChecked())
                            .putBoolean("left_fire", fire.isChecked())
                            .putBoolean("assist_on", assistOn.isChecked())
                            .putInt("assist_str", assistSlider.getProgress() + 10)
                            .apply();
                    saved.run();
                })
                .setNegativeButton("Отмена", null)
                // During a game run the settings also stop the test.
                .setNeutralButton(EngineStartupActivity.hasActiveRun() ? "Остановить тест" : null,
                        (d, w) -> EngineStartupActivity.stopFromInput()).show();
        // These listeners are set after show() because they need the dialog reference to dismiss
        // it.
        arrange.setOnClickListener(v -> {
            dialog.dismiss();
            onArrange.run();
        });
        // Restores the default layout at once; the dialog is closed without saving its other
        // fields.
        reset.setOnClickListener(v -> {
            onReset.run();
            dialog.dismiss();
        });
    }

    private static android.widget.TextView caption(Context c, String text) {
        android.widget.TextView t = new android.widget.TextView(c);
        t.setText(text);
        t.setTextColor(-4608366);
        t.setPadding(0, Math.round(MetroStyle.dp(c, 10)), 0, 0);
        return t;
    }

    /**
     * The bar spans max − min, and the starting value is clamped into that span. The label shows
     * min + progress with a percent sign.
     */
    private static SeekBar slider(Context c, android.widget.LinearLayout box, String title, int min, int max, int value) {
        android.widget.TextView label = caption(c, title + ": " + value + "%");
        SeekBar s = new SeekBar(c);
        s.setMax(max - min);
        s.setProgress(Math.max(0, Math.min(max - min, value - min)));
        s.setProgressTintList(android.content.res.ColorStateList.valueOf(LAMP));
        s.setThumbTintList(android.content.res.ColorStateList.valueOf(LAMP));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                label.setText(title + ": " + (min + p) + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        });
        box.addView(label);
        box.addView(s);
        return s;
    }

    private static android.widget.CheckBox check(Context c, android.widget.LinearLayout box, String text, boolean checked) {
        android.widget.CheckBox cb = new android.widget.CheckBox(c);
        cb.setText(text);
        cb.setTextColor(INK);
        cb.setButtonTintList(android.content.res.ColorStateList.valueOf(LAMP));
        cb.setChecked(checked);
        box.addView(cb);
        return cb;
    }

    /**
     * Set by editLayout; while it is non-null, leaving arrangement mode hands control to it.
     */
    private Runnable editDone;

    // Starts layout editing; `back` runs instead of the normal exit once the user is done.
    void editLayout(Runnable back) {
        editDone = back;
        setEditing(true);
    }

    private void setEditing(boolean on) {
        // With a callback from editLayout, leaving only clears the flag and runs the callback. The
        // steps below run when entering and on the normal exit.
        if (!on && editDone != null) {
            Runnable back = editDone;
            editDone = null;
            editing = false;
            back.run();
            return;
        }
        editing = on;
        // Releasing first matters because, while arranging, button touches go to drag() and would
        // never send the releases for keys held before.
        releaseAll();
        updateGyro();
        // Bar with the hint, the size keys and "done", created on first use.
        if (on && editBar == null) {
            android.widget.LinearLayout bar = new android.widget.LinearLayout(getContext());
            bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
            android.graphics.drawable.GradientDrawable card = new android.graphics.drawable.GradientDrawable();
            card.setColor(-435285998);
            card.setCornerRadius(dp(6));
            card.setStroke(dp(1.5f), -4617659);
            bar.setBackground(card);
            bar.setPadding(dp(14), dp(6), dp(8), dp(6));
            Typeface ui = getResources().getFont(R.font.pt_sans_narrow_bold);
            android.widget.TextView hint = new android.widget.TextView(getContext());
            hint.setText("Перетаскивайте кнопки · размер выбранной — «−» и «+»");
            hint.setTextColor(INK);
            hint.setTypeface(ui);
            hint.setTextSize(15);
            hint.setPadding(0, 0, dp(10), 0);
            bar.addView(hint);
            String[] label = {"−", "+", "Готово"};
            // The minus and plus keys step the chosen button's size by 0.1, and "Готово" runs the
            // normal exit.
            Runnable[] action = {() -> resizeChosen(-0.10f), () -> resizeChosen(0.10f), () -> setEditing(false)};
            for (int i = 0; i < label.length; i++) {
                android.widget.TextView b = new android.widget.TextView(getContext());
                b.setText(label[i]);
                b.setTypeface(ui);
                b.setTextSize(i < 2 ? 22 : 16);
                b.setGravity(android.view.Gravity.CENTER);
                b.setTextColor(new android.content.res.ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]},
                        new int[]{-12966649, -1844800}));
                android.graphics.drawable.StateListDrawable frame = new android.graphics.drawable.StateListDrawable();
                frame.addState(new int[]{android.R.attr.state_pressed},
                        getResources().getDrawable(R.drawable.launcher_button_lit, null));
                frame.addState(new int[0], getResources().getDrawable(R.drawable.launcher_button_dim, null));
                b.setBackground(frame);
                Runnable act = action[i];
                b.setOnClickListener(v -> { tick(); act.run(); });
                android.widget.LinearLayout.LayoutParams lp =
                        new android.widget.LinearLayout.LayoutParams(dp(i < 2 ? 52 : 92), dp(44));
                lp.leftMargin = dp(6);
                bar.addView(b, lp);
            }
            editBar = bar;
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL);
            // The bar's offset is taken from the height when it is first created and is not
            // updated later.
            lp.topMargin = Math.round(getHeight() * 0.17f);
            addView(bar, lp);
        }
        if (editBar != null) editBar.setVisibility(on ? VISIBLE : GONE);
        // While arranging, every button is shown, the left trigger too, so it can be placed even
        // when left-hand fire is off.
        if (on) for (Btn b : buttons) b.setVisibility(VISIBLE);
        else applyVisibility();
        touched();
        invalidateAll();
    }

    private void resizeChosen(float delta) {
        // With no button chosen, the size keys do nothing.
        if (chosen == null) return;
        // The size is rounded to one decimal place, then clamped to 0.6..1.8. From 1.0, plus gives
        // 1.1; at 1.8, plus stays at 1.8.
        chosen.sizeScale = Math.max(0.6f, Math.min(1.8f,
                Math.round((chosen.sizeScale + delta) * 10) / 10f));
        prefs.edit().putFloat("size_" + chosen.label, chosen.sizeScale).apply();
        place();
    }

    private void invalidateAll() {
        for (Btn b : buttons) b.invalidate();
        pad.invalidate();
    }

    private int dp(float v) {
        return Math.round(getResources().getDisplayMetrics().density * v);
    }

    // A key stays down at least MIN_PRESS_MS, so very short taps still register.
    private void releaseKey(final int scan, long held) {
        // Example: a tap held 30 ms waits a further 40 ms; a hold of 70 ms or more releases at
        // once.
        long wait = Math.max(0, MIN_PRESS_MS - held);
        if (wait == 0) { EngineInputWindow.key(scan, SRC_TOUCH, false); return; }
        Runnable release = () -> EngineInputWindow.key(scan, SRC_TOUCH, false);
        // Kept by key, so a new press of the key drops a release still waiting.
        releases.put(scan, release);
        handler.postDelayed(release, wait);
    }

    private void tap(int scan) {
        // A negative scan sends nothing. This happens when the wheel is released with the dial
        // open and no option selected.
        if (scan < 0) return;
        EngineInputWindow.key(scan, SRC_TOUCH, true);
        // A fixed 90 ms press, independent of how long the finger stayed down.
        handler.postDelayed(() -> EngineInputWindow.key(scan, SRC_TOUCH, false), 90);
    }

    // Full-screen touch pad. A finger landing on the left part becomes a floating movement
    // stick (pushing far up arms a locked run that continues after lifting); another finger
    // looks around, and a double tap with it toggles aiming.
    private final class Pad extends View {
        /**
         * Pointer ids of the stick finger and the look finger, -1 when free. At most one of each
         * is tracked, and other fingers are ignored.
         */
        private int moveId = -1, lookId = -1;
        private boolean lockArmed, sprint, autorun; // autorun = the locked run that survives lifting
        private float anchorX, anchorY, knobX, knobY, lookX, lookY;
        private long lookDownAt, lastLookTap;
        private float lookStartX, lookStartY;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pad(Context context) {
            super(context);
            text.setColor(INK);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * The stick's radius is 13% of the height times the global size. When no finger is on it,
         * it rests at 0.30 h from the left and 0.70 h from the top.
         */
        private float radius() { return getHeight() * 0.13f * size; }
        private float homeX() { return getHeight() * 0.30f; }
        private float homeY() { return getHeight() * 0.70f; }

        void reset() {
            // Used for ACTION_CANCEL and releaseAll: forgets both fingers, ends the locked run,
            // and releases every stick key, including SHIFT.
            lookId = moveId = -1;
            lockArmed = sprint = false;
            stopRun();
            int[] keys = {W, A, S, D, SHIFT};
            for (int k : keys) EngineInputWindow.key(k, SRC_STICK, false);
            invalidate();
        }

        private void stopRun() {
            // Does nothing unless a locked run is on, so it is cheap to call on every new stick
            // touch.
            if (!autorun) return;
            autorun = false;
            EngineInputWindow.key(W, SRC_RUN, false);
            EngineInputWindow.key(SHIFT, SRC_RUN, false);
        }

        @Override protected void onDraw(Canvas canvas) {
            float radius = radius();
            boolean drawing = moveId >= 0;
            // Follows the finger's anchor while the stick is held and sits at the home spot
            // otherwise. The shaders are rebuilt on each draw because the centre moves.
            float originX = drawing ? anchorX : homeX();
            float originY = drawing ? anchorY : homeY();

            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(originX, originY, radius,
                    new int[]{805306368, 1343230484}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(originX, originY, radius, paint);
            paint.setShader(null);
            // The ring lights up while running.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(sprint || autorun ? LAMP
                    : drawing ? -1062696363 : 1890093653);
            canvas.drawCircle(originX, originY, radius, paint);
            // Twelve tick marks around the ring.
            paint.setStrokeWidth(dp(1.5f));
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0;
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                canvas.drawLine(originX + ca * radius * 0.86f, originY + sa * radius * 0.86f,
                        originX + ca * radius, originY + sa * radius, paint);
            }
            // Arc showing the direction of movement.
            if (drawing && Math.hypot(knobX - anchorX, knobY - anchorY) > radius * 0.22f) {
                float bearing = (float) Math.toDegrees(Math.atan2(knobY - anchorY, knobX - anchorX));
                paint.setStrokeWidth(dp(4));
                paint.setColor(sprint ? -12150 : LAMP);
                canvas.drawArc(new RectF(originX - radius, originY - radius, originX + radius, originY + radius),
                        bearing - 30f, 60f, false, paint);
                paint.setStrokeWidth(dp(1.5f));
            }
            // Run lock target above the stick.
            float lockCy = originY - radius * 2.1f;
            if (drawing || autorun) {
                paint.setStyle(autorun || lockArmed ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setColor(autorun || lockArmed ? -525052390 : -1868002731);
                canvas.drawCircle(originX, lockCy, radius * 0.32f, paint);
                Drawable lock = MetroControls.this.icon("lock");
                if (lock != null) {
                    int s = Math.round(radius * 0.4f);
                    lock.setBounds(Math.round(originX - s / 2f), Math.round(lockCy - s / 2f),
                            Math.round(originX + s / 2f), Math.round(lockCy + s / 2f));
                    lock.setTint(INK);
                    lock.draw(canvas);
                } else {
                    text.setTextSize(radius * 0.20f);
                    canvas.drawText("БЕГ", originX, lockCy + radius * 0.07f, text);
                }
            }
            float knobCx = drawing ? knobX : originX, knobCy = drawing ? knobY : originY;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(knobCx - radius * 0.10f, knobCy - radius * 0.12f,
                    radius * 0.5f, new int[]{-263565485, -266329306}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(knobCx, knobCy, radius * 0.42f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(sprint || autorun ? LAMP : -5731755);
            canvas.drawCircle(knobCx, knobCy, radius * 0.42f, paint);
            // When the run continues with no finger on the stick, a "БЕГ" label in the ring shows
            // it is still on.
            if (autorun && !drawing) {
                text.setTextSize(radius * 0.22f);
                text.setColor(LAMP);
                canvas.drawText("БЕГ", originX, originY + radius * 0.08f, text);
                text.setColor(INK);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Gamepad pointer events are handled by GamepadInput.
            if (GamepadInput.padPointer(event)) return true;
            // A real mouse or touchpad goes to the mouse sink.
            if (event.isFromSource(android.view.InputDevice.SOURCE_MOUSE))
                return mouseSink != null && mouseSink.mouse(event);
            // While arranging, the pad takes every touch and does nothing with it.
            if (editing) {
                return true;
            }

            // The action index and its pointer id apply to down and up events; for moves, each
            // tracked finger is looked up by id.
            int action = event.getActionMasked(), i = event.getActionIndex(), id = event.getPointerId(i);
            if (action == MotionEvent.ACTION_CANCEL) { reset(); return true; }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                float x = event.getX(i), y = event.getY(i);
                // A touch in the left 42% of the width starts the stick if it is free; 1008 px on
                // a 2400 px screen. Any other touch, or a second left touch, becomes the look
                // finger if that is free.
                if (x < getWidth() * 0.42f && moveId < 0) {
                    stopRun(); // touching the stick again ends a locked run
                    moveId = id;
                    knobX = anchorX = x;
                    knobY = anchorY = y;
                    tick();
                } else if (lookId < 0) {
                    lookId = id;
                    lookStartX = lookX = x;
                    lookStartY = lookY = y;
                    lookDownAt = SystemClock.uptimeMillis();
                }
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // findPointerIndex gives -1 for an id of -1 or for a finger not in this event,
                // which skips that part.
                int m = event.findPointerIndex(moveId);
                if (m >= 0) steer(event.getX(m), event.getY(m));
                int l = event.findPointerIndex(lookId);
                if (l >= 0) {
                    float x = event.getX(l), y = event.getY(l);
                    // Each move sends the change since the previous event, so look speed follows
                    // finger speed.
                    look(x - lookX, y - lookY, true);
                    lookX = x;
                    lookY = y;
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                // Lifting the stick releases all of its keys. If the lock was armed at that
                // moment, W and SHIFT are pressed again under the run source and stay down until
                // stopRun.
                if (id == moveId) {
                    moveId = -1;
                    int[] keys = {W, A, S, D, SHIFT};
                    for (int k : keys) EngineInputWindow.key(k, SRC_STICK, false);
                    // Lifting while the lock is armed keeps running.
                    if (lockArmed) {
                        autorun = true;
                        EngineInputWindow.key(W, SRC_RUN, true);
                        EngineInputWindow.key(SHIFT, SRC_RUN, true);
                        tick();
                    }
                    lockArmed = sprint = false;
                }
                if (id == lookId) {
                    lookId = -1;
                    long now = SystemClock.uptimeMillis();
                    // A short touch that barely moved is a tap; two taps toggle aiming.
                    boolean stationary = now - lookDownAt < 220
                            && Math.hypot(event.getX(i) - lookStartX, event.getY(i) - lookStartY)
                            < dp(12);
                    if (stationary && now - lastLookTap < DOUBLE_TAP_MS) {
                        aim.toggleAim();
                        lastLookTap = 0;
                    } else if (stationary) lastLookTap = now;
                }
            }
            invalidate();
            return true;
        }

        private void steer(float x, float y) {
            float radius = radius();
            float vectorX = x - anchorX, vectorY = y - anchorY;
            float reach = (float) Math.hypot(vectorX, vectorY);
            // Pushing far straight up arms the run lock.
            boolean locking = vectorY < -radius * 1.75f && Math.abs(vectorX) < radius * 0.7f;
            if (locking != lockArmed) {
                lockArmed = locking;
                tick();
            }
            // The knob is clamped to one radius normally, or 2.1 radii while locking, keeping its
            // direction. The key logic below still uses the unclamped reach.
            float clamp = locking ? radius * 2.1f : radius;
            float knobScale = reach > clamp ? clamp / reach : 1f;
            knobX = anchorX + vectorX * knobScale;
            knobY = anchorY + vectorY * knobScale;

            float deadZone = radius * 0.22f;
            boolean moving = reach > deadZone;
            // Eight sectors of 45 degrees; diagonals press two keys.
            double theta = Math.atan2(vectorX, -vectorY);
            int sector = (int) Math.floor((theta + Math.PI / 8 + Math.PI * 2)
                    / (Math.PI / 4)) % 8;
            boolean up = moving && (sector == 7 || sector == 0 || sector == 1);
            boolean right = moving && sector >= 1 && sector <= 3;
            boolean down = moving && sector >= 3 && sector <= 5;
            boolean left = moving && sector >= 5 && sector <= 7;

            EngineInputWindow.key(W, SRC_STICK, up);
            EngineInputWindow.key(S, SRC_STICK, down);
            EngineInputWindow.key(A, SRC_STICK, left);
            EngineInputWindow.key(D, SRC_STICK, right);

            // Sprint needs an up component and a reach beyond 92% of the radius. SHIFT is also
            // held while the lock is armed, so running starts before the finger lifts.
            boolean sprintNow = up && reach > radius * 0.92f;
            if (sprintNow != sprint) {
                sprint = sprintNow;
                if (sprintNow) tick();
            }
            EngineInputWindow.key(SHIFT, SRC_STICK, sprint || locking);
        }

        @Override public boolean onGenericMotionEvent(MotionEvent event) {
            // Same routing as onTouchEvent, for hover and other non-touch motion; with no mouse
            // sink, mouse events fall through to the default handling.
            if (GamepadInput.padPointer(event)) return true;
            if (event.isFromSource(android.view.InputDevice.SOURCE_MOUSE) && mouseSink != null) return mouseSink.mouse(event);
            return super.onGenericMotionEvent(event);
        }
    }

    /**
     * One round control. type and scan decide what it sends, held and latched track its state, and
     * posX, posY and sizeScale are its placement, saved by label.
     */
    final class Btn extends Button {
        final String label;
        final int type, scan;
        final boolean fromRight, fromBottom;
        final float radius, defaultPosX, defaultPosY;
        float posX, posY, sizeScale = 1f;
        Option[] options;
        private final Drawable glyph;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private RadialGradient plate, glow;
        private boolean held, latched, wasLatched, wheel;
        private int selected = -1;
        private float startX, startY, press = 0f, ripple = -1f, lastX, lastY;
        private float crankAngle, crankTurn;
        private long downAt, lastTap;
        private ValueAnimator pressAnim, rippleAnim;
        // Repeats a ripple and a haptic tick while fire is held.
        private final Runnable pulse = new Runnable() {
            // The chain stops by itself once the finger lifts, because held turns false. While
            // fire is held it repeats every 110 ms.
            @Override public void run() {
                if (held && type == FIRE) {
                    rippleOnce();
                    if (haptics) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    postDelayed(this, 110);
                }
            }
        };

        /**
         * The label is kept as text and content description, but onDraw paints everything without
         * calling the superclass, so the text colour, background and padding are cleared.
         */
        Btn(Context context, String label, String glyph, int type, int scan,
            boolean right, float x, boolean bottom, float y, float radius) {
            super(context);
            this.label = label;
            this.type = type;
            this.scan = scan;
            fromRight = right;
            fromBottom = bottom;
            this.radius = radius;
            defaultPosX = posX = x;
            defaultPosY = posY = y;
            this.glyph = MetroControls.this.icon(glyph);
            setText(label);
            setContentDescription(label);
            setTextColor(0);
            setBackground(null);
            setPadding(0, 0, 0, 0);
            setMinWidth(0);
            setMinimumWidth(0);
            setMinHeight(0);
            setMinimumHeight(0);
            setFocusable(false);
            setSoundEffectsEnabled(false);
            setStateListAnimator(null);
            setElevation(0f);
            text.setColor(INK);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The gradients depend on the button's size, so they are rebuilt here instead of on
            // every draw.
            float r = Math.min(w, h) / 2f;
            if (r <= 0) return;
            plate = new RadialGradient(w / 2f - r * 0.25f, h / 2f - r * 0.35f, r * 1.3f,
                    new int[]{-533448130, -803463390, -536015087}, new float[]{0f, 0.6f, 1f},
                    Shader.TileMode.CLAMP);
            glow = new RadialGradient(w / 2f, h / 2f, r,
                    new int[]{-855657651, 1724014620, 0}, new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP);
        }

        // Whether the button is drawn lit.
        private boolean on() { return type == GYRO ? gyroMode != 0 : type == ASSIST ? assistOn : type == MASK ? (held || maskShownWorn) : held || latched || wheel; }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
            float r = Math.min(w, h) / 2f - 2f;
            // press runs from 0 to 1 as animatePress moves it, shrinking the whole face by up to
            // 7%.
            float scale = 1f - 0.07f * press;
            canvas.save();
            canvas.scale(scale, scale, cx, cy);

            paint.setShader(plate);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setShader(null);

            boolean lit = on();
            if (lit || latched) {
                // A latched button pulses while no finger holds it.
                int glowAlpha = 200;
                if (latched && !held) {
                    // The alpha swings between 150 and 255 with a period of about 1.6 s (2π × 260
                    // ms). The 50 ms redraw keeps the pulse moving while the button is otherwise
                    // idle.
                    glowAlpha = Math.round(((float) Math.sin(SystemClock.uptimeMillis() / 260.0) * 0.5f + 0.5f)
                            * 105f) + 150;
                    postInvalidateDelayed(50);
                }
                paint.setShader(glow);
                paint.setAlpha(glowAlpha);
                canvas.drawCircle(cx, cy, r, paint);
                paint.setShader(null);
                paint.setAlpha(255);
            }
            if (ripple >= 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2f, r * 0.12f * (1f - ripple)));
                paint.setColor(LAMP);
                paint.setAlpha(Math.round(230f * (1f - ripple)));
                canvas.drawCircle(cx, cy, r * (0.35f + 0.6f * ripple), paint);
                paint.setAlpha(255);
            }

            paint.setStyle(Paint.Style.STROKE);
            float stroke = Math.max(2f, r * 0.075f);
            paint.setStrokeWidth(stroke);
            paint.setColor(lit ? LAMP : -5731755);
            canvas.drawCircle(cx, cy, r - stroke / 2f, paint);
            paint.setStrokeWidth(Math.max(1f, stroke * 0.35f));
            paint.setColor(0x80000000);
            canvas.drawCircle(cx, cy, r - stroke * 1.2f, paint);

            // Four rivets on the rim, on the diagonals.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(lit ? -12150 : -8623544);
            float rivet = Math.max(1.5f, r * 0.045f);
            float outer = r - stroke / 2f;
            for (int i = 0; i < 4; i++) {
                double angle = i * Math.PI / 2.0 + Math.PI / 4.0;
                canvas.drawCircle(cx + outer * (float) Math.cos(angle),
                        cy + outer * (float) Math.sin(angle), rivet, paint);
            }

            // Crank handle while held.
            if (type == CRANK && held) {
                paint.setColor(LAMP);
                paint.setStrokeWidth(Math.max(2f, r * 0.08f));
                paint.setStyle(Paint.Style.STROKE);
                float hx = cx + r * 0.62f * (float) Math.sin(crankAngle);
                float hy = cy - r * 0.62f * (float) Math.cos(crankAngle);
                canvas.drawLine(cx, cy, hx, hy, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(hx, hy, r * 0.13f, paint);
            }

            // Fire buttons show a reticle; others their icon or, without one, the label.
            if (type == FIRE) {
                paint.setColor(lit ? -6472 : INK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1.5f, r * 0.045f));
                canvas.drawCircle(cx, cy, r * 0.36f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, r * (lit ? 0.13f : 0.10f), paint);
            } else if (glyph != null) {
                int size = Math.round(r * 1.25f);
                glyph.setBounds(Math.round(cx - size / 2f), Math.round(cy - size / 2f),
                        Math.round(cx + size / 2f), Math.round(cy + size / 2f));
                glyph.setTint(lit ? -6472 : INK);
                glyph.setAlpha(lit ? 255 : 220);
                glyph.draw(canvas);
            } else {
                // Labels longer than 7 characters become 6 characters plus a dot. The text size is
                // 0.42 r or less; "ВВОД" gets min(0.42 r, 2.6 r / 4) = 0.42 r.
                String shown = label.length() > 7 ? label.substring(0, 6) + "." : label;
                text.setTextSize(Math.min(r * 0.42f, 2.6f * r / Math.max(4, shown.length())));
                text.setColor(lit ? -6472 : INK);
                canvas.drawText(shown, cx, cy + text.getTextSize() * 0.35f, text);
            }
            // Filter time left while the mask is worn.
            if (type == MASK && maskShownWorn && maskShownSeconds >= 0) {
                // Under a minute the timer turns red and blinks.
                boolean critical = maskShownSeconds < 60;
                text.setTextSize(r * 0.34f);
                text.setColor(critical ? -42438 : -6472);
                if (critical) {
                    int a = Math.round(((float) Math.sin(SystemClock.uptimeMillis() / 140.0) * 0.5f + 0.5f)
                            * 105f) + 150;
                    text.setAlpha(a);
                    postInvalidateDelayed(50);
                }
                // Example: 125 seconds shows as "2:05"; Locale.ROOT keeps ASCII digits.
                canvas.drawText(maskShownSeconds / 60 + ":"
                        + String.format(java.util.Locale.ROOT, "%02d", maskShownSeconds % 60),
                        cx, cy + r * 0.78f, text);
                text.setAlpha(255);
            }
            // Dot marking a latched button.
            if (latched) {
                paint.setColor(LAMP);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy - r * 0.78f, Math.max(2.5f, r * 0.09f), paint);
            }
            canvas.restore();

            // Edit marks are drawn outside the press scale.
            if (editing) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(chosen == this ? 3 : 1.5f));
                paint.setColor(chosen == this ? -6472 : LAMP);
                paint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
                canvas.drawCircle(cx, cy, r, paint);
                paint.setPathEffect(null);
            }
        }

        void rippleOnce() {
            // Restarting cancels any ripple still running, so rapid fire pulses do not stack. Fire
            // ripples last 220 ms and others 380 ms.
            if (rippleAnim != null) rippleAnim.cancel();
            rippleAnim = ValueAnimator.ofFloat(0f, 1f).setDuration(type == FIRE ? 220 : 380);
            rippleAnim.addUpdateListener(a -> {
                ripple = (float) a.getAnimatedValue();
                invalidate();
            });
            rippleAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    ripple = -1f;
                    invalidate();
                }
            });
            rippleAnim.start();
        }

        // Toggles the aim lock; used by the look area's double tap.
        void toggleAim() {
            // A locked aim is unlocked; a free aim is locked. While the aim button is held without
            // a lock, nothing changes, but the tap is still confirmed with feedback.
            if (latched) {
                latched = false;
                EngineInputWindow.mouseButton(1, false);
                MetroControls.this.setAimHeld(false);
            } else if (!held) {
                latched = true;
                EngineInputWindow.mouseButton(1, true);
                MetroControls.this.setAimHeld(true);
            }
            updateGyro();
            tick();
            rippleOnce();
            invalidate();
        }

        private void animatePress(float to) {
            // The animation starts from the current press value, so a quick release during the 60
            // ms press-in reverses smoothly over 160 ms.
            if (pressAnim != null) pressAnim.cancel();
            pressAnim = ValueAnimator.ofFloat(press, to).setDuration(to > press ? 60 : 160);
            pressAnim.addUpdateListener(a -> {
                press = (float) a.getAnimatedValue();
                invalidate();
            });
            pressAnim.start();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (editing) return drag(event);
            int action = event.getActionMasked();
            // Raw screen coordinates are used because they match the getLocationOnScreen centres
            // in the crank math, and they stay valid even if the button moves.
            float rawX = event.getRawX(), rawY = event.getRawY();
            if (action == MotionEvent.ACTION_DOWN) {
                downAt = SystemClock.uptimeMillis();
                lastX = startX = rawX;
                lastY = startY = rawY;
                held = true;
                // Cancels a short-tap release still waiting for this scancode, which would
                // otherwise cut the new press short.
                handler.removeCallbacks(releases.get(scan));
                tick(); // confirm even the latch/toggle paths, which press nothing
                animatePress(1f);
                rippleOnce();
                if (type != FIRE && type != AIM) dial.hint(this);
                switch (type) {
                    case FIRE:
                        lmb(true);
                        // The first pulse comes 110 ms after the press, after the down ripple. A
                        // chain left from a quick earlier press is removed first.
                        removeCallbacks(pulse);
                        postDelayed(pulse, 110);
                        break;
                    case HYBRID:
                        // Remembers whether the key was latched when this touch began, so the lift
                        // can tell an unlatching tap from a latching one.
                        wasLatched = latched;
                        if (!latched) EngineInputWindow.key(scan, SRC_TOUCH, true);
                        break;
                    case PRESS:
                    case USE:
                    case MASK: EngineInputWindow.key(scan, SRC_TOUCH, true); break;
                    case AIM:
                        wasLatched = latched;
                        if (!latched) {
                            EngineInputWindow.mouseButton(1, true);
                            MetroControls.this.setAimHeld(true);
                            updateGyro();
                        }
                        break;
                    case CRANK:
                        EngineInputWindow.key(scan, SRC_TOUCH, true);
                        crankTurn = 0;
                        // The angle at the touch-down point is the base for counting crank
                        // rotation.
                        crankAngle = angleAt(rawX, rawY);
                        break;
                }
            } else if (action == MotionEvent.ACTION_MOVE && held) {
                if (type == FIRE) {
                    // Dragging on a fire button looks around through the same finger path as the
                    // pad, sensitivity and acceleration included.
                    look(rawX - lastX, rawY - lastY, true);
                    lastX = rawX;
                    lastY = rawY;
                } else if (type == WHEEL && options != null) {
                    float dx = rawX - startX, dy = rawY - startY;
                    float reach = (float) Math.hypot(dx, dy);
                    // The dial engages once the finger is more than 45% of the button's width from
                    // where it landed, about 60 px for a 134 px button.
                    if (reach > getWidth() * 0.45f) {
                        if (!wheel) tick();
                        wheel = true;
                        // Clockwise angle from straight up, picking one of the equal sectors.
                        double angle = Math.atan2(dx, -dy);
                        if (angle < 0) angle += Math.PI * 2;
                        // With 6 options each sector is 60°, offset by half a sector. Straight up
                        // gives 30/60 = 0.5, option 0; right (90°) gives 120/60 = 2, option 2;
                        // 330° gives 6, which wraps to 0.
                        int next = (int) Math.floor((Math.PI / options.length + angle)
                                / (Math.PI * 2 / options.length)) % options.length;
                        if (next != selected) { selected = next; tick(); }
                    } else if (wheel) {
                        // Back near the button: nothing is selected.
                        selected = -1;
                    }
                    if (wheel) dial.show(this, selected);
                } else if (type == CRANK) {
                    float angle = angleAt(rawX, rawY), step = angle - crankAngle;
                    // Wrapping the step into −π..π makes a turn across straight down, where atan2
                    // jumps from π to −π, count as a small step.
                    if (step > Math.PI) step -= Math.PI * 2;
                    else if (step < -Math.PI) step += Math.PI * 2;
                    // Turning only counts away from the centre, where the angle is stable.
                    float reach = (float) Math.hypot(rawX - centerX(), rawY - centerY());
                    // Near the centre the angle is left unchanged, so small jitter there adds
                    // nothing. The threshold is 18% of the button's width.
                    if (reach > getWidth() * 0.18f) {
                        crankAngle = angle;
                        // Either direction counts. Each full quarter turn clicks once, and the
                        // leftover carries into the next quarter.
                        crankTurn += Math.abs(step);
                        if (crankTurn >= Math.PI / 2) {
                            crankTurn -= (float) (Math.PI / 2);
                            crankPulse();
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                boolean canceled = action == MotionEvent.ACTION_CANCEL;
                long now = SystemClock.uptimeMillis(), heldMs = now - downAt;
                animatePress(0f);
                switch (type) {
                    case FIRE: lmb(false); break;
                    case PRESS:
                    case CRANK:
                    case MASK:
                        // These key types release through releaseKey, so very short taps still
                        // last MIN_PRESS_MS.
                        releaseKey(scan, heldMs);
                        break;
                    case HYBRID:
                        // A tap under 260 ms on an unlatched key latches it under SRC_LATCH. The
                        // next touch, whatever its length, unlatches it on lift. A longer hold
                        // only releases the touch press.
                        if (wasLatched) {
                            latched = false;
                            EngineInputWindow.key(scan, SRC_LATCH, false);
                        } else if (!canceled && heldMs < HYBRID_MS) {
                            latched = true;
                            EngineInputWindow.key(scan, SRC_LATCH, true);
                        }
                        EngineInputWindow.key(scan, SRC_TOUCH, false);
                        break;
                    case USE:
                        releaseKey(scan, heldMs);
                        // The key is pressed and released on each touch. A second tap within
                        // DOUBLE_TAP_MS toggles the latch, and clearing lastTap keeps a third tap
                        // from toggling back.
                        if (!canceled && now - lastTap < DOUBLE_TAP_MS) {
                            latched = !latched;
                            EngineInputWindow.key(scan, SRC_LATCH, latched);
                            lastTap = 0;
                        } else lastTap = now;
                        break;
                    case AIM:
                        // A quick tap locks aiming, a long hold only aims while held.
                        if (!wasLatched && !canceled && heldMs < HYBRID_MS) {
                            latched = true;
                        } else {
                            latched = false;
                            EngineInputWindow.mouseButton(1, false);
                            MetroControls.this.setAimHeld(false);
                        }
                        updateGyro();
                        break;
                    case WHEEL:
                        if (!canceled)
                            tap(wheel ? selected >= 0 ? options[selected].scan : -1 : scan);
                        wheel = false;
                        selected = -1;
                        dial.show(null, -1);
                        break;
                    case ASSIST:
                        if (!canceled) {
                            // The new state is saved at once and given to the assist. The
                            // invalidate at the end redraws the lit state.
                            assistOn = !assistOn;
                            prefs.edit().putBoolean("assist_on", assistOn).apply();
                            assist.enabled = assistOn;
                        }
                        break;
                    case GYRO:
                        if (!canceled) {
                            // Switches between off and the last mode that was on.
                            // The mode being switched off is kept as the last one, whichever
                            // setting chose it. gyro_last only ever holds a nonzero mode. Math.max
                            // keeps "on" from ever meaning off.
                            if (gyroMode != 0) prefs.edit().putInt("gyro_last", gyroMode).apply();
                            gyroMode = gyroMode == 0 ? Math.max(1, prefs.getInt("gyro_last", 1)) : 0;
                            prefs.edit().putInt("gyro_mode", gyroMode).apply();
                            updateGyro();
                        }
                        break;
                    case SETTINGS:
                        if (!canceled) showSettings();
                        break;
                    case MORE:
                        if (!canceled && more != null) more.run();
                        break;
                }
                // Cleared last, so a later release() does not release this touch's key a second
                // time.
                held = false;
            }
            invalidate();
            return true;
        }

        private float centerX() {
            // Screen coordinates, to compare with the raw event positions.
            int[] at = new int[2];
            getLocationOnScreen(at);
            return at[0] + getWidth() / 2f;
        }

        private float centerY() {
            int[] at = new int[2];
            getLocationOnScreen(at);
            return at[1] + getHeight() / 2f;
        }

        private float angleAt(float x, float y) {
            // Clockwise angle from straight up, in −π..π, so the crank handle drawing and the step
            // math share one convention.
            return (float) Math.atan2(x - centerX(), -(y - centerY()));
        }

        // One short left click per quarter turn, unless the left button is already held.
        private void crankPulse() {
            if (lmbHolders > 0) return;
            tick();
            EngineInputWindow.mouseButton(0, true);
            // This release runs only if no control holds the left button by then, so a fire press
            // in those 60 ms keeps it down.
            handler.postDelayed(() -> {
                if (lmbHolders == 0) EngineInputWindow.mouseButton(0, false);
            }, 60);
        }

        /**
         * Arrangement-mode touches: the touched button becomes the chosen one for resizing, a drag
         * moves its margins within the parent's bounds, and a lift saves the new anchor.
         */
        private boolean drag(MotionEvent event) {
            float rawX = event.getRawX(), rawY = event.getRawY();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                lastX = rawX;
                lastY = rawY;
                held = true;
                Btn prev = chosen;
                chosen = this;
                if (prev != null) prev.invalidate();
                tick();
            } else if (action == MotionEvent.ACTION_MOVE && held) {
                LayoutParams lp = (LayoutParams) getLayoutParams();
                int w = MetroControls.this.getWidth(), h = MetroControls.this.getHeight();
                lp.leftMargin = Math.max(0, Math.min(w - getWidth(), lp.leftMargin + Math.round(rawX - lastX)));
                lp.topMargin = Math.max(0, Math.min(h - getHeight(), lp.topMargin + Math.round(rawY - lastY)));
                setLayoutParams(lp);
                lastX = rawX;
                lastY = rawY;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                held = false;
                // Store as normalized anchors so the layout survives rotation and resolution changes.
                LayoutParams lp = (LayoutParams) getLayoutParams();
                int w = MetroControls.this.getWidth(), h = MetroControls.this.getHeight();
                float cx = lp.leftMargin + getWidth() / 2f;
                float cy = lp.topMargin + getHeight() / 2f;
                // Example: h = 1080, w = 2400 and a centre at x = 2119 from the right edge give
                // posX = 281 / 1080 ≈ 0.26, the same fraction place() started from.
                posX = fromRight ? (w - cx) / h : cx / h;
                posY = fromBottom ? (h - cy) / h : cy / h;
                prefs.edit().putString("pos_" + label, posX + "," + posY).apply();
            }
            return true;
        }

        // Lets go of everything this button holds or has latched.
        void release() {
            // A held press is released first, then any latch. A locked aim's right button is
            // released only in the latch branch, so it is not released twice.
            if (held) {
                switch (type) {
                    case PRESS:
                    case CRANK:
                    case USE:
                    case MASK: EngineInputWindow.key(scan, SRC_TOUCH, false); break;
                    case FIRE: lmb(false); break;
                    case AIM:
                        if (!latched) EngineInputWindow.mouseButton(1, false);
                        break;
                    case HYBRID:
                        EngineInputWindow.key(scan, SRC_TOUCH, false);
                        break;
                }
            }
            if (latched) {
                if (type == AIM) EngineInputWindow.mouseButton(1, false);
                else EngineInputWindow.key(scan, SRC_LATCH, false);
            }
            // aimHeld is cleared for the aim button even when it was neither held nor locked, so
            // the gyro in mode 1 stops wanting it.
            if (type == AIM) setAimHeld(false);
            wheel = latched = held = false;
            selected = -1;
            press = 0f;
            invalidate();
        }
    }

    /**
     * Multiplier for finger look, from the "look_sens" percent; 150 gives 1.5.
     */
    private float lookSens;

    // A dial option: label, icon name and the scancode it taps.
    static final class Option {
        final String label, icon;
        final int scan;
        Option(String label, String icon, int scan) {
            this.label = label;
            this.icon = icon;
            this.scan = scan;
        }
    }

    // Overlay that draws the weapon dial around its button and the short label hint shown
    // when a button is pressed. It never takes touches.
    private final class Dial extends View {
        /**
         * A null owner means the dial is closed. open is the pop-in scale, and hintFade is the
         * alpha factor of the label hint.
         */
        private Btn owner;
        private int selected = -1;
        private float open = 1f;
        private Btn hinted;
        private float hintFade;
        private ValueAnimator hintAnim;
        private ValueAnimator openAnim;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        Dial(Context context) {
            super(context);
            setClickable(false);
            text.setColor(INK);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void show(Btn button, int sel) {
            // Returns early when nothing changed, so repeated move events on the same sector do
            // not redraw. The pop animation runs only when the dial opens from closed.
            if (owner == button && selected == sel) return;
            // Pop-open animation when the dial first appears.
            if (owner == null && button != null) {
                if (openAnim != null) openAnim.cancel();
                openAnim = ValueAnimator.ofFloat(0.55f, 1f).setDuration(180);
                openAnim.setInterpolator(new android.view.animation.OvershootInterpolator(1.6f));
                openAnim.addUpdateListener(a -> { open = (float) a.getAnimatedValue(); invalidate(); });
                openAnim.start();
            }
            owner = button;
            selected = sel;
            invalidate();
        }

        // Shows the button's label briefly, then fades it out.
        void hint(Btn button) {
            // The label stays fully visible for 250 ms, then fades out over 900 ms. A new hint
            // replaces the previous one at once.
            hinted = button;
            if (hintAnim != null) hintAnim.cancel();
            hintAnim = ValueAnimator.ofFloat(1f, 0f).setDuration(900);
            hintAnim.setStartDelay(250);
            hintAnim.addUpdateListener(a -> { hintFade = (float) a.getAnimatedValue(); invalidate(); });
            hintFade = 1f;
            hintAnim.start();
            invalidate();
        }

        // Label plate above the button, or below it near the top edge, kept on screen.
        private void drawHint(Canvas canvas) {
            if (hinted == null || hintFade <= 0f || hinted.getVisibility() != VISIBLE) return;
            float cx = hinted.getLeft() + hinted.getWidth() / 2f;
            float top = hinted.getTop();
            // Buttons within 40 dp of the top get their label below instead of above.
            boolean below = top < dp(40);
            float y = below ? hinted.getBottom() + dp(20) : top - dp(10);
            text.setTextSize(dp(12));
            float w = text.measureText(hinted.label) + dp(16), h = dp(22);
            // The plate's centre is clamped so the whole plate stays at least 4 dp inside the
            // view.
            cx = Math.max(w / 2 + dp(4), Math.min(getWidth() - w / 2 - dp(4), cx));
            int a = Math.round(hintFade * 0xff);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-535817708);
            paint.setAlpha(Math.round(hintFade * 0xe0));
            canvas.drawRoundRect(cx - w / 2, y - h + dp(5), cx + w / 2, y + dp(5),
                    dp(4), dp(4), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(LAMP);
            paint.setAlpha(a);
            canvas.drawRoundRect(cx - w / 2, y - h + dp(5), cx + w / 2, y + dp(5),
                    dp(4), dp(4), paint);
            paint.setAlpha(255);
            text.setColor(INK);
            text.setAlpha(a);
            canvas.drawText(hinted.label, cx, y, text);
            text.setAlpha(255);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            return false; // pure overlay: touches go to the buttons
        }

        @Override protected void onDraw(Canvas canvas) {
            drawHint(canvas);
            if (owner == null || owner.options == null) return;
            int n = owner.options.length;
            // Example: h = 1080 gives rim 324 and gap 136, so the band is 188 px thick and centred
            // on radius 230.
            float rim = getHeight() * 0.30f, gap = rim * 0.42f;
            float bx = owner.getLeft() + owner.getWidth() / 2f;
            float by = owner.getTop() + owner.getHeight() / 2f;
            // Centered on the button, moved in just enough to stay on screen.
            float cx = Math.max(dp(6) + rim, Math.min(getWidth() - rim - dp(6), bx));
            float cy = Math.max(dp(6) + rim, Math.min(getHeight() - rim - dp(6), by));
            float bandMid = (rim + gap) / 2f;
            float bandThickness = rim - gap;
            // With 6 options each wedge is 60°. The first spans −120° to −60° in canvas angles,
            // centred straight up. The 1.5° inset and the 3° shorter sweep leave gaps between
            // wedges.
            float wedge = 360f / n;
            canvas.save();
            float pop = open;
            canvas.scale(pop, pop, cx, cy);

            // One wedge per option, the first one centered at the top.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(bandThickness);
            oval.set(cx - bandMid, cy - bandMid, cx + bandMid, cy + bandMid);
            for (int i = 0; i < n; i++) {
                float start = -90f + i * wedge - wedge / 2f + 1.5f;
                paint.setColor(i == selected ? -390834662 : -803726562);
                canvas.drawArc(oval, start, wedge - 3f, false, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-401731566);
            canvas.drawCircle(cx, cy, gap, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(-5731755);
            canvas.drawCircle(cx, cy, rim, paint);
            canvas.drawCircle(cx, cy, gap, paint);

            for (int i = 0; i < n; i++) {
                // Positions run clockwise from the top with sin and cos, the same order the wheel
                // button uses to pick the selected index.
                double angle = 2 * Math.PI * i / n;
                float tx = cx + (float) Math.sin(angle) * bandMid;
                float ty = cy - (float) Math.cos(angle) * bandMid;
                Option option = owner.options[i];
                Drawable glyph = MetroControls.this.icon(option.icon);
                boolean chosen = i == selected;
                if (glyph != null) {
                    int side = Math.round(bandThickness * 0.50f);
                    glyph.setBounds(Math.round(tx - side / 2f), Math.round(ty - side * 0.62f),
                            Math.round(tx + side / 2f), Math.round(ty + side * 0.38f));
                    glyph.setTint(chosen ? -6472 : INK);
                    glyph.draw(canvas);
                }
                text.setTextSize(bandThickness * 0.14f);
                text.setColor(chosen ? -6472 : INK);
                canvas.drawText(option.label, tx, ty + bandThickness * 0.34f, text);
            }
            // Name of the selected option in the middle.
            if (selected >= 0) {
                text.setTextSize(gap * 0.32f);
                text.setColor(LAMP);
                canvas.drawText(owner.options[selected].label, cx, cy + gap * 0.12f, text);
                text.setColor(INK);
            }
            canvas.restore();
        }
    }
}
