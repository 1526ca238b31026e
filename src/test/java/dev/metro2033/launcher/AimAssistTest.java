/*
 * Builds a sparse memory image by hand, lets a real GameState read one frame of it, and checks how
 * the assist slows and pulls the look. Each test picks the player's view direction through frame,
 * then moves the fire and aim buttons with touch and the Robolectric clock with later before
 * calling onFrame again by hand. The effect is read from lookScale and from restX and restY.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The assist that MetroControls owns, fed by a GameState reading a memory image with a player at
 * eye height 1.6 and a nosalis 10 ahead, 0.6 to the right, its aim point 0.2 above the eye. Its
 * pull is seen in the sub-pixel remainder: with no engine window, EngineInputWindow.look drops the
 * whole pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class AimAssistTest {
    private static final int MANAGER = 0x500000, RECORDS = 0x500100, PLAYER = 0x600000;
    private static final int TARGET = 0x700000, INFO = 0x700400, NAME = 0x700500;
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File image;
    private MetroControls controls;
    private AimAssist assist;

    @Before public void setUp() throws IOException {
        controls = new MetroControls(RuntimeEnvironment.getApplication(), () -> {});
        assist = controls.assist;
        image = temp.newFile();
        // A fixed game address is pointed at MANAGER, whose record array at RECORDS is followed by
        // 2, the number of records laid out on the next line.
        put(0xa153b8, MANAGER);
        put(MANAGER + 0x18, RECORDS, 2);
        // Four 4-byte words: a zero before each of the player and target addresses.
        put(RECORDS, 0, PLAYER, 0, TARGET);
        put(PLAYER, GameState.PLAYER);
        put(TARGET, GameState.MONSTER);
        // The target's name is reached through two pointers, TARGET+0xe0 to INFO and INFO+4 to
        // NAME, with its length at NAME+8 and its ASCII bytes from NAME+16.
        put(TARGET + 0xe0, INFO);
        put(INFO + 4, NAME);
        byte[] name = "_G.config.entity.nosalis".getBytes(StandardCharsets.US_ASCII);
        put(NAME + 8, name.length);
        write(NAME + 16, ByteBuffer.wrap(name));
        put(TARGET + 0xa0, 0.6f, 1.5f, 10f);
        put(TARGET + 0x1e4, 100f);
        put(0xa15440, 0);   // the video flag below it must be readable
    }

    /**
     * Looking straight ahead, the target is 0.6 across and 0.2 up at distance 10, about 3.6
     * degrees off, and gets no friction. Aiming along (0.6, 0.2, 10) points exactly at its aim
     * point. Raising strength to 1 lowers the scale further, so the default strength is below 1.
     * After a one-second gap with no new frame, the scale is back to 1.
     */
    @Test public void frictionOnlyOnATargetWhenEnabledDeeperWithStrength() throws Exception {
        frame(0f, 0f, 1f);
        assertEquals(1f, assist.lookScale(2f, 0f, .016f), 0f);
        frame(.6f, .2f, 10f);
        float some = assist.lookScale(2f, 0f, .016f);
        assertTrue(some > 0f && some < 1f);
        assist.strength = 1f;
        float full = assist.lookScale(2f, 0f, .016f);
        assertTrue(full > 0f && full < some);
        assist.enabled = false;
        assertEquals(1f, assist.lookScale(2f, 0f, .016f), 0f);
        assist.enabled = true;
        later(1000);
        assertEquals(1f, assist.lookScale(2f, 0f, .016f), 0f);
    }

    /**
     * A target to the right and above gives a positive restX and a negative restY, so screen y
     * grows downward here. With no button held, or once fire is released, onFrame leaves the
     * remainder as it was.
     */
    @Test public void pullOnlyWhileAimOrFireIsHeldTowardTheTarget() throws Exception {
        GameState game = frame(0f, 0f, 1f);
        later(16);
        assist.onFrame(game);
        assertEquals(0f, assist.restX, 0f);
        assertEquals(0f, assist.restY, 0f);
        touch(controls.fire, MotionEvent.ACTION_DOWN, 100);
        later(16);
        assist.onFrame(game);
        float x = assist.restX;
        assertTrue(x > 0f && assist.restY < 0f);
        touch(controls.fire, MotionEvent.ACTION_UP, 100);
        later(16);
        assist.onFrame(game);
        assertEquals(x, assist.restX, 0f);
        touch(controls.aim, MotionEvent.ACTION_DOWN, 100);
        later(16);
        assist.onFrame(game);
        assertNotEquals(x, assist.restX, 0f);
    }

    /**
     * Dragging fire from 100 to 104 looks toward the target on the right and keeps the pull. The
     * drag back to 60 turns the look away, so that frame adds nothing to restX.
     */
    @Test public void aLookAwayFromTheTargetSuspendsThePull() throws Exception {
        GameState game = frame(0f, 0f, 1f);
        touch(controls.fire, MotionEvent.ACTION_DOWN, 100);
        touch(controls.fire, MotionEvent.ACTION_MOVE, 104);
        later(16);
        assist.onFrame(game);
        float x = assist.restX;
        assertNotEquals(0f, x, 0f);
        touch(controls.fire, MotionEvent.ACTION_MOVE, 60);
        later(16);
        assist.onFrame(game);
        assertEquals(x, assist.restX, 0f);
    }

    /**
     * The pull depends on the time since the previous onFrame: after a 1000 ms gap the call adds
     * nothing, while the next one, 16 ms later, pulls as usual.
     */
    @Test public void staleFramesGiveNoPull() throws Exception {
        touch(controls.fire, MotionEvent.ACTION_DOWN, 100);
        GameState game = frame(0f, 0f, 1f);
        later(1000);
        assist.onFrame(game);
        assertEquals(0f, assist.restX, 0f);
        later(16);
        assist.onFrame(game);
        assertNotEquals(0f, assist.restX, 0f);
    }

    /** Runs a GameState on the image until its first frame, which it hands to the assist. */
    private GameState frame(float x, float y, float z) throws Exception {
        // The direction is normalised before it is written, so callers pass any nonzero vector,
        // such as (0.6, 0.2, 10).
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        put(PLAYER + 0xf50, 0f, 1.6f, 0f, x / length, y / length, z / length);
        CountDownLatch framed = new CountDownLatch(1);
        GameState game = new GameState(g -> {}, () -> FileChannel.open(image.toPath()));
        // The latch opens only after the assist has seen the frame, and the test fails if none
        // arrives within 10 seconds.
        game.setFrameListener(g -> { assist.onFrame(g); framed.countDown(); });
        game.start();
        assertTrue(framed.await(10, TimeUnit.SECONDS));
        game.stop();
        return game;
    }

    private static void later(long ms) { ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS); }

    private static void touch(View button, int action, float x) {
        // Down time and event time are both 0 and y is fixed at 100, so only x differs between a
        // button's events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 100, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    private void put(int address, Object... values) throws IOException {
        // Four bytes per value in little-endian order; a value that is neither Float nor Integer
        // fails the cast.
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) if (v instanceof Float) bytes.putFloat((Float) v); else bytes.putInt((Integer) v);
        write(address, bytes.flip());
    }

    /** Game address a lies at 0x10_0000_0000 + a, as GameState reads it; the file stays sparse. */
    private void write(int address, ByteBuffer bytes) throws IOException {
        // Opening with WRITE alone needs the file that temp.newFile made; each put opens and
        // closes its own channel.
        try (FileChannel out = FileChannel.open(image.toPath(), StandardOpenOption.WRITE)) {
            out.write(bytes, 0x10_0000_0000L + address);
        }
    }
}
