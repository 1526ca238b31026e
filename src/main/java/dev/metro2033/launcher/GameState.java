/*
 * Polls the game's memory on a daemon thread through a FileChannel on the process's own memory,
 * adding BASE to each 32-bit address read as unsigned. About once a second it scans the entity
 * registry to find the player, the gas mask and candidate targets. Every 30 ms it samples camera,
 * health, mask, use prompt and weapon or ammo into package-visible fields, bumping generation and
 * calling the Listener when something changed. Between full ticks a fast path re-reads only known
 * targets for a FrameListener. Video skips are requested from any thread but written on the poll
 * thread, and caches keyed by vtable or info pointer are dropped whenever the player address
 * changes.
 */
package dev.metro2033.launcher;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reads player, target, video and HUD prompt state from the game's process memory. */
final class GameState {
    /**
     * Each value is compared with the first word of an entity to recognise its class.
     */
    static final int MONSTER = 0x9810c0, PLAYER = 0x981fc0, GASMASK = 0x98f290;
    /**
     * Caps the per-frame target arrays; the registry scan itself keeps up to 256 candidates.
     */
    static final int MAX_TARGETS = 48;
    /**
     * Added to every unsigned 32-bit address, so address 0x981fc0 is read at channel offset
     * 0x10_0098_1fc0.
     */
    private static final long BASE = 0x10_0000_0000L;
    private static final int REGISTRY = 0xa153b8, UI_ROOT = 0xa14f78, MELEE_INDEX = 12;
    private static final int INV_INDEX = 1620, INV_ITEMS = 1640, INV_SLOTS = 14, INV_GROUPS = 1848;
    private static final int USE_REF = 0x928, USE_SHOWN = 0xb50;
    private static final int MAG = 0x4fc, MAG_AMMO = 0x4d0, MAG_MAX = 0x554, AMMO = 0x994d20, AMMO_COUNT = 0x284;
    private static final int ITEM_IFACE = 0x260, HUD_MILESTONE = 0x180, VIDEO_STOP = 0xa1542a;
    private static final int VIDEO_PLAYING = 0xa15439;
    private static final String CLASS_PREFIX = "_G.config.entity.";
    /**
     * Sentinel compared by identity and cached per vtable so non-target classes are not resolved
     * again.
     */
    private static final float[] NOT_TARGET = new float[0];
    private final Listener listener;
    private final MemoryOpener opener;
    private final VideoWriter videoWriter;
    private volatile boolean running;
    private volatile FrameListener frames;
    private Thread thread;
    /**
     * Records whether start was last requested; the loop's finally block uses it to decide on a
     * restart.
     */
    private boolean requested;
    /**
     * Set only while loop runs; every reader runs on the poll thread.
     */
    private FileChannel memory;
    volatile int generation;
    private int player, lastPlayer, targetTotal, weapon, throwVtable, throwInfo;
    private int gasmask, useTarget;
    private long lastScan, rescanAt, lastError, skipAt;
    volatile long tickAt;
    volatile boolean promptE, videoPlaying, videoCanSkip;
    /**
     * Plain fields written on the poll thread and read by listeners, which are called on that same
     * thread.
     */
    float eyeX, eyeY, eyeZ, dirX, dirY, dirZ, health, maskSeconds;
    boolean maskKnown, maskWorn;
    boolean cameraValid;
    int targetCount;
    /**
     * tPos and tBody use a stride of three floats per target and share their index with tKey and
     * tName.
     */
    final float[] tPos = new float[MAX_TARGETS * 3];
    final float[] tBody = new float[MAX_TARGETS * 3];
    final int[] tKey = new int[MAX_TARGETS];
    private final String[] tName = new String[MAX_TARGETS];
    /**
     * Scan results in parallel arrays indexed 0 to targetTotal-1; sampleTargets filters them into
     * the t arrays.
     */
    private final float[] targetBody = new float[256 * 3];
    private final String[] targetClass = new String[256];
    volatile boolean useAvailable;
    volatile int useId = -1;
    volatile String useClass = "", useAction = "";
    volatile int weaponSlot = -1; volatile String weaponClass = "";
    volatile int ammoMag = -1, ammoMagMax = -1, ammoReserve = -1;
    private final StartupVideoPolicy startupVideo = new StartupVideoPolicy();
    private final AtomicBoolean skipRequested = new AtomicBoolean();
    /**
     * Shared read buffers: read returns block itself, so a caller must take its values before the
     * next read, and sizes above 64 make limit throw.
     */
    private final ByteBuffer word = ByteBuffer.allocateDirect(16).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer block = ByteBuffer.allocateDirect(64).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Holds one window of 512 registry records of 8 bytes each.
     */
    private final ByteBuffer registryChunk = ByteBuffer.allocateDirect(4096).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * 488 bytes is enough to cover the health float at 0x1e4, because 0x1e4 + 4 = 488.
     */
    private final ByteBuffer entity = ByteBuffer.allocateDirect(488).order(ByteOrder.LITTLE_ENDIAN);
    private final int[] targetAddresses = new int[256];
    private final HashMap<Integer, float[]> bodyByVtable = new HashMap<>();
    private final HashMap<Integer, String> classByVtable = new HashMap<>();
    /**
     * Last frame sent: six camera floats followed by three floats per target.
     */
    private final float[] lastFrame = new float[6 + MAX_TARGETS * 3];
    /**
     * throwCount of -1 means no owned throwables are counted.
     */
    private int lastFrameCount = -1, throwCount = -1;
    private final HashMap<Integer, Boolean> hostileByInfo = new HashMap<>();

