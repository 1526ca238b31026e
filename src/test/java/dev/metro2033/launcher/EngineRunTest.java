/*
 * Drives whole engine runs inside Robolectric. A game folder is written, the launcher or
 * EngineStartupActivity starts the run, and each test waits through Host.until until the engine
 * window keeps the screen on. Input is then fed to that window, or the window is lost, or a
 * message box is answered. The checks read what the run left: the result text on the startup
 * screen, the launcher-entry and telemetry files, the log, or a delivered order.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ServiceStandIn;

/** Play through the engine stand-in: the run, its window, its message boxes and its result. */
@RunWith(RobolectricTestRunner.class)
public class EngineRunTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search in child order, the root first. With a text, only a TextView whose text
     * contains it matches, so no other view is returned then; null when nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || root instanceof TextView
                && ((TextView) root).getText().toString().contains(text))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private EngineStartupActivity play() throws Exception {
        File game = new GameFolder().write(temp.newFolder("metro"));
        // The game's own update archive: not a shop patch, so the shop patch takes content.upk4.
        Files.write(new File(game, "content.upk0").toPath(), "game update".getBytes(StandardCharsets.UTF_8));
        // The launcher finds the game through the native_tree entry in the MainActivity
        // preferences, so it is committed before the activity is built.
        app.getSharedPreferences("MainActivity", 0).edit().putString("native_tree", Uri.fromFile(game).toString()).commit();
        MetroReports.setEnabled(app, true);
        MetroLauncherActivity launcher = Robolectric.buildActivity(MetroLauncherActivity.class).setup().get();
        // Of these three lines, only the first is logged, with its spaces trimmed, as engine-env
        // DXVK_HUD. The checks at the end expect exactly one such log line.
        Files.write(new File(app.getFilesDir(), "engine-env").toPath(), " DXVK_HUD = fps \nlower=1\n=2\n".getBytes(StandardCharsets.UTF_8));
        launcher.play();
        // play starts EngineStartupActivity by intent, and Host.start launches it. The wait then
        // allows 20 seconds for the engine window to keep the screen on.
        EngineStartupActivity startup = (EngineStartupActivity) Host.start(shadowOf(app).getNextStartedActivity());
        assertTrue(Host.until(EngineRunTest::powered, 20_000));
        return startup;
    }

    /** The game window is shown and the engine's power request keeps the screen on through it. */
    static boolean powered() {
        EngineInputActivity window = EngineInputWindow.activity();
        return window != null && (window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException | NullPointerException missing) {
            // A missing file, or a null file or parent, reads as no lines, so polls simply retry.
            return List.of();
        }
    }

    static String shown(Activity startup) {
        // The result is the TextView holding Кадров (frames); it is null until the run has ended.
        TextView result = find(startup.getWindow().getDecorView(), TextView.class, "Кадров");
        return result == null ? null : result.getText().toString();
    }

    @Test public void playRunsTheGameUntilStoppedTwice() throws Exception {
        EngineStartupActivity startup = play();
        EngineInputActivity window = EngineInputWindow.activity();
        assertEquals(EngineGameInputActivity.class, window.getClass());
        // One W press and release are the two key transitions counted in the input record.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
        KeyEvent pad = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
        window.dispatchKeyEvent(pad);
        // Two hover events, at (10, 10) and then (30, 25), count as a single pointer move.
        MotionEvent mouse = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        window.mouse(mouse);
        mouse.setLocation(30, 25);
        window.mouse(mouse);
        // Waits until telemetry has more than one line, so that its second line, read for fps
        // below, exists.
        assertTrue(Host.until(() -> lines(EngineDevLog.telemetryFile()).size() > 1, 5000));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        View stop = find(startup.getWindow().getDecorView(), TextView.class, "Остановить");
        // Stop is clicked twice; the run still ends with one result carrying a frame count.
        stop.performClick();
        stop.performClick();
        assertTrue(Host.until(() -> shown(startup) != null, 10_000));
        assertTrue(shown(startup), shown(startup).startsWith("Тест остановлен.\nКадров: "));
        // Every non-digit is stripped, so "Кадров: 42" becomes 42.
        assertTrue(Integer.parseInt(shown(startup).replaceAll("\\D", "")) > 0);
        assertTrue(window.isFinishing() || window.isDestroyed());
        String entry = new String(Files.readAllBytes(new File(app.getFilesDir(), "recompiled/launcher-entry.jsonl").toPath()), StandardCharsets.UTF_8);
        // The entry file's first line is the probe record and its third the input record.
        JSONObject probe = new JSONObject(entry.split("\n")[0]), input = new JSONObject(entry.split("\n")[2]);
        assertEquals(1037, probe.getInt("fault"));
        // Of the eight archives seen, only the shop patch is mounted, and it carries templates.
        assertEquals(8, probe.getInt("archives"));
        assertEquals(1, probe.getJSONArray("mounted").length());
        JSONObject patch = probe.getJSONArray("mounted").getJSONObject(0);
        assertEquals("content.upk4", patch.getString("name"));
        assertTrue(patch.getInt("templates") > 0);
        assertEquals(2, input.getInt("keyTransitions"));
        assertTrue(input.getInt("gamepadEvents") > 0);
        assertEquals(1, input.getInt("pointerMoves"));
        assertTrue(entry.contains("\"allStopped\":true"));
        // engine-results.jsonl beside the telemetry file holds the same lines; the added newline
        // matches the entry's trailing one.
        assertEquals(entry, String.join("\n", lines(new File(EngineDevLog.telemetryFile().getParentFile(), "engine-results.jsonl"))) + "\n");
        assertTrue(new JSONObject(lines(EngineDevLog.telemetryFile()).get(1)).getDouble("fps") > 0);
        // Reports were enabled in play, and this run leaves exactly one entry in metro-reports.
        assertEquals(1, new File(app.getNoBackupFilesDir(), "metro-reports").list().length);
        assertTrue(ShadowLog.getLogsForTag("MetroStartup").stream().anyMatch(l -> l.msg.equals("engine-env DXVK_HUD")));
        assertEquals(1, ShadowLog.getLogsForTag("MetroStartup").stream().filter(l -> l.msg.startsWith("engine-env")).count());
        // Вернуться (return) closes the startup screen; the wait's result is not checked.
        find(startup.getWindow().getDecorView(), TextView.class, "Вернуться").performClick();
        Host.until(startup::isDestroyed, 1000);
    }

    @Test public void losingTheWindowStopsTheRun() throws Exception {
        File game = new GameFolder().write(temp.newFolder("metro"));
        // An empty no-templates file goes into the shop directory. The run then starts from
        // EngineStartupActivity directly, with the game folder passed in the game_tree extra.
        new File(MetroShopApi.dir(app), "no-templates").createNewFile();
        EngineStartupActivity startup = (EngineStartupActivity) Host.start(new Intent(app, EngineStartupActivity.class)
                .putExtra("game_tree", Uri.fromFile(game).toString()));
        assertTrue(Host.until(EngineRunTest::powered, 20_000));
        // Destroying the engine window, with no stop click, must still end the run with the
        // stopped result.
        Host.destroy(EngineInputWindow.activity());
        assertTrue(Host.until(() -> shown(startup) != null, 10_000));
        assertTrue(shown(startup), shown(startup).startsWith("Тест остановлен."));
        find(startup.getWindow().getDecorView(), TextView.class, "Вернуться").performClick();
        Host.until(startup::isDestroyed, 1000);
    }

    @Test public void aFailedCheckShowsAnErrorBoxAndEndsWithItsFault() throws Exception {
        // Message boxes are set up for the game before the engine thread opens one.
        EngineMessageBox.initializeGame(app);
        File cases = NativeEngineBootstrap.prepare(app), archive = temp.newFile("content.vfs0");
        // A four-byte content.vfs0 is handed over by descriptor, with 4 and 0 in the two long
        // arrays. The engine's check then reports content.vfi as missing in a dialog.
        Files.write(archive.toPath(), new byte[4]);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(archive, ParcelFileDescriptor.MODE_READ_ONLY);
        // A one-element array lets the engine thread hand its result string back.
        String[] result = { null };
        Thread engine = new Thread(() -> result[0] = RecompiledSmoke.runNativeWithFiles(cases.getPath(),
                new String[] { "content.vfs0" }, new int[] { fd.getFd() }, new long[] { 4 }, new long[] { 0 }));
        engine.start();
        assertTrue(Host.until(() -> Host.shown(EngineGameDialogActivity.class) != null, 10_000));
        Activity box = Host.shown(EngineGameDialogActivity.class);
        assertNotNull(find(box.getWindow().getDecorView(), TextView.class, "Не найден файл игры: content.vfi"));
        // Pressing ОК lets the engine thread finish; its JSON result starts with the entry probe
        // and fault 1061.
        find(box.getWindow().getDecorView(), Button.class, "ОК").performClick();
        assertTrue(Host.until(() -> !engine.isAlive(), 10_000));
        assertTrue(result[0], result[0].startsWith("{\"entryProbe\":true,\"fault\":1061,"));
        fd.close();
    }

    @Test public void aPaidOrderIsDeliveredIntoTheRunAndAcknowledged() throws Exception {
        ServiceStandIn server = new ServiceStandIn(0, new File("stubs/server/data"), null);
        try {
            // The api_base file in the shop directory points MetroShopApi at the ServiceStandIn
            // server.
            Files.write(new File(MetroShopApi.dir(app), "api_base").toPath(), server.apiBase().getBytes(StandardCharsets.UTF_8));
            MetroShopApi api = new MetroShopApi(app);
            api.wallet();
            // Only a test may credit a wallet, by reaching into the stand-in.
            server.wallets.get(api.wallet).balance = 100;
            // The order is bought before the run starts, so it waits on the server until the run's
            // delivery takes it.
            api.buy(0, 2, 20);
            // Each run is a new :engine process with its own delivery thread.
            Thread delivery = ReflectionHelpers.getStaticField(MetroShopDelivery.class, "thread");
            if (delivery != null) delivery.interrupt();
            ReflectionHelpers.setStaticField(MetroShopDelivery.class, "thread", null);
            File game = new GameFolder().write(temp.newFolder("metro"));
            EngineStartupActivity startup = (EngineStartupActivity) Host.start(new Intent(app, EngineStartupActivity.class)
                    .putExtra("game_tree", Uri.fromFile(game).toString()));
            // Delivery counts as done once the server holds no order and the latest toast names
            // the item with ×2, within 30 seconds.
            assertTrue(Host.until(() -> server.wallets.get(api.wallet).orders.isEmpty()
                    && "Доставлено: Грязные патроны 5,45 ×2".equals(ShadowToast.getTextOfLatestToast()), 30_000));
            // stopFromInput reports true for the running engine, and the result text then appears
            // as in the other tests.
            assertTrue(EngineStartupActivity.stopFromInput());
            assertTrue(Host.until(() -> shown(startup) != null, 10_000));
            find(startup.getWindow().getDecorView(), TextView.class, "Вернуться").performClick();
            Host.until(startup::isDestroyed, 1000);
        } finally {
            // Stopping in finally frees the server even when a wait fails.
            server.stop();
        }
    }
}
