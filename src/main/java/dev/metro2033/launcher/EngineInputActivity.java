/*
 * Binds itself to the EngineInputWindow session named by the "session" extra, and hands that
 * session the current surface and focus through update() on every surface or focus change. The
 * window stacks a SurfaceView, which is also the soft keyboard's target, under a touch-control
 * layer; a subclass may put its own layer in place by overriding createControls, game, screen,
 * controlsActive and releaseControls. Hardware keys become DirectInput scan codes through a table
 * built once per class load, gamepad events go to GamepadInput first, and a real mouse reaches
 * mouse() through the layer's sink. Destroying the window unbinds it, and an unbind that ends the
 * run stops the engine.
 */
package dev.metro2033.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * The engine's window: owns the drawing surface of one EngineInputWindow session and forwards
 * touch controls, hardware keys, gamepad and mouse to the engine.
 */
public class EngineInputActivity extends Activity implements SurfaceHolder.Callback {
    /** Keyboard source mask for EngineInputWindow.key. */
    private static final int KEYBOARD = 1;
    /**
     * Scan code 1 is Esc here; both the Escape key and Back map to it in the pairs below.
     */
    private static final int ESC = 1;
    /** Android key codes to DirectInput scan codes, in pairs. */
    private static final SparseIntArray scans = new SparseIntArray();
    static {
        // Keyboard letter rows laid out by position: a character's index plus 16 is its scan code,
        // and the spaces fill the gaps between rows, so Q becomes 16, A (index 14) 30 and Z (index
        // 28) 44.
        String rows = "QWERTYUIOP    ASDFGHJKL     ZXCVBNM";
        // Spaces are skipped, so only the 26 letters get entries.
        for (int i = 0; i < rows.length(); i++)
            if (rows.charAt(i) != ' ') scans.put(KeyEvent.KEYCODE_A + rows.charAt(i) - 'A', 16 + i);
        // Digits 1 to 9 take scan codes 2 to 10; 0 comes from the pairs below as 11.
        for (int i = 0; i < 9; i++) scans.put(KeyEvent.KEYCODE_1 + i, 2 + i);
        // F1 to F10 take 59 to 68; F11 and F12 come from the pairs as 87 and 88.
        for (int i = 0; i < 10; i++) scans.put(KeyEvent.KEYCODE_F1 + i, 59 + i);
        // Back goes to the engine as Esc.
        int[] pairs = {
                KeyEvent.KEYCODE_0, 11, KeyEvent.KEYCODE_ESCAPE, ESC, KeyEvent.KEYCODE_BACK, ESC,
                KeyEvent.KEYCODE_MINUS, 12, KeyEvent.KEYCODE_EQUALS, 13, KeyEvent.KEYCODE_DEL, 14,
                KeyEvent.KEYCODE_TAB, 15, KeyEvent.KEYCODE_LEFT_BRACKET, 26, KeyEvent.KEYCODE_RIGHT_BRACKET, 27,
                KeyEvent.KEYCODE_ENTER, 28, KeyEvent.KEYCODE_CTRL_LEFT, 29, KeyEvent.KEYCODE_SEMICOLON, 39,
                KeyEvent.KEYCODE_APOSTROPHE, 40, KeyEvent.KEYCODE_GRAVE, 41, KeyEvent.KEYCODE_SHIFT_LEFT, 42,
                KeyEvent.KEYCODE_BACKSLASH, 43, KeyEvent.KEYCODE_COMMA, 51, KeyEvent.KEYCODE_PERIOD, 52,
                KeyEvent.KEYCODE_SLASH, 53, KeyEvent.KEYCODE_SHIFT_RIGHT, 54, KeyEvent.KEYCODE_ALT_LEFT, 56,
                KeyEvent.KEYCODE_SPACE, 57, KeyEvent.KEYCODE_CAPS_LOCK, 58, KeyEvent.KEYCODE_F11, 87,
                KeyEvent.KEYCODE_F12, 88, KeyEvent.KEYCODE_CTRL_RIGHT, 157, KeyEvent.KEYCODE_ALT_RIGHT, 184,
                KeyEvent.KEYCODE_MOVE_HOME, 199, KeyEvent.KEYCODE_DPAD_UP, 200, KeyEvent.KEYCODE_PAGE_UP, 201,
                KeyEvent.KEYCODE_DPAD_LEFT, 203, KeyEvent.KEYCODE_DPAD_RIGHT, 205, KeyEvent.KEYCODE_MOVE_END, 207,
                KeyEvent.KEYCODE_DPAD_DOWN, 208, KeyEvent.KEYCODE_PAGE_DOWN, 209, KeyEvent.KEYCODE_INSERT, 210,
                KeyEvent.KEYCODE_FORWARD_DEL, 211,
        };
        // Pairs are key code then scan code, so i steps by two; any key code left out reads back
        // as 0, which dispatchKeyEvent treats as unmapped.
        for (int i = 0; i < pairs.length; i += 2) scans.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Null when bind refused the id; onCreate has then already called finish, and the lifecycle
     * callbacks below skip their work.
     */
    private EngineInputWindow.Session session;
    private SurfaceView view;
    /**
     * The current drawing surface, null between surfaceDestroyed and the next surfaceCreated.
     */
    private Surface surface;
    private boolean focused;
    /**
     * Built last in onCreate, so it stays null when onCreate finished early; the key and motion
     * dispatchers check for that.
     */
    private GamepadInput gamepad;
    /**
     * Only this class's createControls sets it; a subclass that builds its own layer leaves it
     * null, and probeTargets then returns null.
     */
    private MetroControls controls;
    /**
     * Last mouse position; NaN until the first mouse event, so that event sends no movement.
     */
    private float mouseX = Float.NaN, mouseY;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A null session closes the window at once, before any view is made.
        session = EngineInputWindow.bind(getIntent().getLongExtra("session", 0), this);
        if (session == null) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        // The surface doubles as the soft keyboard's target: with no text editor behind it the
        // keyboard sends plain key events, which reach the engine as scan codes.
        view = new SurfaceView(this) {
            @Override public boolean onCheckIsTextEditor() { return true; }
            @Override public InputConnection onCreateInputConnection(EditorInfo info) {
                // TYPE_NULL asks the keyboard for raw key events rather than composed text, and no
                // fullscreen editor is allowed to cover the game.
                info.inputType = InputType.TYPE_NULL;
                info.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
                return new BaseInputConnection(this, false);
            }
        };
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.getHolder().addCallback(this);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(createControls(), new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        GameState game = game();
        // The gamepad only plays while the game is ready and no video runs; screen is passed as a
        // method reference, so the layer is asked at each use.
        gamepad = new GamepadInput(() -> game.ready() && !game.videoPlaying, this::screen);
    }

    /** The touch-control layer; the game window puts its own in place of MetroControls. */
    View createControls() {
        // showKeyboard is MetroControls' way to open the soft keyboard on the surface.
        controls = new MetroControls(this, this::showKeyboard);
        controls.setMouseSink(this::mouse);
        return controls;
    }

    GameState game() { return controls.game; }

    GamepadInput.Screen screen() { return null; }

    void controlsActive(boolean active) { controls.setActive(active); }

    void releaseControls() { controls.releaseAll(); }

    private void showKeyboard() {
        // The surface takes focus first, since the keyboard is shown for the focused view that
        // reports itself as a text editor.
        view.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    /** A real mouse: relative moves, the wheel in 120ths of a notch, buttons left, right, middle. */
    boolean mouse(MotionEvent event) {
        // Mouse positions are absolute, so a move is the difference from the previous event,
        // rounded to whole pixels: x 100.4 then 103.0 sends dx 3.
        int dx = Float.isNaN(mouseX) ? 0 : Math.round(event.getX() - mouseX);
        int dy = Float.isNaN(mouseX) ? 0 : Math.round(event.getY() - mouseY);
        mouseX = event.getX();
        mouseY = event.getY();
        // Only a scroll action carries the wheel; one notch of vertical scroll (1.0) becomes 120,
        // half a notch 60.
        int wheel = event.getActionMasked() == MotionEvent.ACTION_SCROLL
                ? Math.round(event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120) : 0;
        // The button state is cut to its low three bits: primary, secondary and tertiary.
        EngineInputWindow.pointer(dx, dy, wheel, event.getButtonState() & 7);
        return true;
    }

    private void update() {
        // Every surface or focus change resends the whole state, so the session gets the latest
        // surface and focus together.
        if (session != null) EngineInputWindow.update(session, this, surface, focused);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { surface = holder.getSurface(); update(); }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surface = holder.getSurface();
        update();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = null; update(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
        update();
        // Focus turns the controls on and off; in the game layer this also starts or stops its
        // GameState.
        if (session != null) controlsActive(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session == null) return;
        // Keys and buttons held when the window pauses are let go, so none stays down while the
        // window is hidden.
        releaseControls();
        gamepad.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session == null) return;
        // The layer is turned off before unbinding, while the session is still bound.
        controlsActive(false);
        gamepad.detach();
        // Leaving the window for good ends the run; a recreation keeps the session.
        if (EngineInputWindow.unbind(session, this, isChangingConfigurations()))
            EngineStartupActivity.stopFromInput("окно игры закрыто");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The gamepad sees each key first; the keyboard table only gets keys it did not consume.
        if (gamepad != null && gamepad.key(event)) return true;
        int scan = scans.get(event.getKeyCode());
        // Unmapped keys and ACTION_MULTIPLE batches take the default path.
        if (scan == 0 || event.getAction() == KeyEvent.ACTION_MULTIPLE) return super.dispatchKeyEvent(event);
        // Auto-repeats are swallowed without sending anything, so the engine gets one down and one
        // up per press.
        if (event.getRepeatCount() == 0) key(scan, event.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    void key(int scan, boolean down) { EngineInputWindow.key(scan, KEYBOARD, down); }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Motion the gamepad does not consume takes the default path.
        return gamepad != null && gamepad.motion(event) || super.dispatchGenericMotionEvent(event);
    }

    /** Immersive full screen; true once applied. */
    boolean rendererFullscreen(boolean fullscreen) {
        // A window that is closing reports false, so the caller can tell the change was not
        // applied.
        if (isFinishing() || isDestroyed()) return false;
        getWindow().getDecorView().setSystemUiVisibility(fullscreen
                ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_VISIBLE);
        return true;
    }

    /** The engine's back buffer size becomes the surface's buffer size. */
    void rendererSize(int width, int height) { view.getHolder().setFixedSize(width, height); }

    /**
     * Window coordinates of a look point, a tap point (the fire button) and a stick point on the
     * controls shown, as x, y pairs.
     */
    int[] probeTargets() {
        // Null before layout (height 0) and whenever this class's MetroControls layer is absent.
        if (controls == null || controls.getHeight() == 0) return null;
        int[] at = new int[2], fire = new int[2];
        controls.getLocationInWindow(at);
        controls.fire.getLocationInWindow(fire);
        int w = controls.getWidth(), h = controls.getHeight();
        // Three points: three fifths across and halfway down for the look area, the fire button's
        // centre, and one fifth across and seven tenths down for the stick area; on a 1000 by 500
        // layer at the window's origin the look point is (600, 250) and the stick point (200,
        // 350).
        return new int[] { at[0] + w * 3 / 5, at[1] + h / 2,
                fire[0] + controls.fire.getWidth() / 2, fire[1] + controls.fire.getHeight() / 2,
                at[0] + w / 5, at[1] + h * 7 / 10 };
    }
}