    interface Listener { void onState(GameState next); }
    interface MemoryOpener { FileChannel open() throws IOException; }
    interface FrameListener {
        default boolean wantsFrames() { return true; }
        void onFrame(GameState next);
    }
    interface VideoWriter { void write(int address, int value) throws IOException; }
    /**
     * By default reads the process's own memory and writes the video flag with poke.
     */
    GameState(Listener listener) {
        this(listener, () -> FileChannel.open(Paths.get("/proc/self/mem"), StandardOpenOption.READ),
                GameState::poke);
    }
    GameState(Listener listener, MemoryOpener opener) {
        this(listener, opener, GameState::poke);
    }
    GameState(Listener listener, MemoryOpener opener, VideoWriter videoWriter) {
        this.listener = listener;
        this.opener = opener;
        this.videoWriter = videoWriter;
    }

    /**
     * If a thread already exists this only sets requested, so a loop that is ending restarts
     * itself in its finally block.
     */
    synchronized void start() {
        requested = true;
        if (thread != null) return;
        running = true; lastScan = 0;
        thread = new Thread(this::loop, "MetroGameState");
        thread.setDaemon(true); thread.start();
    }
    /**
     * Interrupting wakes the loop from its sleep so it exits promptly.
     */
    synchronized void stop() { requested = false; running = false; if (thread != null) thread.interrupt(); }
    /**
     * True once at least one changed sample has been published and a player is known.
     */
    boolean ready() { return generation > 0 && player != 0; }
    void setFrameListener(FrameListener next) { frames = next; }
    /**
     * Linear search over the current frame targets.
     */
    boolean hasTarget(int address) {
        for (int i = 0; i < targetCount; i++) if (tKey[i] == address) return true;
        return false;
    }
    /**
     * Returns "?" for an out-of-range index or a target without a resolved class.
     */
    String targetName(int i) { return i >= 0 && i < targetCount && tName[i] != null ? tName[i] : "?"; }

