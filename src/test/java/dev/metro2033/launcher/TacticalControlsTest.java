package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The launcher's layout jobs as it starts them, the game's touch controls, and the layout rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class TacticalControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MetroLauncherActivity launcher() {
        return Robolectric.buildActivity(MetroLauncherActivity.class).setup().get();
    }

    // The launcher's «Расставить», with the system's part played here.
    private ControlsLayoutActivity arrange(MetroLauncherActivity launcher) {
        launcher.openControlsLayout();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ControlsLayoutActivity.class.getName(), started.getComponent().getClassName());
        ControlsLayoutActivity screen = Robolectric.buildActivity(ControlsLayoutActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    private static TacticalControls controls(Activity screen) {
        return views(screen.getWindow().getDecorView(), TacticalControls.class, new ArrayList<>()).get(0);
    }

    private static void press(Activity screen, String chip) {
        for (TextView t : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (chip.contentEquals(t.getText())) { t.performClick(); return; }
        throw new AssertionError(chip);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void arrangeAndSaveWritesTheSchemeFileAndCancelKeepsIt() throws Exception {
        MetroLauncherActivity launcher = launcher();
        File file = TacticalControls.layoutFile(app).getBaseFile();
        ControlsLayoutActivity screen = arrange(launcher);
        TacticalControls tc = controls(screen);
        TacticalControls.Control jump = tc.find("jump");
        float x = jump.cx();
        drag(tc, jump.cx(), jump.cy(), -120, 0);
        assertEquals(x - 120, jump.cx(), 1f);
        press(screen, "ГОТОВО");
        assertTrue(screen.isFinishing());
        String saved = read(file);
        assertEquals(tc.text(), saved);

        screen = arrange(launcher);
        tc = controls(screen);
        assertEquals(saved, tc.text());
        drag(tc, tc.find("fire").cx(), tc.find("fire").cy(), -200, -50);
        assertNotEquals(saved, tc.text());
        press(screen, "ОТМЕНА");
        assertTrue(screen.isFinishing());
        assertEquals(saved, read(file));
    }

    // «Раскладка в файле»: the picker's answer is played here as the system's.
    private static void transfer(MetroLauncherActivity launcher, int operation, File chosen) {
        launcher.controlsLayoutFile(operation);
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    }

    @Test public void layoutFileExportsImportsRefusesAndResets() throws Exception {
        MetroLauncherActivity launcher = launcher();
        File file = TacticalControls.layoutFile(app).getBaseFile();
        ControlsLayoutActivity screen = arrange(launcher);
        TacticalControls tc = controls(screen);
        drag(tc, tc.find("jump").cx(), tc.find("jump").cy(), 0, 60);
        drag(tc, tc.find("reload").cx(), tc.find("reload").cy(), 0, 0);
        tc.copySelected();
        drag(tc, tc.find("use").cx(), tc.find("use").cy(), 0, 0);
        tc.hideSelected();
        String layout = tc.text();
        press(screen, "ГОТОВО");

        File shared = new File(app.getCacheDir(), "shared.txt");
        transfer(launcher, 0, shared);
        assertEquals(layout, read(shared));
        file.delete();
        transfer(launcher, 1, shared);
        assertEquals("Раскладка загружена: кнопок " + tc.controls.size(), ShadowToast.getTextOfLatestToast());
        tc = controls(arrange(launcher));
        assertEquals(layout, tc.text());
        assertTrue(tc.find("reload#1") != null && !tc.find("use").visible);

        Files.write(shared.toPath(), "<html>not a layout</html>".getBytes(StandardCharsets.UTF_8));
        transfer(launcher, 1, shared);
        assertEquals("Не получилось: это не файл раскладки Метро", ShadowToast.getTextOfLatestToast());
        assertEquals(layout, read(file));

        launcher.controlsLayoutFile(2);
        assertFalse(file.exists());
        tc = controls(arrange(launcher));
        assertNull(tc.find("reload#1"));
        assertTrue(tc.find("use").visible);
    }

    // A key of the launcher's «Готовые раскладки» setting, pressed as its view runs it.
    private static void preset(MetroLauncherActivity launcher, int key) throws Exception {
        LauncherView view = views(launcher.getWindow().getDecorView(), LauncherView.class, new ArrayList<>()).get(0);
        java.lang.reflect.Field field = LauncherView.class.getDeclaredField("sections");
        field.setAccessible(true);
        for (Object section : (List<?>) field.get(view))
            for (Object item : (List<?>) section)
                if (((LauncherView.Item) item).title.equals("Готовые раскладки")) ((LauncherView.Item) item).actions[key].run();
    }

    @Test public void readyLayoutsSwitchTheSchemeAndTheLayoutFollows() throws Exception {
        MetroLauncherActivity launcher = launcher();
        preset(launcher, 1);
        assertEquals(1, TacticalControls.scheme(app));
        ControlsLayoutActivity screen = arrange(launcher);
        TacticalControls assault = controls(screen);
        // «Штурм»: aim under the right index finger, at the top.
        assertTrue(assault.find("aim").cy() < assault.getHeight() / 2f);
        press(screen, "ГОТОВО");
        assertTrue(new File(app.getFilesDir(), "tactical-layout-1.txt").isFile());

        preset(launcher, 0);
        TacticalControls tactical = controls(arrange(launcher));
        assertTrue(tactical.find("aim").cy() > tactical.getHeight() / 2f);
        assertFalse(TacticalControls.layoutFile(app).getBaseFile().exists());
        assertNotEquals(assault.text(), tactical.text());
    }

    @Test public void snapHoldsToEdgesAndUndoStepsBack() {
        ControlsLayoutActivity screen = Robolectric.buildActivity(ControlsLayoutActivity.class).setup().get();
        TacticalControls tc = controls(screen);
        String start = tc.text();
        TacticalControls.Control use = tc.find("use");
        // Dropped 7 dp below the top margin, in the free middle: it snaps up to the margin.
        float margin = use.r() + 6, middle = tc.getWidth() / 2f;
        drag(tc, use.cx(), use.cy(), middle - use.cx(), margin + 7 - use.cy());
        assertEquals(margin, use.cy(), 0.5f);
        assertEquals(middle, use.cx(), 0.5f);
        String snapped = tc.text();
        press(screen, "ПРИЛИПАНИЕ ✓");
        drag(tc, use.cx(), use.cy(), 0, 7);
        assertEquals(margin + 7, use.cy(), 0.5f);

        press(screen, "↶");
        assertEquals(snapped, tc.text());
        press(screen, "↶");
        assertEquals(start, tc.text());
        assertFalse(tc.canUndo());
    }

    private static int count(String name) throws Exception {
        return new JSONObject(EngineInputWindow.report()).getInt(name);
    }

    @Test public void inGameATouchOnAControlSendsItsKeyOrMouseButton() throws Exception {
        File game = new GameFolder().write(new File(app.getCacheDir(), "metro"));
        app.getSharedPreferences("MainActivity", 0).edit().putString("native_tree", Uri.fromFile(game).toString()).commit();
        launcher().play();
        Activity startup = Host.start(shadowOf(app).getNextStartedActivity());
        assertTrue(Host.until(EngineRunTest::powered, 20_000));
        TacticalControls tc = controls(EngineInputWindow.activity());
        int keys = count("keyTransitions"), pointer = count("pointerEvents");
        drag(tc, tc.find("jump").cx(), tc.find("jump").cy(), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(keys + 2, count("keyTransitions"));
        drag(tc, tc.find("fire").cx(), tc.find("fire").cy(), 0, 0);
        assertEquals(pointer + 2, count("pointerEvents"));
        // Stopped as a player does: pressed twice, past the first moments.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        press(startup, "Остановить");
        press(startup, "Остановить");
        assertTrue(Host.until(() -> EngineRunTest.shown(startup) != null, 10_000));
        EngineRunTest.find(startup.getWindow().getDecorView(), TextView.class, "Вернуться").performClick();
        Host.until(startup::isDestroyed, 1000);
    }
}
