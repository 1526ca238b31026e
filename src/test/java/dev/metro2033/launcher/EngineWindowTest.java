/*
 * Opens the engine's own windows the way the engine requests them, through EngineMessageBox.begin
 * and EngineInputWindow.begin. It answers them through the views Robolectric built. Each message
 * box is answered by button or back and its result read with poll. The base input window is then
 * used to check the screen-on flag set through EnginePower and the settings and positions the
 * controls save.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The engine's windows as the engine opens them: message boxes and the base input window. */
@RunWith(RobolectricTestRunner.class)
public class EngineWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects every Button under view in depth-first child order, so indexes follow layout order.
     */
    private static void buttons(View view, List<Button> into) {
        if (view instanceof Button) into.add((Button) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            buttons(((ViewGroup) view).getChildAt(i), into);
    }

    /** Opens a box of this type and gives it an answer: a button, or back when button is -1. */
    private int answer(int type, int button) {
        long id = EngineMessageBox.begin("Метро 2023", "Продолжить?", type | 0x20);
        assertTrue(Host.until(() -> Host.shown(EngineDialogActivity.class) != null, 5000));
        Activity box = Host.shown(EngineDialogActivity.class);
        List<Button> found = new ArrayList<>();
        buttons(box.getWindow().getDecorView(), found);
        if (button < 0) box.onBackPressed();
        else found.get(button).performClick();
        Host.until(box::isDestroyed, 1000);
        int result = EngineMessageBox.poll(id, 1);
        // A click's result is prefixed by the button count, so one number checks both. For
        // example, three buttons with the second returning 4 give 304.
        return button < 0 ? result : found.size() * 100 + result;
    }

    @Test public void messageBoxTypesAnswerWithTheirWin32Results() {
        EngineMessageBox.initialize(app, true);
        // Rows follow the Win32 message box types 0 to 6, each listing the standard result of its
        // buttons in order, for example 6 and 7 for Yes and No.
        int[][] results = { { 1 }, { 1, 2 }, { 3, 4, 5 }, { 6, 7, 2 }, { 6, 7 }, { 4, 2 }, { 2, 10, 11 } };
        for (int type = 0; type < results.length; type++) {
            for (int button = 0; button < results[type].length; button++)
                assertEquals("type " + type, results[type].length * 100 + results[type][button], answer(type, button));
            // Back answers OK (1) on the one-button box and Cancel (2) on every other type, even
            // those without a Cancel button.
            assertEquals("back on type " + type, type == 0 ? 1 : 2, answer(type, -1));
        }
    }

    /** One JVM hosts what are separate processes on a device: the window class a game run set
     * is put back to the base window of the instrumentation's process, which has the engine loaded. */
    static void baseWindow(Application app) throws Exception {
        // The engine library is loaded first; activityClass is private static, so it is reset
        // through reflection before initialize runs.
        System.loadLibrary("metro_recompiled");
        java.lang.reflect.Field window = EngineInputWindow.class.getDeclaredField("activityClass");
        window.setAccessible(true);
        window.set(null, EngineInputActivity.class);
        EngineInputWindow.initialize(app, true);
    }

    private static void tap(View view, float dx, float dy) {
        // All three events share one down time, and the move and up carry the same offset, so a
        // zero offset is a plain tap and a nonzero one a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
    }

    @Test public void baseWindowKeepsTheScreenOnAndSavesItsControls() throws Exception {
        baseWindow(app);
        // Polling the id until it gives 1, within 5 seconds, is taken as the window being ready.
        long id = EngineInputWindow.begin(7, 0);
        assertTrue(Host.until(() -> EngineInputWindow.poll(id, 1) == 1, 5000));
        EngineInputActivity window = EngineInputWindow.activity();
        EnginePower.initialize(app);
        // apply(4) answers 0. apply(2) answers 1 and sets keep-screen-on, apply(1) clears it, and
        // the last apply(2) sets it again.
        assertEquals(0, EnginePower.apply(4));
        assertEquals(1, EnginePower.apply(2));
        assertTrue((window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, EnginePower.apply(1));
        assertEquals(0, window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1, EnginePower.apply(2));
        // The controls live in the window's view tree; НАСТРОЙКИ (settings) opens an AlertDialog.
        MetroControls controls = EngineRunTest.find(window.getWindow().getDecorView(), MetroControls.class, null);
        View settings = EngineRunTest.find(controls, Button.class, "НАСТРОЙКИ");
        tap(settings, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EngineRunTest.find(dialog.getWindow().getDecorView(), CheckBox.class, "вибрацией").setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's answer finish before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = app.getSharedPreferences("metro_controls", 0);
        assertEquals(false, prefs.getBoolean("haptics", true));
        tap(settings, 0, 0);
        // Расставить (arrange) makes the controls movable: dragging ПРЫЖОК (jump) by (-20, -10)
        // stores its position under pos_ПРЫЖОК.
        EngineRunTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Расставить").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(EngineRunTest.find(controls, Button.class, "ПРЫЖОК"), -20, -10);
        assertNotNull(prefs.getString("pos_ПРЫЖОК", null));
        // The window must be gone within 2 seconds; EnginePower is closed last, matching its setup
        // after the window opened.
        EngineInputWindow.close();
        assertTrue(Host.until(window::isDestroyed, 2000));
        EnginePower.close();
    }
}