    /**
     * Runs a full tick once at least 30 ms have passed; otherwise it runs a fast tick only if the
     * previous pass chose the fast path.
     */
    private void loop() {
        long lastFull = 0; boolean fast = false;
        try (FileChannel channel = opener.open()) {
            memory = channel;
            while (running) {
                long now = System.nanoTime();
                try {
                    if (now - lastFull >= 30_000_000L) { lastFull = now; tick(now); }
                    else if (fast) fastTick();   // fast path: no registry scan
                } catch (IOException | RuntimeException error) {
                    // Dropping the player stops sampling until a scan finds it again, which can
                    // take up to a second.
                    player = 0; clearUse(); clearWeapon();
                    // Read failures are logged at most once every 5 seconds.
                    if (now - lastError > 5_000_000_000L) {
                        lastError = now;
                        Log.w("MetroGameState", "read failed", error);
                    }
                }
                FrameListener f = frames;
                // The fast path needs a player, a listener that wants frames and at least one
                // target; it then sleeps 8 ms instead of 33.
                fast = player != 0 && f != null && targetCount > 0 && f.wantsFrames();
                Thread.sleep(fast ? 8 : 33);
            }
        } catch (IOException | InterruptedException error) {
            // Memory unavailable or thread interrupted; cleanup runs below.
        } finally {
            // Clears video state so the input window is not left in loading mode after the thread
            // ends.
            videoPlaying = false;
            videoCanSkip = false;
            EngineInputWindow.loadingVideo(false);
            skipRequested.set(false);
            try {
                resetVideoSkip();
            } catch (IOException | RuntimeException error) {
                Log.w("MetroGameState", "skip cleanup failed", error);
            }
            synchronized (this) {
                // A stop followed by a start before this thread exits leaves requested true and
                // running false, which triggers a fresh start.
                boolean restart = requested && !running;
                memory = null;
                thread = null;
                running = false;
                if (restart) start();
            }
        }
    }

    private void tick(long now) throws IOException {
        // A nonzero byte at VIDEO_PLAYING means a video is playing.
        videoPlaying = u8(VIDEO_PLAYING) != 0;
        try {
            // The prompt is read through UI root, then the HUD at +4, then the milestone at
            // +0x180, then a byte at +0x10; any failed read hides it.
            int ui = u32(UI_ROOT);
            int hud = pointer(ui) ? u32(ui + 4) : 0;
            int milestone = pointer(hud) ? u32(hud + HUD_MILESTONE) : 0;
            boolean prompt = pointer(milestone) && u8(milestone + 0x10) != 0;
            if (prompt != promptE) Log.i("MetroGameState",
                    "milestone prompt " + (prompt ? "shown" : "hidden"));
            promptE = prompt;
        } catch (IOException ignored) { promptE = false; }
        // The menu check runs only while a video plays; otherwise uiRoot stays 0 and menuReady is
        // false.
        int uiRoot = videoPlaying ? u32(UI_ROOT) : 0;
        boolean menuReady = pointer(uiRoot)
                && pointer(u32(uiRoot));
        // The policy marks videos that must not be skipped; those also switch the input window
        // into loading mode.
        boolean protectedMovie = startupVideo.update(videoPlaying, menuReady);
        videoCanSkip = videoPlaying && !protectedMovie;
        EngineInputWindow.loadingVideo(protectedMovie);
        // getAndSet consumes the request, so a request that cannot be honoured now is not kept for
        // a later video.
        boolean skip = skipRequested.getAndSet(false);
        // A pending skip flag is written back to 0 once the video ends or 8 seconds pass.
        if (skipAt != 0 && (!videoPlaying || now - skipAt > 8_000_000_000L)) resetVideoSkip();
        if (skip && videoPlaying && videoCanSkip && skipAt == 0) {
            // skipAt of 0 means no skip is pending, so a timestamp of 0 is stored as 1.
            skipAt = now == 0 ? 1 : now;
            videoWriter.write(VIDEO_STOP, 1);
        }
        // Rescans every second, on the first tick, or when sampleWeapon scheduled an early rescan
        // through rescanAt.
        if (lastScan == 0 || now - lastScan >= 1_000_000_000L
                || rescanAt != 0 && now >= rescanAt) {
            lastScan = now; rescanAt = 0; scan();
        }
        // tickAt is updated even without a player.
        if (player == 0) { clearUse(); clearWeapon(); tickAt = SystemClock.uptimeMillis(); return; }
        // generation is only incremented on the poll thread, after the new values are in place.
        boolean changed = sample();
        if (changed) { generation++; listener.onState(this); }
        tickAt = SystemClock.uptimeMillis();
    }

