/*
 * Starts ResearchViewerActivity on a fixture folder holding a one-archive index and a 2048-byte
 * archive, then presses its buttons and checks the JSON reports the viewer writes into the cache
 * directory. await polls until a report parses, moving the system clock on each turn so
 * clock-driven work keeps going; report reads and parses a report; find walks the view tree for a
 * button with exactly the given text. The steps run in order: scene, door sound, movement, then
 * using the door.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The research viewer on its fixture, through the metro_native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResearchViewerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void viewerBuildsTheSceneFromTheFixtureAndEachActionWritesItsReport() throws Exception {
        File fixture = new File(app.getFilesDir(), "research-fixture");
        fixture.mkdirs();
        GameFolder folder = new GameFolder();
        // The default archives are cleared so the index lists only qa_original.vfs0 at 2048 bytes,
        // matching the file created next.
        folder.archives.clear();
        folder.archives.put("qa_original.vfs0", 2048L);
        Files.write(new File(fixture, "qa_original.vfi").toPath(), folder.index());
        try (RandomAccessFile archive = new RandomAccessFile(new File(fixture, "qa_original.vfs0"), "rw")) {
            // The archive's length matches the size given in the index.
            archive.setLength(2048);
        }
        Activity viewer = Host.start(new Intent(app, ResearchViewerActivity.class));
        assertTrue(await("visible-scene-0.json"));
        // A zero handle would mean the scene was never created.
        assertNotEquals(0, report("visible-scene-0.json").getLong("handle"));
        assertEquals("qa_original.vfs0", report("visible-resource-source.json")
                .getJSONObject("catalogue").getJSONArray("archives").getJSONObject(0).getString("name"));

        button(viewer, "Звук двери").performClick();
        assertTrue(await("visible-level-sound-command.json"));
        assertEquals(1, report("visible-level-sound-command.json").getInt("activeEntries"));

        assertTrue(await("visible-player.json"));
        JSONObject before = report("visible-player.json");
        View forward = button(viewer, "↑");
        // The forward button is held for 300 ms between a down and an up event.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(300);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The old report is deleted so await waits for a fresh one rather than returning the
        // earlier file.
        new File(app.getCacheDir(), "visible-player.json").delete();
        assertTrue(await("visible-player.json"));
        JSONObject after = report("visible-player.json");
        assertTrue(after.getInt("steps") > before.getInt("steps"));
        // The x position must have changed by more than 0.01.
        assertNotEquals(before.getJSONArray("position").getDouble(0), after.getJSONArray("position").getDouble(0), 0.01);

        button(viewer, "К двери").performClick();
        button(viewer, "Использовать").performClick();
        assertTrue(await("visible-world-use.json"));
        assertTrue(report("visible-world-use.json").getBoolean("accepted"));
    }

    private boolean await(String name) {
        File file = new File(app.getCacheDir(), name);
        // The scene report is written in place by the render thread: wait until it is whole.
        return Host.until(() -> {
            // Each poll moves the system clock on by 40 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
            // A missing or half-written file fails to parse and counts as not yet; after ten
            // seconds await returns false.
            try { report(name); return true; } catch (Exception notYet) { return false; }
        }, 10_000);
    }

    private JSONObject report(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getCacheDir(), name).toPath()), "UTF-8"));
    }

    private static Button button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        // contentEquals compares the button's CharSequence text with the wanted string.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        // Depth-first in tree order; the first match wins, and null comes back when nothing
        // matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
