/*
 * Turns touches on the game window into engine input: the stick presses W, A, S, D and Shift,
 * buttons send scan codes or mouse buttons, and a finger elsewhere drags the look, which like the
 * gyroscope and the gamepad passes AimAssist's friction before EngineInputWindow.look. Each
 * control's place, size, opacity, label and wheel contents are the scheme's defaults overlaid by
 * the layout file's text, and that text is also the undo snapshot while arranging. onGame runs on
 * GameState's thread and only posts redraws; touch, drawing and editing run on the main thread.
 * Controls fade when idle or when a gamepad plays, and return on the next touch.
 */
package dev.metro2033.launcher;

import static dev.metro2033.launcher.MetroControls.*;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// The game window's touch controls for the two ready-made schemes (0 «Тактика», 1 «Штурм»): a
// movement stick, a look area and the game's buttons, drawn from the tac_* art at the places the
// scheme's layout file gives. The same view arranges them in edit mode, driven by TacticalEditBar.
final class TacticalControls extends FrameLayout implements GamepadInput.Screen {
    /**
     * The stick's own type: its Def has no scan code (-1), and it is the one type that can be
     * neither copied nor tuned in edit mode.
     */
    private static final int STICK = -1;

    // One control as the scheme places it by default: its centre per scheme (x0, y0 for 0, x1, y1
    // for 1) in screen heights, a negative value measured from the right or bottom edge.
    private static final class Def {
        /**
         * id names the layout line and the art, label is the caption; scan is -1 for controls that
         * send a mouse button or act on their own.
         */
        final String id, label;
        final int type, scan;
        final float radius;
        final float[] at;
        /**
         * at holds two numbers per scheme, read as at[scheme * 2] and at[scheme * 2 + 1]; aim's
         * -.50, -.49 puts its centre half a height from the right edge and 0.49 heights above the
         * bottom in scheme 0.
         */
        Def(String id, String label, int type, int scan, float radius, float... at) {
            this.id = id; this.label = label; this.type = type; this.scan = scan;
            this.radius = radius; this.at = at;
        }
    }

    // Ids name the layout file's lines and the tac_* art (the left trigger uses the fire art).
    private static final Def[] DEFS = {
            new Def("stick", "ДВИЖЕНИЕ", STICK, -1, .13f, .30f, -.30f, .30f, -.30f),
            new Def("fire", "ОГОНЬ", FIRE, -1, .118f, -.26f, -.30f, -.28f, -.30f),
            new Def("aim", "ПРИЦЕЛ", AIM, -1, .078f, -.50f, -.49f, -.28f, .30f),
            new Def("jump", "ПРЫЖОК", PRESS, 57, .066f, -.095f, -.52f, -.50f, .30f),          // Space
            new Def("crouch", "ПРИСЕД", HYBRID, 29, .066f, -.085f, -.14f, .50f, .30f),        // Left Ctrl
            new Def("trigger", "КУРОК", FIRE, -1, .058f, .25f, -.60f, .28f, .30f),
            new Def("reload", "ПЕРЕЗАРЯДКА", PRESS, 19, .060f, -.47f, -.13f, -.50f, -.12f),  // R
            new Def("use", "ДЕЙСТВИЕ", USE, 18, .058f, -.76f, -.40f, -.58f, -.36f),          // E
            new Def("weapons", "ОРУЖИЕ", WHEEL, 26, .062f, -.33f, -.71f, -.80f, -.16f),
            new Def("medkit", "АПТЕЧКА", PRESS, 16, .060f, .085f, .27f, .085f, .30f),        // Q
            new Def("gasmask", "ПРОТИВОГАЗ", MASK, 34, .060f, .085f, .43f, .085f, .48f),     // G
            new Def("menu", "МЕНЮ", PRESS, 1, .045f, .075f, .08f, .075f, .08f),              // Esc
            new Def("notebook", "БЛОКНОТ", PRESS, 50, .045f, .195f, .08f, .195f, .08f),      // M
            new Def("watch", "ЧАСЫ", PRESS, 20, .045f, .315f, .08f, .315f, .08f),            // T
            new Def("torch", "ФОНАРЬ", PRESS, 33, .045f, .435f, .08f, .435f, .08f),          // F
            new Def("nv", "ПНВ", PRESS, 49, .045f, .555f, .08f, .555f, .08f),                // N
            // Its key is held while down and the left button is pumped by RepeatedAction.
            new Def("charger", "ЗАРЯДКА", CRANK, 45, .045f, .675f, .08f, .675f, .08f),       // X
            new Def("settings", "НАСТРОЙКИ", SETTINGS, -1, .045f, -.075f, .08f, -.075f, .08f),
            new Def("gyro", "ГИРО", GYRO, -1, .045f, -.195f, .08f, -.195f, .08f),
            new Def("assist", "ПОМОЩЬ", ASSIST, -1, .045f, -.315f, .08f, -.315f, .08f),
            new Def("enter", "ВВОД", PRESS, 28, .045f, -.435f, .08f, -.435f, .08f),          // Enter
    };
    // What a weapon wheel may hold; its icon names the option in the layout file.
    private static final Option[] WEAPONS = {
            new Option("Нож", "knife", 2), new Option("Пистолет", "revolver", 3), new Option("Основное", "rifle", 4),
            new Option("Тяжёлое", "heavy", 5), new Option("Гранаты", "grenade", 6), new Option("Назад", "back", 27),
    };