    /**
     * Accepts addresses of at least 0x400000 that are 4-byte aligned, so 0x401002 is rejected.
     */
    private static boolean pointer(int address) {
        return address >= 0x400000 && (address & 3) == 0;
    }
    /**
     * A short read throws, so callers can tell a failed read from a zero byte.
     */
    private int u8(int address) throws IOException {
        ((Buffer) word).clear().limit(1);
        if (memory.read(word, BASE + (address & 0xffffffffL)) != 1) throw new IOException("short read");
        return word.get(0) & 0xff;
    }
    /**
     * Can be called from any thread; it only raises a flag for the next full tick.
     */
    void skipVideo() { if (videoPlaying && videoCanSkip) skipRequested.set(true); }
    /**
     * Writes the flag back to 0 only if a skip was written earlier.
     */
    private void resetVideoSkip() throws IOException {
        if (skipAt == 0) return;
        videoWriter.write(VIDEO_STOP, 0);
        skipAt = 0;
    }
    /**
     * Opens a separate writable channel for each call and writes only the low 8 bits of value.
     */
    private static void poke(int address, int value) throws IOException {
        try (FileChannel mutable = FileChannel.open(
                Paths.get("/proc/self/mem"), StandardOpenOption.WRITE)) {
            if (mutable.write(ByteBuffer.wrap(new byte[] { (byte) value }),
                    BASE + (address & 0xffffffffL)) != 1)
                throw new IOException("short video flag write");
        }
    }
    /**
     * Reads little-endian through the shared word buffer.
     */
    private int u32(int address) throws IOException {
        ((Buffer) word).clear().limit(4);
        if (memory.read(word, BASE + (address & 0xffffffffL)) != 4) throw new IOException("short read");
        return word.getInt(0);
    }
    /**
     * Fills the shared block buffer, so size must not exceed 64.
     */
    private ByteBuffer read(int address, int size) throws IOException {
        ((Buffer) block).clear().limit(size);
        if (memory.read(block, BASE + (address & 0xffffffffL)) != size) throw new IOException("short read");
        return block;
    }

    /**
     * The registry keeps a records pointer at +0x18 and a count at +0x1c; each 8-byte record holds
     * the entity address in its second word.
     */
    private void scan() throws IOException {
        int manager = u32(REGISTRY);
        if (!pointer(manager)) { player = 0; return; }
        int records = u32(manager + 0x18), count = u32(manager + 0x1c);
        // A count above 65536 or a non-pointer record array counts as no player.
        if (!pointer(records) || count <= 0 || count > 65536) { player = 0; return; }
        int foundPlayer = 0, foundMask = 0, targetsFound = 0, thrown = 0;
        // Count live entities of the held throwable's class that the player owns.
        int trackedThrowVtable = throwVtable, trackedThrowInfo = throwInfo;
        int trackedPlayer = player;
        ByteBuffer chunk = registryChunk;
        // Reads in windows of up to 512 records, so a count of 1200 takes windows of 512, 512 and
        // 176.
        for (int first = 0; first < count; first += 512) {
            int n = Math.min(512, count - first);
            ((Buffer) chunk).clear().limit(n * 8);
            // Single-entity probes may fail, but a failed registry window read aborts the scan.
            if (memory.read(chunk, BASE + ((records + first * 8) & 0xffffffffL)) != n * 8)
                throw new IOException("short registry");
            for (int i = 0; i < n; i++) {
                int address = chunk.getInt(i * 8 + 4);
                if (!pointer(address)) continue;
                int vtable;
                try {
                    vtable = u32(address);
                } catch (IOException unreadableSlot) {
                    continue;
                }
                // The player and the gas mask are recognised by exact vtable; other objects become
                // targets only if their vtable is in range and bodyOf resolves a body.
                if (vtable == PLAYER) foundPlayer = address;
                else if (vtable == GASMASK) foundMask = address;
                else if (vtable(vtable) && targetsFound < targetAddresses.length) {
                    float[] body = bodyOf(vtable, address);
                    // Monsters always count; NPC classes only when they look hostile.
                    if (body != NOT_TARGET && (body[3] == 0 || hostileHuman(address))) {
                        targetAddresses[targetsFound] = address;
                        System.arraycopy(body, 0, targetBody, targetsFound * 3, 3);
                        targetClass[targetsFound++] = classByVtable.get(vtable);
                    }
                }
                // A throwable counts when it has the held item's vtable and info pointer at +0xe0,
                // and the pointer stored at +0x100, less 0xc0, equals the player.
                if (vtable == PLAYER || vtable == GASMASK || trackedThrowVtable == 0
                        || vtable != trackedThrowVtable || trackedPlayer == 0) continue;
                try {
                    if (u32(address + 0xe0) != trackedThrowInfo) continue;
                    int weapon = u32(address + 0x100);
                    int maybePlayer = pointer(weapon) ? u32(weapon) : 0;
                    if (maybePlayer - 0xc0 == trackedPlayer) thrown++;
                } catch (IOException ignored) {}
            }
        }
        // A different player address invalidates all class caches.
        if (foundPlayer != lastPlayer) {
            lastPlayer = foundPlayer;
            bodyByVtable.clear(); classByVtable.clear(); hostileByInfo.clear();
        }
        // player becomes 0 when the scan found no player entity.
        player = foundPlayer; gasmask = foundMask; targetTotal = targetsFound;
        // The count is trusted only if the player it was taken against is still the one found.
        throwCount = trackedThrowVtable != 0 && trackedPlayer != 0
                && trackedPlayer == foundPlayer ? thrown : -1;
    }

