/*
 * Declares the Java entry points into the native library metro_native; every method is static
 * native, so all behavior lives on the native side. Most calls take a long handle, the kind of
 * value open returns, as their first argument. vulkanInfo, queuedAudioCancellationToken,
 * cancelQueuedAudioProbe, releaseGraphics and trimGraphicsIdle take no handle, and buildShopPatch
 * and addPatch take a source long instead. Results come back mostly as Strings, float arrays or
 * longs. Files are passed in as int fd values or int arrays of them.
 */
package dev.metro2033.launcher;

import android.view.Surface;

/**
 * The static initializer loads the library the first time the class is initialized, that is, on
 * the first call to any method here. If loading fails, that call throws UnsatisfiedLinkError and
 * later uses of the class fail with NoClassDefFoundError. Renaming the package, class, a method or
 * its parameter types breaks the binding to the native symbols.
 */
final class NativeBridge {
    static { System.loadLibrary("metro_native"); }
    /**
     * No instances; the class only groups the native declarations.
     */
    private NativeBridge() {}
    /**
     * The returned long is never inspected in Java; it is only passed back as handle to the other
     * calls.
     */
    static native long open(int fd);
    static native void close(long handle);
    static native String summary(long handle);
    static native String levelInfo(long handle);
    static native String levelPlayerInfo(long handle);
    static native void verify(long handle, int fd, String name);
    static native String search(long handle, String query);
    static native String soundInfo(long handle, String id);
    static native String vulkanInfo();
    /**
     * Calls run synchronously on the caller's thread, so preview, loadLevel and the other load and
     * render calls block that thread until native code returns.
     */
    static native String preview(long handle, int width, int height, Surface surface, int entry, boolean software);
    static native void closePreview(long handle);
    /**
     * Returns a long; the methods with a long level parameter receive such values unchanged from
     * Java.
     */
    static native long loadLevel(long handle, String id, int geometry, int mesh);
    static native String loadSkeletalModel(long handle, long level, String name, int[] fds);
    static native void closeLevel(long handle);
    /**
     * Uses the fully qualified android.view.Surface, the same type as the imported Surface used
     * elsewhere.
     */
    static native String renderLevel(long handle, android.view.Surface surface,
            float[] matrix, boolean software, int models);
    /**
     * The float array's layout is set by native code alone, since no Java code here builds or
     * reads it.
     */
    static native float[] stepLevelPlayer(long handle, float forward, float strafe,
            float yaw, float pitch, float seconds, boolean jump, boolean respawn);
    static native String redrawLevel(long handle, float[] matrix);
    static native String probeFilteredScriptSound(long handle, long script, int sound,
            int volume, int pan, int priority, int loops, int transition);
    static native String probeScriptSound(long handle, long script, int sound, int x, int y, int type, int channel, boolean loop);
    static native String probeStereoScriptSound(long handle, long script, int sound, int left, int right, int type, int channel, int priority, boolean loop);
    static native String probeQueuedScriptSound(long handle, long script, int identity, int channel,
            int priority, int attached, int volume, boolean loop, long origin, long queued);
    static native String probeWorldWeaponShot(long handle, int frames);
    static native String probeWorldWeaponAt(long handle, int milliseconds, int buttons);
    /**
     * Java arrays passed in, such as clock here or fds and matrix elsewhere, are visible to native
     * code for the duration of the call, which may read and write them.
     */
    static native String probeMotionClock(long handle, String name, float frame, long[] clock);
    static native void publishLevelSoundView(long handle, long level, float[] view);
    /**
     * Takes no handle, so its result is not tied to any particular open value through its
     * arguments.
     */
    static native long queuedAudioCancellationToken();
    static native void publishLevelSoundClock(long handle, long tenthMs);
    static native void pauseLevelSounds(long handle, boolean paused);
    static native void tickWorldAnimations(long handle, long level, long tenthMs);
    static native String redrawSkinnedModel(long handle, long level, String name, float frame,
            float[] matrix, int visibility);
    static native float[] sceneActorCamera(long handle, int id);
    static native String renderScriptMotion(long handle, long level, float frame,
            int[] fds, Surface surface, int edge, boolean software, int visibility);
    static native String redrawScriptMotion(long handle, long listId, float frame, int visibility);
    static native String redrawScriptMotionTime(long handle, long level, long tenthMs, int visibility);
    static native String renderTexturedLevel(long handle, long level, int[] fds,
            Surface surface, float[] matrix, int edge, boolean software, int scriptList);
    static native String useWorldAt(long handle, long level, float[] matrix, long tenthMs);
    static native String scriptInputProbe(long handle, int type, int x, int y, int frames, long tenthMs);
    static native String scriptEventProbe(long handle, int id, int entity, int argument, long tenthMs);
    static native String scriptEntityProbe(long handle, int entity, int argument);
    static native String soundVoiceFactoryProbe(long handle, int sound, int volume,
            int queue, long source, long cinematic, long visible, long hidden);
    static native String soundSpatialAdmissionProbe(long handle, int sound, int region,
            int source);
    static native String prepareWorldSoundSources(long handle, long level, String node, long tenthMs);
    static native String signalWorldGraph(long handle, long level, int owner, int graph, int node, int input, long tenthMs);
    static native String sendWorldEngineSignal(long handle, String signal);
    static native String soundActorRequestProbe(long handle, int path, int kind, int variant);
    static native String prepareLevelSound(long handle, long level, int sound, int speed,
            int volume, int fd, long tenthMs);
    static native String playLevelSound(long handle, int path, int kind, int loopType, long tenthMs);
    static native String soundQueueKernelProbe(long handle, int capacity, int operations, int drainTime);
    static native String redrawBodyPlayback(long handle, long player, long tenthMs, int visibility);
    static native String redrawBodyOverlay(long handle, long player, String name, float time,
            String mask, float alpha, float scale, int visibility);
    static native String beginBodySequence(long handle, String first, String second,
            float duration, float timeScale, float pivot, long tenthMs);
    static native String beginBodyPlayback(long handle, String name, String animation,
            long tenthMs);
    static native String stopBodyOverlay(long handle, float crossfade);
    static native String bootWorldScripts(long handle, long level, long tenthMs, boolean soldier);
    static native String beginScriptMotion(long handle, long script, int speed, int loop,
            int animation, int scope);
    static native String beginScriptMotionAt(long handle, long level, int entity,
            int index, int start, int repeat, long tenthMs);
    static native String flushScriptMotionDeferred(long handle, long script);
    static native String loadMotion(long handle, long level, String name, String animation, int fd);
    static native String updateWorldScriptMotionTime(long handle, long level, long tenthMs);
    static native String startSceneMotion(long handle, long level, int entity,
            String first, String second, int speed, boolean reverse, long tenthMs);
    static native void updateSceneActor(long handle, long list, int state, String name, float time);
    static native String addSceneActor(long handle, int entity, String motion, float scale);
    /**
     * Like queuedAudioCancellationToken, takes no handle.
     */
    static native void cancelQueuedAudioProbe();
    static native void cancelLevelSounds(long handle);
    static native String loadSoundDatabase(long handle, long level, int fd);
    static native boolean waitLevelSoundIdle(long handle, int milliseconds);
    /**
     * releaseGraphics and trimGraphicsIdle take no handle either.
     */
    static native void releaseGraphics();
    static native boolean trimGraphicsIdle();
    static native String levelSoundSessionReport(long handle);
    static native String worldAnimationReport(long handle);
    static native String loadLevelState(long handle, long level, int fd);
    static native String sampleMotion(long handle, String name, float frame);
    static native String sampleMotionTime(long handle, String name, float tenthsFrame,
            boolean cyclic, boolean compatibility);
    static native String sampleBodyOverlay(long handle, String body, float time,
            String motion, float blend, float speedScale);
    static native String inspectMaterials(long handle, long list, int frame);
    static native String renderSkinnedModel(long handle, long level, String actor,
            String motion, float frame, int[] fds, Surface surface,
            float[] selected, int edge, boolean software, int visibility);
    /**
     * Takes a source long rather than a handle, as addPatch does, and an int out alongside the
     * parallel-named arrays.
     */
    static native String buildShopPatch(long source, String[] names, int[] fds, String[] classes, int out);
    static native void addPatch(long source, int fd, String name);
    static native String entityInfo(long handle, int entity);
    static native String loadWorldVisuals(long handle, long level, int[] fds);
    static native String loadStaticModels(long handle, long level, int[] error);
    static native String loadLevelCollision(long handle, long level, int fd);
}