    /**
     * Shared with GameState as its frame listener and with GamepadInput through aimAssist();
     * loadSettings sets its enabled flag and strength.
     */
    final AimAssist assist = new AimAssist();
    /**
     * onGame is its state callback, run on GameState's thread.
     */
    final GameState game = new GameState(this::onGame);
    /**
     * The defaults in DEFS order, then copies in file order; hit searches from the end and
     * dispatchDraw paints from the start, so a later control both wins an overlap and lies on top.
     */
    final ArrayList<Control> controls = new ArrayList<>();
    /**
     * 0 or 1 for the view's life; it picks which pair of default coordinates each Control starts
     * from.
     */
    private final int scheme;
    private final AtomicFile file;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rumble rumble;
    private final HashMap<String, Drawable> art = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<float[]> looks = new SparseArray<>(); // each look finger's last x, y
    /**
     * Earlier layouts as text, newest first; cleared whenever editing starts.
     */
    private final ArrayDeque<String> undo = new ArrayDeque<>();
    /**
     * Lets the charger's RepeatedAction schedule and cancel its pumps on the main handler.
     */
    private final RepeatedAction.Scheduler later = new RepeatedAction.Scheduler() {
        @Override public void later(Runnable callback, long delayMillis) { handler.postDelayed(callback, delayMillis); }
        @Override public void cancel(Runnable callback) { handler.removeCallbacks(callback); }
    };
    private MouseSink mouseSink;
    /**
     * shown is the fade factor (1 full, 0 gone) applied to every control's alpha outside edit
     * mode; lookRemX and lookRemY hold the sub-pixel look left for the next move.
     */
    private float size, opacity, lookSens, gyroSens, shown = 1f, lookRemX, lookRemY;
    /**
     * sprint tells whether the stick holds Shift, and draws the sprint mark.
     */
    private boolean autoDim, leftFire, haptics, lookAccel, gyroInvertY, assistOn, active, sprint;
    /**
     * lmbHolders counts the fire buttons and the gamepad that hold the left mouse button.
     */
    private int gyroMode, lmbHolders;
    private volatile boolean aimHeld, padFiring;
    /**
     * System.nanoTime of the last look, 0 before the first; it gives lookScale its time step.
     */
    private volatile long lastLookNs;
    /**
     * Filter seconds as last reported, -1 while unknown; together with maskWorn and useLit it is
     * written by onGame and read while drawing.
     */
    private int maskSeconds = -1;
    private boolean maskWorn, useLit;
    private ValueAnimator fader;
    /**
     * The idle dim fades to 38 % over 450 ms.
     */
    private final Runnable dim = () -> fade(0.38f, 450);
    /**
     * The wheel whose dial is open, drawn over the other controls; null otherwise.
     */
    private Control dial;

    // Edit mode.
    private boolean editing, snap = true;
    /**
     * The edit bar, added as a child over the controls while editing.
     */
    private TacticalEditBar bar;
    /**
     * The control the current edit gesture picked; the bar's commands act on it.
     */
    private Control chosen;
    /**
     * editStart is the layout text when editing began, restored by a cancel; gesture is the text
     * at the start of one touch gesture, pushed to undo if the gesture changed anything.
     */
    private String editStart, gesture;
    /**
     * Null when arranging was opened from the panel in the game window; canOpenPanel relies on
     * that.
     */
    private Runnable editDone;
    /**
     * grab is the offset from the finger to the control's centre, so a drag does not snap the
     * centre to the finger; pinch is the starting finger distance, 0 before a second finger and -1
     * after one lifts.
     */
    private float grabX, grabY, pinch, pinchScale;