    private boolean sample() throws IOException {
        // A player whose vtable no longer matches clears all sampled state; the next scan finds it
        // again.
        if (u32(player) != PLAYER) { player = 0; targetCount = 0; cameraValid = false; maskKnown = false; clearUse(); clearWeapon(); return false; }
        boolean useChanged = sampleUse(), weaponChanged = sampleWeapon();
        // Reads 24 bytes: the eye position first, then the view direction.
        ByteBuffer b = read(player + 0xf50, 24);
        float ex = b.getFloat(0), ey = b.getFloat(4), ez = b.getFloat(8);
        float dx = b.getFloat(12), dy = b.getFloat(16), dz = b.getFloat(20);
        // Squared length must lie within 0.2 of 1, so length 1.05 (1.1025) passes and 0.8 (0.64)
        // fails; NaN fails because of the negation.
        if (!(Math.abs(dx * dx + dy * dy + dz * dz - 1f) < .2f)) {
            cameraValid = false; targetCount = 0; return useChanged || weaponChanged;
        }
        eyeX = ex; eyeY = ey; eyeZ = ez; dirX = dx; dirY = dy; dirZ = dz;
        // Health is the float at +0x1e4, the same offset used for target health.
        health = read(player + 0x1e4, 4).getFloat(0);
        // Mask values are read only while the cached mask still has its vtable.
        if (gasmask != 0 && u32(gasmask) == GASMASK) {
            maskWorn = read(gasmask + 0x300, 1).get(0) != 0;
            maskSeconds = read(gasmask + 0x318, 4).getFloat(0);
            maskKnown = true;
        } else maskKnown = false;
        // A valid sample always reports a change, so generation advances on every full tick that
        // has a valid camera.
        sampleTargets(); cameraValid = true; frame(); return true;
    }

    /**
     * Takes one 488-byte snapshot per candidate so vtable, health and position come from a single
     * read.
     */
    private void sampleTargets() {
        int out = 0;
        for (int i = 0; i < targetTotal && out < MAX_TARGETS; i++) {
            int address = targetAddresses[i];
            ((Buffer) entity).clear();
            try {
                if (memory.read(entity, BASE + (address & 0xffffffffL)) != entity.capacity())
                    continue;
            } catch (IOException ignored) { continue; }
            int vt = entity.getInt(0);
            // Re-check inside the same snapshot so despawned or dead entities drop out.
            if (!vtable(vt) || entity.getFloat(0x1e4) <= 0f) continue;
            float x = entity.getFloat(0xa0), y = entity.getFloat(0xa4), z = entity.getFloat(0xa8);
            float dx = x - eyeX, dy = y - eyeY, dz = z - eyeZ;
            // Keeps targets within 60 units of the eye (60² = 3600); NaN distances are rejected.
            if (!(dx * dx + dy * dy + dz * dz <= 3600f)) continue;
            tPos[out * 3] = x; tPos[out * 3 + 1] = y; tPos[out * 3 + 2] = z;
            // Body data moves from scan index i to output index out, which skips dropped
            // candidates.
            System.arraycopy(targetBody, i * 3, tBody, out * 3, 3);
            tKey[out] = address;
            tName[out++] = targetClass[i];
        }
        targetCount = out;
    }

    /** Tracks the already-known target list at frame rate without rescanning the registry. */
    private void fastTick() throws IOException {
        // Leaves the previous values unchanged when the player or camera check fails; the next
        // full tick handles the failure.
        if (u32(player) != PLAYER) return;
        ByteBuffer b = read(player + 0xf50, 24);
        float dx = b.getFloat(12), dy = b.getFloat(16), dz = b.getFloat(20);
        if (!(Math.abs(dx * dx + dy * dy + dz * dz - 1f) < .2f)) return;
        eyeX = b.getFloat(0); eyeY = b.getFloat(4); eyeZ = b.getFloat(8);
        dirX = dx; dirY = dy; dirZ = dz;
        sampleNearby();
        frame();
    }
    /**
     * Re-reads only the current targets and drops dead or unrecognised ones without a distance
     * check. Compacting in place works because out never exceeds i.
     */
    private void sampleNearby() {
        int out = 0;
        for (int i = 0; i < targetCount; i++) {
            int key = tKey[i];
            ((Buffer) entity).clear();
            try {
                if (memory.read(entity, BASE + (key & 0xffffffffL)) != entity.capacity()) continue;
            } catch (IOException ignored) { continue; }
            if (!vtable(entity.getInt(0)) || entity.getFloat(0x1e4) <= 0f) continue;
            tPos[out * 3] = entity.getFloat(0xa0); tPos[out * 3 + 1] = entity.getFloat(0xa4);
            tPos[out * 3 + 2] = entity.getFloat(0xa8);
            if (out != i) {
                System.arraycopy(tBody, i * 3, tBody, out * 3, 3);
                tKey[out] = key; tName[out] = tName[i];
            }
            out++;
        }
        targetCount = out;
    }
    /**
     * Sends a frame only when the target count, the camera or any target position differs from the
     * last frame sent.
     */
    private void frame() {
        FrameListener sink = frames;
        if (sink == null) return;
        float[] f = lastFrame;
        boolean moved = lastFrameCount != targetCount || f[0] != eyeX || f[1] != eyeY
                || f[2] != eyeZ || f[3] != dirX || f[4] != dirY || f[5] != dirZ;
        for (int i = 0; !moved && i < targetCount * 3; i++) moved = f[6 + i] != tPos[i];
        if (!moved) return;
        f[0] = eyeX; f[1] = eyeY; f[2] = eyeZ; f[3] = dirX; f[4] = dirY; f[5] = dirZ;
        System.arraycopy(tPos, 0, f, 6, targetCount * 3); lastFrameCount = targetCount;
        sink.onFrame(this);
    }

    /** One vtable-info/string chain identifies a C++ class without a symbol table. */
    private float[] bodyOf(int vtable, int address) {
        // Results are cached per vtable, including NOT_TARGET.
        float[] known = bodyByVtable.get(vtable);
        if (known != null) return known;
        String cls;
        try {
            // The class name is the engine string referenced at +4 of the info block stored at
            // +0xe0.
            int info = u32(address + 0xe0);
            cls = pointer(info) ? engineString(u32(info + 4)) : "";
        } catch (IOException ignored) { return NOT_TARGET; }
        // A name without the config prefix is cached as NOT_TARGET; a read failure returns
        // NOT_TARGET uncached, so the next scan tries again.
        if (!cls.startsWith(CLASS_PREFIX)) { bodyByVtable.put(vtable, NOT_TARGET); return NOT_TARGET; }
        String name = cls.substring(CLASS_PREFIX.length());
        float[] body;
        // Four floats per class: the first three are copied to tBody and the fourth marks NPCs.
        if (name.equals("nosalis") || name.equals("volosaty")) body = new float[]{.30f, 1.20f, .40f, 0};
        else if (name.equals("nosalis_female")) body = new float[]{.60f, 2.20f, .90f, 0};
        else if (name.equals("watchman")) body = new float[]{.30f, 1.00f, .40f, 0};
        else if (name.equals("lurker")) body = new float[]{.15f, .60f, .30f, 0};
        else if (name.equals("harpy")) body = new float[]{.30f, 1.40f, .60f, 0};
        else if (name.equals("librarian")) body = new float[]{.70f, 2.10f, .60f, 0};
        else if (name.equals("ameba")) body = new float[]{.05f, .40f, .25f, 0};
        else if (name.startsWith("npc_")) body = new float[]{.90f, 1.65f, .28f, 1};
        else body = NOT_TARGET;
        // classByVtable is filled only for prefixed class names and supplies tName.
        bodyByVtable.put(vtable, body); classByVtable.put(vtable, name);
        Log.i("MetroGameState", String.format("class 0x%x = %s%s", vtable, name,
                body != NOT_TARGET ? " (target)" : ""));
        return body;
    }
    /**
     * Hostility by class is cached per info pointer, while the health and name test runs on each
     * scan because health changes.
     */
    private boolean hostileHuman(int address) {
        try {
            int info = u32(address + 0xe0);
            if (!pointer(info)) return false;
            Boolean known = hostileByInfo.get(info);
            if (known == null) {
                known = "_G.config.entity.npc_enemy_fx".equals(engineString(u32(info + 4)));
                hostileByInfo.put(info, known);
            }
            if (known) return true;
            // Otherwise accept a low-health NPC whose name marks it as an enemy.
            float health = read(address + 0x1e4, 4).getFloat(0);
            // Only health in (0, 10] qualifies, so 0, negative or NaN health returns false.
            if (!(health > 0f && health <= 10f)) return false;
            String ai = engineString(u32(address + 0xcc));
            return ai.startsWith("nazi")
                    || ai.startsWith("fashist") || ai.startsWith("haupt");
        } catch (IOException ignored) { return false; }
    }
    /**
     * Accepts 4-byte-aligned values in [0x94f000, 0x9d5000).
     */
    private static boolean vtable(int value) {
        long p = value & 0xffffffffL;
        return p >= 0x94f000L && p < 0x9d5000L && (p & 3) == 0;
    }