    // The gyroscope looks around while gyroWanted(); rotation 3 (ROTATION_270) flips the sign.
    private SensorManager sensors;
    private Sensor gyroSensor;
    private boolean gyroRegistered;
    private long gyroLastNs;
    private final SensorEventListener gyro = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            // Seconds since the previous event; the first event after registration only records
            // its timestamp, as updateGyro resets gyroLastNs to 0.
            float dt = gyroLastNs == 0 ? 0 : (e.timestamp - gyroLastNs) * 1e-9f;
            gyroLastNs = e.timestamp;
            // A step over 100 ms is dropped, so a gap does not turn into one large jump.
            if (dt <= 0 || dt > 0.1f || !gyroWanted()) return;
            // Rate times time is the angle turned, times 520 look pixels per radian and the gyro
            // sensitivity: 1 rad/s for 10 ms at sensitivity 1 gives 5.2 pixels.
            float sign = getDisplay() != null && getDisplay().getRotation() == 3 ? 1f : -1f, k = gyroSens * 520f * dt;
            // values[0], the rate about the sensor's x axis, drives horizontal look and values[1]
            // vertical; false skips the finger sensitivity and boost.
            look(sign * e.values[0] * k, (gyroInvertY ? sign : -sign) * e.values[1] * k, false);
        }
        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
    };

    TacticalControls(Context context) {
        super(context);
        // Any stored scheme other than 1 runs as scheme 0.
        scheme = scheme(context) == 1 ? 1 : 0;
        file = layoutFile(context);
        prefs = context.getSharedPreferences("metro_controls", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        rumble = new Rumble(context);
        // From here on AimAssist gets GameState's frames.
        game.setFrameListener(assist);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(MetroStyle.bold(context));
        // Settings load before touched(), which reads autoDim to schedule the first dim.
        loadSettings();
        apply(read());
        touched();
    }

    /** The current scheme's layout; absent, the scheme's defaults apply. */
    static AtomicFile layoutFile(Context context) {
        // One file per stored scheme value, e.g. tactical-layout-1.txt for «Штурм».
        return new AtomicFile(new File(context.getFilesDir(), "tactical-layout-" + scheme(context) + ".txt"));
    }

    /** Read fresh on each call: the launcher sets it in another process. */
    static int scheme(Context context) {
        return context.getSharedPreferences("metro_controls", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getInt("scheme", 0);
    }

    /**
     * One placed control, a default or a copy sharing its Def; visible, x, y, scale, opacity,
     * label and options go into its layout line, and the other fields are touch state that
     * releaseAll resets.
     */
    final class Control {
        final Def def;
        final String id;
        boolean visible = true, label, held, latched, wasLatched, wheelOpen;
        float x, y, scale = 1f, startX, startY, lastX, lastY, knobX, knobY;
        /**
         * pointer is the id of the finger holding it, -1 when free; selected is the dial's option
         * index, -1 for none.
         */
        int opacity = 100, pointer = -1, selected = -1;
        /**
         * downAt times a hold for the tap-or-hold choice; lastTap is the previous use tap, for the
         * double tap.
         */
        long downAt, lastTap;
        Option[] options;
        final RepeatedAction repeat;

        Control(Def def, String id) {
            this.def = def;
            this.id = id;
            // A new control starts at its scheme's default place; apply then overrides it from the
            // file.
            x = def.at[scheme * 2];
            y = def.at[scheme * 2 + 1];
            options = def.type == WHEEL ? WEAPONS : null;
            // A pump of the left button is skipped while fire holds it, so it never cuts that hold.
            repeat = def.type == CRANK ? new RepeatedAction(later, down -> {
                if (lmbHolders == 0) EngineInputWindow.mouseButton(0, down);
            }) : null;
        }

        /**
         * Radius .118 at size 1 and scale 1 on a 1000-pixel-high screen is 118 pixels.
         */
        float r() { return def.radius * size * scale * getHeight(); }
        /**
         * A negative x counts from the right edge: x -.26 on a 2000 by 1000 screen gives 2000 -
         * 260 = 1740.
         */
        float cx() { return x < 0 ? getWidth() + x * getHeight() : x * getHeight(); }
        float cy() { return y < 0 ? getHeight() + y * getHeight() : y * getHeight(); }

        // Kept from the nearer edges, so a layout fits other aspect ratios.
        void moveTo(float px, float py) {
            float h = getHeight();
            // The reverse of cx and cy: a point on the right half is stored from the right edge,
            // so 1740 on that screen gives -0.26 again.
            x = px * 2 < getWidth() ? px / h : (px - getWidth()) / h;
            y = py * 2 < h ? py / h : (py - h) / h;
        }

        /**
         * The left trigger only shows with the left-fire setting, but edit mode shows it so it can
         * be placed.
         */
        boolean shown() { return visible && (editing || leftFire || !def.id.equals("trigger")); }

        /**
         * Chooses the red plate: gyro and assist show their setting, use and gas mask also light
         * from game state, the others while held or latched.
         */
        boolean lit() {
            switch (def.type) {
                case GYRO: return gyroMode != 0;
                case ASSIST: return assistOn;
                case USE: return held || latched || useLit;
                case MASK: return held || maskWorn;
                default: return held || latched;
            }
        }

        String line() {
            StringBuilder contents = new StringBuilder();
            if (options != null) for (Option o : options) contents.append(contents.length() > 0 ? "," : "").append(o.icon);
            // Locale.ROOT keeps a dot as the decimal mark, matching Float.parseFloat in apply; an
            // untouched fire button gives "fire;1;-0.2600;-0.3000;1.000;100;0;".
            return String.format(Locale.ROOT, "%s;%d;%.4f;%.4f;%.3f;%d;%d;%s", id, visible ? 1 : 0, x, y, scale,
                    opacity, label ? 1 : 0, contents);
        }
    }

    // ---- the layout file: id;visible;x;y;size;opacity;label;contents, copies as id#n ----

    String text() {
        // One line per control in list order, which apply reads back in the same order.
        StringBuilder b = new StringBuilder();
        for (Control c : controls) b.append(c.line()).append('\n');
        return b.toString();
    }

    // The scheme's defaults, then each line over the control it names; unknown ids are skipped.
    void apply(String layout) {
        // Starts from fresh defaults each time, so the text fully describes the result and an
        // empty string gives the defaults.
        controls.clear();
        for (Def d : DEFS) controls.add(new Control(d, d.id));
        for (String line : layout.split("\\r?\\n")) {
            // Limit -1 keeps trailing empty fields, so a line ending in an empty contents field
            // still has eight fields.
            String[] f = line.trim().split(";", -1);
            // For "fire#2", find misses while base is the fire button, so a copy with fire's Def
            // is made; a repeated id reapplies to the same control.
            Control c = find(f[0]), base = find(f[0].split("#")[0]);
            if (c == null && base != null && f[0].contains("#") && base.def.type != STICK)
                controls.add(c = new Control(base.def, f[0]));
            // Short lines, and empty lines whose id matches nothing, are skipped.
            if (c == null || f.length < 5) continue;
            try {
                c.visible = !f[1].equals("0");
                c.x = Float.parseFloat(f[2]);
                c.y = Float.parseFloat(f[3]);
                c.scale = Float.parseFloat(f[4]);
                // Opacity and label are read only when the line has at least seven fields.
                if (f.length > 6) { c.opacity = Math.round(Float.parseFloat(f[5])); c.label = f[6].equals("1"); }
            } catch (NumberFormatException bad) {
                // A bad number drops the rest of that line.
                continue;
            }
            if (f.length > 7 && c.options != null) {
                ArrayList<Option> picked = new ArrayList<>();
                // Icon names not in WEAPONS are dropped; if none remain the wheel keeps its
                // current options.
                for (String name : f[7].split(",")) for (Option o : WEAPONS) if (o.icon.equals(name)) picked.add(o);
                if (!picked.isEmpty()) c.options = picked.toArray(new Option[0]);
            }
        }
    }

    Control find(String id) {
        for (Control c : controls) if (c.id.equals(id)) return c;
        return null;
    }

    private String read() {
        try {
            // Any read failure, a missing file included, yields "", that is the defaults.
            return new String(file.readFully(), StandardCharsets.UTF_8);
        } catch (IOException absent) {
            return "";
        }
    }

    private void save() {
        FileOutputStream out = null;
        try {
            // AtomicFile writes aside and swaps the file in on finishWrite; failWrite discards the
            // new data, keeping the previous layout.
            out = file.startWrite();
            out.write(text().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException error) {
            if (out != null) file.failWrite(out);
            Toast.makeText(getContext(), "Раскладка не сохранена: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---- settings and state ----

    private void loadSettings() {
        // Stored percentages become factors: 100 is 1.0, so a "size" of 120 draws every control 20
        // % larger.
        size = prefs.getInt("size", 100) / 100f;
        opacity = prefs.getInt("opacity", 90) / 100f;
        autoDim = prefs.getBoolean("auto_dim", true);
        leftFire = prefs.getBoolean("left_fire", true);
        // The rumble follows the haptics setting too.
        haptics = rumble.enabled = prefs.getBoolean("haptics", true);
        lookSens = prefs.getInt("look_sens", 100) / 100f;
        lookAccel = prefs.getBoolean("look_accel", true);
        gyroMode = prefs.getInt("gyro_mode", 1);
        gyroSens = prefs.getInt("gyro_sens", 100) / 100f;
        gyroInvertY = prefs.getBoolean("gyro_inv_y", false);
        // assistOn mirrors assist.enabled for the toggle button's light.
        assist.enabled = assistOn = prefs.getBoolean("assist_on", true);
        assist.strength = prefs.getInt("assist_str", 60) / 100f;
    }

    private void settingsChanged() {
        // Reloaded from prefs after the panel wrote them; gyro registration and the dim timer
        // depend on settings, so both are redone.
        loadSettings();
        updateGyro();
        touched();
        invalidate();
    }

    void setMouseSink(MouseSink sink) {
        mouseSink = sink;
    }

    void setActive(boolean on) {
        // Turning off lets everything go first, so no key stays down while the game state stops.
        active = on;
        if (!on) releaseAll();
        if (on) game.start();
        else game.stop();
        updateGyro();
        touched();
    }

    // Runs on the GameState thread: the use prompt, the filter time and rumble.
    private void onGame(GameState g) {
        // Rounded seconds: 59.6 becomes 60 and draws "1:00"; -1 while the game does not know the
        // filter.
        int seconds = g.maskKnown ? Math.max(0, Math.round(g.maskSeconds)) : -1;
        boolean worn = g.maskKnown && g.maskWorn, use = g.useAvailable;
        // Only a change posts a redraw, and it is posted because this runs off the main thread.
        if (seconds != maskSeconds || worn != maskWorn || use != useLit) {
            maskSeconds = seconds;
            maskWorn = worn;
            useLit = use;
            postInvalidate();
        }
        // Rumble sees every state, changed or not.
        rumble.onState(g);
    }

    private boolean gyroWanted() {
        // Mode 1 uses the gyro only while the touch aim is held, mode 2 always, 0 never; edit mode
        // and inactive controls turn it off.
        return active && !editing && (gyroMode == 2 || (gyroMode == 1 && aimHeld));
    }

    private void updateGyro() {
        // The sensor is looked up once; without a gyroscope the rest is skipped.
        if (sensors == null) {
            sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            gyroSensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        if (gyroSensor == null) return;
        // Registers or unregisters only when gyroWanted changed, so calling this after any related
        // change is enough; the reset clock makes the first event only set the time.
        if (gyroWanted() && !gyroRegistered) {
            gyroLastNs = 0;
            gyroRegistered = sensors.registerListener(gyro, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (!gyroWanted() && gyroRegistered) {
            sensors.unregisterListener(gyro);
            gyroRegistered = false;
        }
    }

    private void touched() {
        // Each touch restarts the idle timer: a pending dim is dropped, faded controls come back
        // in 120 ms, and a new dim is scheduled unless auto-dim is off or editing.
        handler.removeCallbacks(dim);
        if (shown < 1f) fade(1f, 120);
        if (autoDim && !editing) handler.postDelayed(dim, FADE_AFTER_MS);
    }

    private void fade(float to, long ms) {
        // A running fade is cancelled, so two animators never both drive shown.
        if (fader != null) fader.cancel();
        fader = ValueAnimator.ofFloat(shown, to).setDuration(ms);
        fader.addUpdateListener(a -> { shown = (float) a.getAnimatedValue(); invalidate(); });
        fader.start();
    }

    private void tick() {
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    private float dp(float v) {
        return MetroStyle.dp(getContext(), v);
    }

    // ---- what the controls send ----

    // Both fire buttons, the gamepad's fire and the charger's pump share the left button.
    private void lmb(boolean down) {
        if (down) {
            // Counting holders: fire down 1 (button pressed), trigger down 2, fire up 1 (still
            // held), trigger up 0 (button released).
            if (lmbHolders++ == 0) EngineInputWindow.mouseButton(0, true);
        } else if (lmbHolders > 0 && --lmbHolders == 0) {
            EngineInputWindow.mouseButton(0, false);
        }
        // The gamepad's own hold is left out, so the touch-fire flag is on only while a fire
        // button holds the left button.
        assist.touchFire(lmbHolders > (padFiring ? 1 : 0));
    }

    private void aim(boolean down) {
        // The right button is aim; aimHeld also decides whether mode-1 gyro runs, so updateGyro
        // follows.
        EngineInputWindow.mouseButton(1, down);
        aimHeld = down;
        assist.touchAim(down);
        updateGyro();
    }

    // A key stays down at least MIN_PRESS_MS, so very short taps still register.
    private void release(int scan, long heldMs) {
        // The up waits for what is left of MIN_PRESS_MS, so a key lifted early is still held that
        // long in all.
        Runnable up = () -> EngineInputWindow.key(scan, SRC_TOUCH, false);
        if (heldMs >= MIN_PRESS_MS) up.run();
        else handler.postDelayed(up, MIN_PRESS_MS - heldMs);
    }

    private void tap(int scan) {
        // -1 means there is nothing to tap, as from a wheel opened and left without a pick.
        if (scan < 0) return;
        EngineInputWindow.key(scan, SRC_TOUCH, true);
        // A tap holds the key for 90 ms.
        handler.postDelayed(() -> EngineInputWindow.key(scan, SRC_TOUCH, false), 90);
    }

    // Sub-pixel remainders are kept, so slow movement is not lost to rounding.
    private void look(float dx, float dy, boolean finger) {
        if (finger) {
            // Past 6 dp an event, each dp adds 0.06 to the speed, up to 2.2 times.
            float boost = lookAccel ? Math.min(1.2f, Math.max(0f, (float) Math.hypot(dx, dy) / dp(1) - 6f) * 0.06f) : 0f;
            // Only finger moves get the look sensitivity and boost; gyro moves carry their own
            // sensitivity and gamepad moves pass as they come.
            dx *= lookSens * (1f + boost);
            dy *= lookSens * (1f + boost);
        }
        long now = System.nanoTime();
        // AimAssist's friction scale, given the time since the last look: 1/60 s for the first, at
        // most 0.1 s.
        float scale = assist.lookScale(dx, dy, lastLookNs == 0 ? 1f / 60f : Math.min(0.1f, (now - lastLookNs) * 1e-9f));
        lastLookNs = now;
        // userLook sees the move as it will be sent, so looking away from the target suspends the
        // pull.
        assist.userLook(dx * scale, dy * scale);
        lookRemX += dx * scale;
        lookRemY += dy * scale;
        // (int) cuts toward zero, keeping a fraction of either sign: 2.4 twice sends 2, then 2
        // with 0.8 left.
        int sx = (int) lookRemX, sy = (int) lookRemY;
        lookRemX -= sx;
        lookRemY -= sy;
        if (sx != 0 || sy != 0) EngineInputWindow.look(sx, sy);
    }

    @Override public void gamepadLook(int dx, int dy) {
        look(dx, dy, false);
    }

    @Override public void gamepadFire(boolean pressed) {
        // A repeated report of the same state is ignored, so lmb counts the pad once.
        if (pressed == padFiring) return;
        padFiring = pressed;
        assist.padFire(pressed);
        lmb(pressed);
    }

    @Override public void gamepadAim(boolean pressed) {
        // The gamepad's aim leaves aimHeld alone, so it does not start the mode-1 gyro.
        EngineInputWindow.mouseButton(1, pressed);
        assist.padAim(pressed);
    }

    @Override public AimAssist aimAssist() {
        return assist;
    }

    // The touch controls step aside while a gamepad plays; the next touch brings them back.
    @Override public void gamepadUsed() {
        if (editing) return;
        handler.removeCallbacks(dim);
        // With shown at 0 the touch controls are drawn fully transparent until touched() brings
        // them back.
        if (shown > 0f) fade(0f, 300);
    }

    // Lets go of every key and mouse button the controls hold.
    void releaseAll() {
        for (Control c : controls) {
            // Each hold is released along the path that pressed it: fire through the count, aim
            // through aim(false), keys on both the touch and the latch source.
            if (c.def.type == FIRE) { if (c.held) lmb(false); }
            else if (c.def.type == AIM) { if (c.held || c.latched) aim(false); }
            else {
                if (c.held) EngineInputWindow.key(c.def.scan, SRC_TOUCH, false);
                if (c.latched) EngineInputWindow.key(c.def.scan, SRC_LATCH, false);
            }
            if (c.repeat != null) c.repeat.stop();
            c.held = c.latched = c.wheelOpen = false;
            c.pointer = c.selected = -1;
            c.knobX = c.knobY = 0;
        }
        // The stick's keys are released whether or not the stick was held.
        for (int k : new int[] {W, A, S, D, SHIFT}) EngineInputWindow.key(k, SRC_STICK, false);
        sprint = false;
        looks.clear();
        dial = null;
        // The count is then cleared outright, which also drops the gamepad's hold and its
        // padFiring flag.
        if (lmbHolders > 0) {
            lmbHolders = 0;
            padFiring = false;
            EngineInputWindow.mouseButton(0, false);
            assist.touchFire(false);
        }
        invalidate();
    }

    // ---- touch ----

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Pad-driven pointer events are consumed here; mouse events go to the mouse sink, or are
        // declined without one.
        if (GamepadInput.padPointer(e)) return true;
        if (e.isFromSource(InputDevice.SOURCE_MOUSE)) return mouseSink != null && mouseSink.mouse(e);
        int action = e.getActionMasked(), i = e.getActionIndex();
        // Any new finger, even while editing, brings the faded controls back.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) touched();
        if (editing) return edit(e, action);
        // A cancel lets go of everything, as all pointers are taken away at once.
        if (action == MotionEvent.ACTION_CANCEL) releaseAll();
        else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            press(e.getPointerId(i), e.getX(i), e.getY(i));
        else if (action == MotionEvent.ACTION_MOVE)
            for (int p = 0; p < e.getPointerCount(); p++) move(e.getPointerId(p), e.getX(p), e.getY(p));
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            lift(e.getPointerId(i));
        // Redrawn after every event, so the knob, the lights and the dial follow the fingers.
        invalidate();
        return true;
    }

    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // Mouse hover and scroll also go to the sink, so movement and the wheel reach mouse().
        if (GamepadInput.padPointer(e)) return true;
        if (e.isFromSource(InputDevice.SOURCE_MOUSE) && mouseSink != null) return mouseSink.mouse(e);
        return super.onGenericMotionEvent(e);
    }

    // The topmost shown control under the point; the stick takes a wider ring around it.
    private Control hit(float x, float y) {
        // From the end of the list, so the control on top wins; held controls are skipped outside
        // edit mode, so a second finger on a held button looks instead; a touch 160 pixels from a
        // 118-pixel button misses (limit 129.8), while a stick of radius 130 takes it up to 195.
        for (int i = controls.size() - 1; i >= 0; i--) {
            Control c = controls.get(i);
            if (c.shown() && (editing || c.pointer < 0)
                    && Math.hypot(x - c.cx(), y - c.cy()) <= c.r() * (c.def.type == STICK ? 1.5f : 1.1f)) return c;
        }
        return null;
    }

    private Control heldBy(int pointer) {
        for (Control c : controls) if (c.pointer == pointer) return c;
        return null;
    }

    private void press(int pointer, float x, float y) {
        Control c = hit(x, y);
        if (c == null) {
            // Elsewhere the finger looks around.
            looks.put(pointer, new float[] {x, y});
            return;
        }
        c.pointer = pointer;
        c.held = true;
        // downAt and wasLatched are what lift uses to tell a tap from a hold and a tap on a latch.
        c.downAt = SystemClock.uptimeMillis();
        c.startX = c.lastX = x;
        c.startY = c.lastY = y;
        c.wasLatched = c.latched;
        tick();
        switch (c.def.type) {
            case STICK: steer(c, x, y); break;
            case FIRE: lmb(true); break;
            // A latched aim is already down, so this press sends nothing and the lift then
            // unlatches.
            case AIM: if (!c.latched) aim(true); break;
            // Likewise for a latched hybrid key.
            case HYBRID: if (!c.latched) EngineInputWindow.key(c.def.scan, SRC_TOUCH, true); break;
            // The crank holds its key and starts pumping the left button.
            case CRANK: EngineInputWindow.key(c.def.scan, SRC_TOUCH, true); c.repeat.start(); break;
            case PRESS:
            case USE:
            case MASK: EngineInputWindow.key(c.def.scan, SRC_TOUCH, true); break;
        }
    }

    private void move(int pointer, float x, float y) {
        float[] look = looks.get(pointer);
        if (look != null) {
            // A look finger sends its movement since its last event.
            look(x - look[0], y - look[1], true);
            look[0] = x;
            look[1] = y;
            return;
        }
        Control c = heldBy(pointer);
        if (c == null) return;
        // Only the stick, the fire button (which turns the view while held) and the wheel react to
        // a moving finger.
        if (c.def.type == STICK) steer(c, x, y);
        else if (c.def.type == FIRE) look(x - c.lastX, y - c.lastY, true);
        else if (c.def.type == WHEEL) pick(c, x - c.startX, y - c.startY);
        c.lastX = x;
        c.lastY = y;
    }

    private void lift(int pointer) {
        // The pointer leaves both kinds of tracking; at most one applied.
        looks.remove(pointer);
        Control c = heldBy(pointer);
        if (c == null) return;
        long now = SystemClock.uptimeMillis(), heldMs = now - c.downAt;
        int scan = c.def.scan;
        // Freed before the switch, so hit can give this control to a finger again at once.
        c.pointer = -1;
        c.held = false;
        switch (c.def.type) {
            case STICK:
                // Centring the knob and lifting all five keys ends both walking and running.
                c.knobX = c.knobY = 0;
                sprint = false;
                for (int k : new int[] {W, A, S, D, SHIFT}) EngineInputWindow.key(k, SRC_STICK, false);
                break;
            case FIRE: lmb(false); break;
            case AIM:
                // A quick tap locks aiming; a long hold, or a tap on the lock, lets go.
                if (!c.wasLatched && heldMs < HYBRID_MS) c.latched = true;
                else { c.latched = false; aim(false); }
                break;
            case HYBRID:
                // A quick tap latches the key, a long hold presses it only while held.
                if (c.wasLatched) { c.latched = false; EngineInputWindow.key(scan, SRC_LATCH, false); }
                else if (heldMs < HYBRID_MS) { c.latched = true; EngineInputWindow.key(scan, SRC_LATCH, true); }
                // The touch press always ends here, leaving a set latch to hold the key on
                // SRC_LATCH.
                EngineInputWindow.key(scan, SRC_TOUCH, false);
                break;
            case USE:
                release(scan, heldMs);
                // A double tap latches the key.
                if (now - c.lastTap < DOUBLE_TAP_MS) {
                    c.latched = !c.latched;
                    EngineInputWindow.key(scan, SRC_LATCH, c.latched);
                    // Clearing lastTap makes a third quick tap start a new pair instead of
                    // toggling again.
                    c.lastTap = 0;
                } else c.lastTap = now;
                break;
            // The pump stops before the key's release, so no scheduled pump outlives the lift.
            case CRANK: c.repeat.stop(); release(scan, heldMs); break;
            case PRESS:
            case MASK: release(scan, heldMs); break;
            case WHEEL:
                // The dial's pick, nothing when it was opened without one, else the wheel's own key.
                tap(!c.wheelOpen ? scan : c.selected >= 0 ? c.options[c.selected].scan : -1);
                c.wheelOpen = false;
                c.selected = -1;
                dial = null;
                break;
            case GYRO:
                // Between off and the last mode that was on, whichever setting chose it.
                if (gyroMode != 0) prefs.edit().putInt("gyro_last", gyroMode).apply();
                // Mode 2 tapped off stores gyro_last 2 and the next tap restores 2; with no
                // gyro_last stored the gyro comes back in mode 1.
                gyroMode = gyroMode == 0 ? Math.max(1, prefs.getInt("gyro_last", 1)) : 0;
                prefs.edit().putInt("gyro_mode", gyroMode).apply();
                updateGyro();
                break;
            case ASSIST:
                // The button light, AimAssist and the stored setting flip together.
                assist.enabled = assistOn = !assistOn;
                prefs.edit().putBoolean("assist_on", assistOn).apply();
                break;
            case SETTINGS: openPanel(); break;
        }
    }

    // Eight 45° sectors: a component past sin 22.5° of the push presses its key, so diagonals
    // press two; pushed up to the rim, it runs.
    private void steer(Control c, float x, float y) {
        // k pulls a push beyond the rim back onto it for the knob while the keys use the full
        // push; edge is 0.383 (sin 22.5°) of the push length.
        float r = c.r(), vx = x - c.cx(), vy = y - c.cy(), reach = (float) Math.hypot(vx, vy);
        float k = reach > r ? r / reach : 1f, edge = reach * 0.383f;
        c.knobX = vx * k;
        c.knobY = vy * k;
        // With r 130, a push of 125 straight up is past 28.6, so W goes down, and past 119.6, so
        // Shift too; a push 70 right and 70 down (reach 99, edge 37.9) presses D and S together.
        boolean moving = reach > r * 0.22f, up = moving && vy < -edge, run = up && reach > r * 0.92f;
        // A tick marks the moment running starts.
        if (run && !sprint) tick();
        sprint = run;
        EngineInputWindow.key(W, SRC_STICK, up);
        EngineInputWindow.key(S, SRC_STICK, moving && vy > edge);
        EngineInputWindow.key(A, SRC_STICK, moving && vx < -edge);
        EngineInputWindow.key(D, SRC_STICK, moving && vx > edge);
        EngineInputWindow.key(SHIFT, SRC_STICK, run);
    }

    // A drag past the wheel's rim opens the dial; option i is centred i * 360/n degrees clockwise
    // from the top.
    private void pick(Control c, float dx, float dy) {
        // Inside 90 % of the radius nothing is selected, so the finger can back out of a pick.
        if (Math.hypot(dx, dy) <= c.r() * 0.9f) { c.selected = -1; return; }
        if (!c.wheelOpen) tick();
        c.wheelOpen = true;
        dial = c;
        // Angle clockwise from up, in 0 to 2π: dx -100, dy -20 gives -1.373 + 2π = 4.910.
        double angle = Math.atan2(dx, -dy) + (dx < 0 ? Math.PI * 2 : 0);
        // Adding half a sector centres each sector on its option: with six options (4.910 + 0.524)
        // / 1.047 = 5.19 picks option 5, and % n folds angles just short of 2π back to 0.
        int n = c.options.length, next = (int) Math.floor((angle + Math.PI / n) / (Math.PI * 2 / n)) % n;
        if (next != c.selected) tick();
        c.selected = next;
    }

    // ---- drawing ----

    @Override protected void dispatchDraw(Canvas canvas) {
        // Controls are drawn before the child views, so the edit bar covers them, and the open
        // dial over the controls.
        for (Control c : controls) if (c.shown()) draw(canvas, c);
        if (dial != null) drawDial(canvas, dial);
        super.dispatchDraw(canvas);
    }

    private void art(Canvas canvas, String name, float x, float y, float r, int alpha) {
        Drawable d = art.get(name);
        if (d == null) {
            // Found once by the name tac_<name> and cached; a missing drawable draws nothing.
            int id = getResources().getIdentifier("tac_" + name, "drawable", getContext().getPackageName());
            if (id == 0) return;
            // mutate keeps this alpha off other users of the same drawable.
            art.put(name, d = getResources().getDrawable(id, null).mutate());
        }
        d.setBounds(Math.round(x - r), Math.round(y - r), Math.round(x + r), Math.round(y + r));
        d.setAlpha(alpha);
        d.draw(canvas);
    }

    private void label(Canvas canvas, String s, float x, float y, float height, int color, int alpha) {
        text.setTextSize(height);
        text.setColor(color);
        text.setAlpha(alpha);
        canvas.drawText(s, x, y, text);
    }

    private void draw(Canvas canvas, Control c) {
        float x = c.cx(), y = c.cy(), r = c.r();
        // Shown 1, opacity setting 0.9 and control opacity 60 give 255 * 0.9 * 60 / 100, rounded
        // 138; edit mode leaves out the fade.
        int alpha = Math.round(255 * (editing ? 1f : shown) * opacity * c.opacity / 100f);
        String plate = c.lit() ? "sh_oct_red" : "sh_oct";
        if (c.def.type == STICK) {
            art(canvas, "sh_ring", x, y, r, alpha);
            // The knob is drawn at 42 % of the ring, offset by the knob vector that steer keeps
            // within the ring.
            art(canvas, plate, x + c.knobX, y + c.knobY, r * 0.42f, alpha);
            if (sprint) art(canvas, "sprint", x, y - r * 1.3f, r * 0.25f, alpha);
        } else {
            art(canvas, plate, x, y, r, alpha);
            art(canvas, "bezel", x, y, r, alpha);
            // The left trigger borrows the fire art.
            art(canvas, c.def.id.equals("trigger") ? "fire" : c.def.id, x, y, r * 0.6f, alpha);
        }
        if (c.label) label(canvas, c.def.label, x, y + r + dp(13), dp(11), INK, alpha);
        // The filter time shows only while the mask is worn and the time is known, in another
        // colour under 60 seconds.
        if (c.def.type == MASK && maskWorn && maskSeconds >= 0)
            label(canvas, maskSeconds / 60 + ":" + String.format(Locale.ROOT, "%02d", maskSeconds % 60),
                    x, y + r * 0.8f, r * 0.34f, maskSeconds < 60 ? -42438 : LAMP, alpha);
        if (editing) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(chosen == c ? 3 : 1.5f));
            paint.setColor(chosen == c ? -6472 : LAMP);
            // A dashed ring marks each control in edit mode, thicker and in another colour for the
            // chosen one.
            paint.setPathEffect(new DashPathEffect(new float[] {dp(4), dp(3)}, 0));
            canvas.drawCircle(x, y, r, paint);
            paint.setPathEffect(null);
        }
    }

    // The weapon dial around its wheel, moved in just enough to stay on screen.
    private void drawDial(Canvas canvas, Control c) {
        // The dial's rim is 30 % of screen height; its centre is clamped so the rim plus 6 dp
        // stays inside the view.
        float rim = getHeight() * 0.30f, m = rim + dp(6);
        float cx = Math.max(m, Math.min(getWidth() - m, c.cx())), cy = Math.max(m, Math.min(getHeight() - m, c.cy()));
        art(canvas, "wheel_ring", cx, cy, rim, 235);
        for (int i = 0; i < c.options.length; i++) {
            double a = Math.PI * 2 * i / c.options.length;
            // The same geometry as pick: sin for x and minus cos for y put option 0 on top and go
            // clockwise.
            float ox = cx + (float) Math.sin(a) * rim * 0.7f, oy = cy - (float) Math.cos(a) * rim * 0.7f;
            if (i == c.selected) art(canvas, "sh_oct_red", ox, oy, rim * 0.25f, 255);
            art(canvas, c.options[i].icon, ox, oy, rim * 0.15f, 255);
            label(canvas, c.options[i].label, ox, oy + rim * 0.24f, rim * 0.09f, i == c.selected ? LAMP : INK, 255);
        }
    }

    // ---- edit mode (TacticalEditBar's API) ----

    // Starts arranging; done runs once it is saved or dropped.
    void editLayout(Runnable done) {
        // Held input is dropped first, so nothing stays pressed while fingers move controls.
        releaseAll();
        editDone = done;
        editing = true;
        chosen = null;
        undo.clear();
        // The snapshot a cancel restores.
        editStart = text();
        // With editing true, gyroWanted turns the gyro off, and touched() below schedules no dim.
        updateGyro();
        bar = new TacticalEditBar(getContext(), this);
        addView(bar, new LayoutParams(-1, -1));
        touched();
        invalidate();
    }

    void endEdit(boolean save) {
        // A cancel rebuilds from the snapshot, dropping copies made while editing.
        if (save) save();
        else apply(editStart);
        editing = false;
        chosen = null;
        removeView(bar);
        bar = null;
        updateGyro();
        touched();
        invalidate();
        // done is cleared before it runs, so it runs once and canOpenPanel sees arranging over.
        Runnable done = editDone;
        editDone = null;
        if (done != null) done.run();
    }

    private boolean edit(MotionEvent e, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            // The first finger picks the control for the whole gesture, or none on an empty spot;
            // the snapshot makes the gesture one undo step.
            chosen = hit(e.getX(), e.getY());
            gesture = text();
            pinch = 0;
            if (chosen != null) {
                grabX = chosen.cx() - e.getX();
                grabY = chosen.cy() - e.getY();
                tick();
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2 && chosen != null) {
            // At least 1 pixel, so the ratio below never divides by 0.
            pinch = Math.max(1f, (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)));
            pinchScale = chosen.scale;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            pinch = -1; // the rest of the gesture leaves the control as it is
        } else if (action == MotionEvent.ACTION_MOVE && chosen != null) {
            // A pinch scales from the starting scale by the distance ratio, 100 to 150 pixels
            // turning 1.0 into 1.5; one finger drags the centre, keeping the grab offset.
            if (pinch > 0 && e.getPointerCount() > 1)
                chosen.scale = scale(pinchScale * (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)) / pinch);
            else if (pinch == 0) place(chosen, e.getX() + grabX, e.getY() + grabY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // At the gesture's end one undo step is recorded if the text changed; changed also
            // updates the bar.
            changed(gesture);
            return true;
        }
        bar.update();
        invalidate();
        return true;
    }

    private static float scale(float v) {
        // Rounded to hundredths and kept between half and double: 1.234 gives 1.23, 2.6 gives 2.
        return Math.max(0.5f, Math.min(2f, Math.round(v * 100) / 100f));
    }

    // Inside the screen; with snapping, to the edges and beside or in line with a near neighbour.
    private void place(Control c, float px, float py) {
        // gap keeps 6 dp between snapped neighbours and from the edges.
        float r = c.r(), gap = dp(6);
        if (snap) {
            // Each axis starts with the finger's own value and a 12 dp pull range; the nearest
            // mark within range wins, e.g. with r 60 at 1 px per dp a finger at x 72 snaps to the
            // edge mark 66.
            float[] x = {px, dp(12)}, y = {py, dp(12)};
            pull(x, px, r + gap);
            pull(x, px, getWidth() - r - gap);
            pull(y, py, r + gap);
            pull(y, py, getHeight() - r - gap);
            for (Control o : controls) {
                float side = o.r() + r + gap;
                // Only shown neighbours within 40 dp of touching count; their marks are the centre
                // (in line) and one touching distance either side (beside).
                if (o == c || !o.shown() || Math.hypot(o.cx() - px, o.cy() - py) > side + dp(40)) continue;
                for (int k = -1; k <= 1; k++) {
                    pull(x, px, o.cx() + k * side);
                    pull(y, py, o.cy() + k * side);
                }
            }
            px = x[0];
            py = y[0];
        }
        // Clamped so the whole circle stays on screen, then stored by moveTo from the nearer
        // edges.
        c.moveTo(Math.max(r, Math.min(getWidth() - r, px)), Math.max(r, Math.min(getHeight() - r, py)));
    }

    // best holds the value so far and its distance; a nearer mark replaces it.
    private static void pull(float[] best, float v, float mark) {
        // Strict less-than keeps the earlier mark on a tie.
        if (Math.abs(mark - v) < best[1]) {
            best[1] = Math.abs(mark - v);
            best[0] = mark;
        }
    }

    private void changed(String before) {
        // An unchanged layout adds no undo entry, so taps that only select leave the history
        // alone.
        if (!before.equals(text())) undo.push(before);
        if (bar != null) bar.update();
        invalidate();
    }

    private void choose(String title, String[] names, boolean[] on, Runnable ok) {
        // Ticks edit the on array in place; ok runs only on Готово, so Отмена leaves everything as
        // it was.
        new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title)
                .setMultiChoiceItems(names, on, (d, which, checked) -> on[which] = checked)
                .setPositiveButton("Готово", (d, which) -> ok.run())
                .setNegativeButton("Отмена", null).show();
    }

    // ＋ КНОПКИ: brings hidden controls back.
    void chooseButtons() {
        ArrayList<Control> hidden = new ArrayList<>();
        // The hidden list is fixed when the dialog opens; the dialog's indexes refer to it.
        for (Control c : controls) if (!c.visible) hidden.add(c);
        if (hidden.isEmpty()) {
            Toast.makeText(getContext(), "Все кнопки уже на экране", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[hidden.size()];
        for (int i = 0; i < names.length; i++) names[i] = hidden.get(i).def.label;
        boolean[] on = new boolean[names.length];
        // Bringing several buttons back is one undo step.
        choose("Вернуть кнопки", names, on, () -> step(true, () -> {
            for (int i = 0; i < on.length; i++) if (on[i]) hidden.get(i).visible = true;
        }));
    }

    void chooseSelectedContents() {
        if (!selectedHasContents()) return;
        Control c = chosen;
        String[] names = new String[WEAPONS.length];
        boolean[] on = new boolean[WEAPONS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = WEAPONS[i].label;
            // Pre-ticks the options the wheel holds now.
            for (Option o : c.options) on[i] |= o == WEAPONS[i];
        }
        choose("Что внутри", names, on, () -> {
            ArrayList<Option> picked = new ArrayList<>();
            for (int i = 0; i < on.length; i++) if (on[i]) picked.add(WEAPONS[i]);
            // An empty choice is refused, so a wheel keeps at least one option.
            step(!picked.isEmpty(), () -> c.options = picked.toArray(new Option[0]));
        });
    }

    // One undoable step, taken when allowed.
    private void step(boolean allowed, Runnable change) {
        if (!allowed) return;
        // The text before the change is the undo entry, dropped by changed when nothing changed.
        String before = text();
        change.run();
        changed(before);
    }

    void resizeSelected(float factor) {
        // The stick may be resized too, unlike the tuning below.
        step(chosen != null, () -> chosen.scale = scale(chosen.scale * factor));
    }

    void cycleSelectedOpacity() {
        // Opacity steps 100, 80, 60, 40, then back to 100.
        step(canTuneSelected(), () -> chosen.opacity = chosen.opacity <= 40 ? 100 : chosen.opacity - 20);
    }

    void toggleSelectedLabel() {
        step(canTuneSelected(), () -> chosen.label = !chosen.label);
    }

    // The copy lands beside the original, toward the middle of the screen.
    void copySelected() {
        step(canCopySelected(), () -> {
            // The lowest free number is taken: after fire#1 and fire#2 the next copy is fire#3, or
            // fire#1 again once that one is deleted.
            int n = 1;
            while (find(chosen.def.id + "#" + n) != null) n++;
            Control copy = new Control(chosen.def, chosen.def.id + "#" + n);
            copy.scale = chosen.scale;
            copy.opacity = chosen.opacity;
            copy.label = chosen.label;
            // The options array is shared; later edits assign a new array rather than changing
            // this one.
            copy.options = chosen.options;
            controls.add(copy);
            // 2.2 radii toward the screen's middle, then snapped and clamped by place.
            place(copy, chosen.cx() + chosen.r() * (chosen.cx() * 2 < getWidth() ? 2.2f : -2.2f), chosen.cy());
            chosen = copy;
        });
    }

    // Hides a control, or deletes a copy.
    void hideSelected() {
        step(canHideSelected(), () -> {
            // Copies leave the list; defaults only hide, as apply recreates them from DEFS anyway.
            if (selectedIsCopy()) controls.remove(chosen);
            else chosen.visible = false;
            chosen = null;
        });
    }

    void toggleSnap() {
        snap = !snap;
    }

    void undoEdit() {
        if (undo.isEmpty()) return;
        // The selection is kept by id across the rebuild; a control the restored layout lacks
        // leaves nothing chosen.
        String keep = chosen == null ? "" : chosen.id;
        apply(undo.pop());
        chosen = find(keep);
        // Undo adds no step itself, so the bar is updated here.
        bar.update();
        invalidate();
    }

    void resetLayout() {
        step(true, () -> {
            // The defaults, as a single undoable step.
            apply("");
            chosen = null;
        });
    }

    // Arranging in the game window is opened from the panel and returns to the game; the
    // launcher's arrangement (ControlsLayoutActivity) waits for its end and has its own settings.
    boolean canOpenPanel() {
        // True in the game window, also while arranging there, since that arranging passes null as
        // done.
        return editDone == null;
    }

    // The controls panel; its reset while arranging is one more step to undo or save.
    void openPanel() {
        // The panel's callbacks are settings changed, arrange (ignored while already arranging)
        // and reset; outside edit mode a reset deletes the file at once.
        MetroControls.showSettings(getContext(), prefs, this::settingsChanged, () -> { if (!editing) editLayout(null); }, () -> {
            if (editing) { resetLayout(); return; }
            file.delete();
            apply("");
            invalidate();
        });
    }

    String selectedInfo() { return chosen == null ? null : chosen.def.label; }
    int selectedSizePct() { return chosen == null ? 100 : Math.round(chosen.scale * 100); }
    boolean canTuneSelected() { return chosen != null && chosen.def.type != STICK; }
    int selectedOpacity() { return chosen == null ? 100 : chosen.opacity; }
    boolean selectedLabel() { return chosen != null && chosen.label; }
    boolean canCopySelected() { return canTuneSelected(); }
    /**
     * Copies are told apart by the # in their id.
     */
    boolean selectedIsCopy() { return chosen != null && chosen.id.contains("#"); }
    boolean canHideSelected() { return canTuneSelected(); }
    boolean selectedHasContents() { return chosen != null && chosen.options != null; }
    boolean canUndo() { return !undo.isEmpty(); }
    boolean snapEnabled() { return snap; }
}