    /**
     * The slot at USE_REF points into an object; the object itself starts 0xc0 bytes earlier.
     */
    private boolean sampleUse() {
        int target = 0;
        try {
            int ref = u32(player + USE_REF);
            int candidate = pointer(ref) ? u32(ref) : 0;
            // The slot may hold a stale pointer; require the shown flag and a
            // world-object vtable before drawing a prompt.
            if (pointer(candidate) && u32(player + USE_SHOWN) != 0
                    && vtable(u32(candidate - 0xc0))) target = candidate - 0xc0;
        } catch (IOException ignored) {}
        if (target == 0) return clearUse();
        boolean changed = target != useTarget;
        // Identity is re-read only when the target changes, but the action text is read again
        // while it is empty, so text that appears later is picked up.
        if (changed || useAction.isEmpty()) {
            String action = "";
            try {
                if (changed) {
                    useId = read(target + 0xdc, 2).getShort(0) & 0xffff;
                    int info = u32(target + 0xe0);
                    String cls = pointer(info) ? engineString(u32(info + 4)) : "";
                    useClass = cls.startsWith(CLASS_PREFIX)
                            ? cls.substring(CLASS_PREFIX.length()) : cls;
                }
                int ui = u32(UI_ROOT);
                int hud = pointer(ui) ? u32(ui + 4) : 0;
                int prompt = pointer(hud) ? u32(hud + 0x178) : 0;
                if (pointer(prompt) && read(prompt + 0x10, 1).get(0) != 0)
                    action = engineString(u32(prompt + 0x24));
                // A changed action text counts as a change even when the target is the same.
                if (!action.equals(useAction)) { useAction = action; changed = true; }
            } catch (IOException ignored) {}
        }
        useTarget = target; useAvailable = true;
        return changed;
    }
    /**
     * Returns true only if a target was set, so clearing an empty state reports no change.
     */
    private boolean clearUse() {
        boolean had = useTarget != 0; useTarget = 0; useAvailable = false; useId = -1;
        useClass = ""; useAction = "";
        return had;
    }

    /**
     * The selected slot is a byte at INV_INDEX, and item pointers are 8 bytes apart, so slot 3 is
     * read from player + 1640 + 24.
     */
    private boolean sampleWeapon() {
        int item = 0, slot = 0xff;
        try {
            slot = read(player + INV_INDEX, 1).get(0) & 0xff;
            if (slot < INV_SLOTS) {
                int candidate = u32(player + INV_ITEMS + slot * 8);
                if (pointer(candidate) && vtable(u32(candidate - ITEM_IFACE)))
                    item = candidate - ITEM_IFACE;
            }
        } catch (IOException ignored) {}
        if (item == 0) return clearWeapon();
        boolean changed = item != weapon;
        int mag = -1, max = -1, reserve = -1;
        try {
            // Class, group and throwable tracking are reset only when the held item changes.
            if (changed) {
                int info = u32(item + 0xe0);
                String cls = pointer(info) ? engineString(u32(info + 4)) : "";
                weaponClass = cls.startsWith(CLASS_PREFIX) ? cls.substring(CLASS_PREFIX.length()) : cls;
                weaponSlot = slotOf(slot);
                throwVtable = 0; throwInfo = 0; throwCount = -1;
            }
            ByteBuffer b = read(item + MAG, 4);
            int m = b.getInt(0), cap = u32(item + MAG_MAX);
            // Inventory groups 2 to 4 are treated as guns, as is an item whose group could not be
            // resolved (-1).
            boolean gun = weaponSlot == -1 || weaponSlot >= 2 && weaponSlot <= 4;
            // The magazine is accepted only if 0 <= count <= capacity <= 1000.
            if (gun && cap > 0 && cap <= 1000 && m >= 0 && m <= cap) {
                mag = m; max = cap;
                int ref = u32(item + MAG_AMMO), ammo = pointer(ref) ? u32(ref) : 0;
                if (pointer(ammo) && u32(ammo - 0xc0) == AMMO)
                    reserve = read(ammo - 0xc0 + AMMO_COUNT, 2).getShort(0) & 0xffff;
            } else if (slot != MELEE_INDEX && (weaponSlot == 1 || weaponSlot == 5)) {
                if (changed) {
                    throwVtable = u32(item); throwInfo = u32(item + 0xe0);
                    // Schedules a rescan 150 ms later so the new throwable class gets counted.
                    rescanAt = System.nanoTime() + 150_000_000L;
                }
                reserve = throwCount;
            }
        } catch (IOException ignored) { if (changed) weapon = 0; return false; }
        weapon = item;
        // Ammo changes are reported even when the held item stays the same.
        if (mag != ammoMag || max != ammoMagMax || reserve != ammoReserve) {
            ammoMag = mag; ammoMagMax = max; ammoReserve = reserve; changed = true;
        }
        return changed;
    }
    /**
     * Each group entry is 16 bytes: a list pointer and a size, followed by that many one-byte slot
     * indices. Returns the 1-based group holding index, searching at most the first five groups.
     */
    private int slotOf(int index) throws IOException {
        int groups = u32(player + INV_GROUPS);
        if (!pointer(groups)) return -1;
        int array = u32(groups), count = u32(groups + 4);
        if (!pointer(array) || count <= 0 || count > 16) return -1;
        for (int group = 0; group < Math.min(count, 5); group++) {
            ByteBuffer b = read(array + group * 16, 8);
            int list = b.getInt(0), size = b.getInt(4);
            if (!pointer(list) || size <= 0 || size > 32) continue;
            ByteBuffer indices = read(list, size);
            for (int j = 0; j < size; j++) if ((indices.get(j) & 0xff) == index) return group + 1;
        }
        return -1;
    }
    /**
     * Returns true only if some weapon state was set.
     */
    private boolean clearWeapon() {
        boolean had = weapon != 0 || weaponSlot != -1 || ammoMag != -1 || ammoReserve != -1;
        weapon = 0; throwVtable = 0; throwInfo = 0; throwCount = -1; weaponSlot = -1;
        weaponClass = ""; ammoMag = -1; ammoMagMax = -1; ammoReserve = -1;
        return had;
    }

    /**
     * The string length is at +8 and the bytes start at +16; a length outside 1 to 64, or any byte
     * outside printable ASCII 32 to 126, gives "".
     */
    private String engineString(int address) throws IOException {
        if (!pointer(address)) return "";
        int size = u32(address + 8);
        if (size <= 0 || size > 64) return "";
        ByteBuffer bytes = read(address + 16, size);
        char[] text = new char[size];
        for (int i = 0; i < size; i++) {
            int c = bytes.get(i) & 0xff;
            if (c < 32 || c > 126) return "";
            text[i] = (char) c;
        }
        return new String(text);
    }
}
