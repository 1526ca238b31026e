/*
 * STAND-IN for libmetro_native.so, the engine's archive and research library that NativeBridge
 * loads. The engine and its renderer are not rebuilt here: this file implements only the natives
 * the Java calls, each answering in the shape its caller parses, from its inputs and its own state:
 * the archive list read from the content.vfi index it is handed, sizes checked with fstat, handles
 * counted, a player on a flat floor moved by the pad input, scene actors placed in the order they
 * are added, a door sound started, paused and cancelled. It draws nothing; a preview counts frames.
 * Failures are thrown as Java exceptions.
 *
 * Shop patch (buildShopPatch), the file the engine stand-in mounts as the next content.upkN: UTF-8
 * text, the line "metro-shop-patch 1", then one line per catalogue slot holding that slot's
 * template class (an empty line for a slot without one). A patch with no class is never written.
 */
#include <jni.h>
#include <dlfcn.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_dev_metro2033_launcher_NativeBridge_##name
#define IO "java/io/IOException"
#define STATE "java/lang/IllegalStateException"
#define ARG "java/lang/IllegalArgumentException"
/* Floats go out as text without printf's %f, which follows the process locale. */
#define NUM "%s%ld.%03ld"
#define N(v) ((v) < 0 ? "-" : ""), (long) fabs(v), (long) (fabs(v) * 1000) % 1000

enum { CATALOGUE = 1, LEVEL, PREVIEW };
static const char *KINDS[] = {"", "catalogue", "level", "preview"};
/* The stand-in's level: a flat floor, the player spawning at the viewer's opening view point and
 * looking at the scene's centre, where actors stand 4 units apart in the order they are added. */
static const float SPAWN[3] = {290, 5, -130}, CENTRE[3] = {235, -20, -160};
enum { PLAYER = 1, FRAMES = 30, MOTION_MS = 1000, REACH = 4 };

typedef struct { char name[256]; long long bytes; int verified; } Archive;
typedef struct { int entity; char motion[256]; long long started; } Actor;
typedef struct Object {
    jlong id, owner;
    int kind;
    struct Object *next;
    int archives, patches;
    Archive archive[128];
    int models, motions, actors, collision, scripts, signals, steps;
    Actor actor[32];
    float position[3];
    long long clock, soundClock;
    int prepared, playing, paused;
    long long frames;
} Object;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Object *objects;
static jlong counter;

static void fail(JNIEnv *env, const char *type, const char *format, ...) {
    char text[512];
    va_list args;
    va_start(args, format); vsnprintf(text, sizeof text, format, args); va_end(args);
    if (!(*env)->ExceptionCheck(env)) (*env)->ThrowNew(env, (*env)->FindClass(env, type), text);
}

static jstring reply(JNIEnv *env, const char *format, ...) {
    char text[32768];
    va_list args;
    va_start(args, format); vsnprintf(text, sizeof text, format, args); va_end(args);
    return (*env)->NewStringUTF(env, text);
}

/* A string's content escaped for JSON, in the buffer given (512 bytes). */
static const char *js(const char *s, char *out) {
    char *o = out;
    for (; *s && o < out + 508; s++) {
        if (*s == '"' || *s == '\\') *o++ = '\\';
        *o++ = (unsigned char) *s < 32 ? ' ' : *s;
    }
    *o = 0;
    return out;
}

static const char *text(JNIEnv *env, jstring value, char *out) {
    out[0] = 0;
    if (value) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, 256, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return out;
}

static long long size_of(JNIEnv *env, int fd, const char *what) {
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0) { fail(env, IO, "Cannot read %s (descriptor %d)", what, fd); return -1; }
    return st.st_size;
}

static Object *make(int kind, jlong owner) {
    Object *o = calloc(1, sizeof *o);
    pthread_mutex_lock(&lock);
    o->id = ++counter; o->kind = kind; o->owner = owner; o->next = objects; objects = o;
    pthread_mutex_unlock(&lock);
    return o;
}

static Object *find(JNIEnv *env, jlong id, int kind) {
    Object *o;
    pthread_mutex_lock(&lock);
    for (o = objects; o && o->id != id; o = o->next) {}
    pthread_mutex_unlock(&lock);
    if (!o || o->kind != kind) fail(env, STATE, "Handle %lld is not an open %s", (long long) id, KINDS[kind]);
    return o && o->kind == kind ? o : NULL;
}

static void drop(JNIEnv *env, jlong id, int kind) {
    if (!find(env, id, kind)) return;
    pthread_mutex_lock(&lock);
    for (Object **p = &objects; *p; p = &(*p)->next)
        if ((*p)->id == id) { Object *o = *p; *p = o->next; free(o); break; }
    pthread_mutex_unlock(&lock);
}

/* A preview's or a caller's level; the previews keep the level they were rendered from. */
static Object *level_of(JNIEnv *env, jlong preview) {
    Object *p = find(env, preview, PREVIEW);
    return p ? find(env, p->owner, LEVEL) : NULL;
}

static Actor *actor(Object *level, int entity, int add) {
    for (int i = 0; i < level->actors; i++) if (level->actor[i].entity == entity) return &level->actor[i];
    if (!add || level->actors == 32) return NULL;
    Actor *a = &level->actor[level->actors++];
    a->entity = entity; a->started = -1;
    return a;
}

static float spawn_yaw(void) { return atan2f(CENTRE[0] - SPAWN[0], CENTRE[2] - SPAWN[2]); }

static void place(Object *level, Actor *a, float *at) {
    at[0] = CENTRE[0] + 4 * (a - level->actor); at[1] = CENTRE[1]; at[2] = CENTRE[2];
}

/* ---- Archives: the content.vfi index, patch layers, the shop patch ---- */

FN(jlong, open)(JNIEnv *env, jclass c, jint fd) {
    long long length = size_of(env, fd, "content.vfi");
    if (length < 0) return 0;
    unsigned char *data = malloc(length + 1);
    int32_t v[4];
    if (pread(fd, data, length, 0) != length) { free(data); fail(env, IO, "VFI index truncated"); return 0; }
    if (length >= 28) memcpy(v, data, 12);
    if (length < 28 || v[0] != -1 || v[1] != 20 || v[2] != 0) { free(data); fail(env, IO, "VFI header is not an original index"); return 0; }
    Object *o = make(CATALOGUE, 0);
    long long cursor = 28;
    while (cursor + 16 <= length && o->archives < 128) {
        memcpy(v, data + cursor, 16);
        uint32_t size = v[1], meta = v[3], expected;
        if (v[0] != o->archives || v[2] != 0 || meta < 6 || meta > 260 || size < meta + 8 || size > length - cursor - 8) break;
        Archive *a = &o->archive[o->archives++];
        memcpy(a->name, data + cursor + 16, meta - 5);
        memcpy(&expected, data + cursor + 16 + meta - 4, 4);
        a->bytes = expected;
        cursor += size + 8LL;
    }
    free(data);
    if (cursor != length || o->archives == 0) { drop(env, o->id, CATALOGUE); fail(env, IO, "VFI index damaged at byte %lld", cursor); return 0; }
    return o->id;
}

FN(void, close)(JNIEnv *env, jclass c, jlong handle) { drop(env, handle, CATALOGUE); }

FN(jstring, summary)(JNIEnv *env, jclass c, jlong handle) {
    Object *o = find(env, handle, CATALOGUE);
    if (!o) return NULL;
    size_t n = 0;
    char *list = malloc(600 * o->archives + 64), e[512];
    n += sprintf(list, "{\"archives\":[");
    for (int i = 0; i < o->archives; i++)
        n += sprintf(list + n, "%s{\"name\":\"%s\",\"bytes\":%lld}", i ? "," : "", js(o->archive[i].name, e), o->archive[i].bytes);
    sprintf(list + n, "],\"patches\":%d}", o->patches);
    jstring result = (*env)->NewStringUTF(env, list);
    free(list);
    return result;
}

static Archive *archive(Object *o, const char *name) {
    for (int i = 0; i < o->archives; i++) if (!strcasecmp(o->archive[i].name, name)) return &o->archive[i];
    return NULL;
}

FN(void, verify)(JNIEnv *env, jclass c, jlong handle, jint fd, jstring name) {
    Object *o = find(env, handle, CATALOGUE);
    char n[256];
    Archive *a = o ? archive(o, text(env, name, n)) : NULL;
    long long size = o ? size_of(env, fd, n) : -1;
    if (!o || size < 0) return;
    if (!a) fail(env, IO, "VFI does not list %s", n);
    else if (size != a->bytes) fail(env, IO, "VFI: %s holds %lld bytes, the index says %lld", n, size, a->bytes);
    else a->verified = 1;
}

FN(void, addPatch)(JNIEnv *env, jclass c, jlong source, jint fd, jstring name) {
    Object *o = find(env, source, CATALOGUE);
    char n[256];
    long long size = o ? size_of(env, fd, text(env, name, n)) : -1;
    if (size == 0) fail(env, IO, "VFI patch layer %s is empty", n);
    else if (size > 0) o->patches++;
}

/* Every resource path answers with the first archive that was opened and verified. */
FN(jstring, search)(JNIEnv *env, jclass c, jlong handle, jstring query) {
    Object *o = find(env, handle, CATALOGUE);
    char q[256], a[512], b[512];
    if (!o) return NULL;
    for (int i = 0; i < o->archives; i++)
        if (o->archive[i].verified)
            return reply(env, "[{\"path\":\"%s\",\"archive\":\"%s\"}]", js(text(env, query, q), a), js(o->archive[i].name, b));
    return reply(env, "[]");
}

FN(jstring, buildShopPatch)(JNIEnv *env, jclass c, jlong source, jobjectArray names, jintArray fds, jobjectArray classes, jint out) {
    Object *o = find(env, source, CATALOGUE);
    if (!o) return NULL;
    int count = (*env)->GetArrayLength(env, names), sources = 0, slots = (*env)->GetArrayLength(env, classes), templates = 0;
    jint *fd = (*env)->GetIntArrayElements(env, fds, NULL);
    char n[256];
    for (int i = 0; i < count && i < (*env)->GetArrayLength(env, fds); i++) {
        if (fd[i] < 0) continue;
        text(env, (*env)->GetObjectArrayElement(env, names, i), n);
        if (size_of(env, fd[i], n) >= 0) sources++;
    }
    (*env)->ReleaseIntArrayElements(env, fds, fd, JNI_ABORT);
    if ((*env)->ExceptionCheck(env)) return NULL;
    FILE *file = fdopen(dup(out), "w");
    if (!file) { fail(env, IO, "Cannot write the shop patch"); return NULL; }
    fputs("metro-shop-patch 1\n", file);
    for (int i = 0; i < slots; i++) {
        text(env, (*env)->GetObjectArrayElement(env, classes, i), n);
        templates += n[0] != 0;
        fprintf(file, "%s\n", n);
    }
    long bytes = ftell(file);
    if (fclose(file) != 0 || templates == 0) {
        fail(env, IO, templates ? "Cannot write the shop patch" : "No template classes for the shop patch");
        return NULL;
    }
    return reply(env, "{\"templates\":%d,\"slots\":%d,\"sourceArchives\":%d,\"bytes\":%ld}", templates, slots, sources, bytes);
}

/* The Vulkan loader and its first device, if this machine has them. */
FN(jstring, vulkanInfo)(JNIEnv *env, jclass c) {
    void *lib = dlopen("libvulkan.so.1", RTLD_NOW | RTLD_LOCAL), *instance = NULL, *device = NULL;
    void *(*get)(void *, const char *) = lib ? dlsym(lib, "vkGetInstanceProcAddr") : NULL;
    int (*create)(const void *, const void *, void **) = get ? get(NULL, "vkCreateInstance") : NULL;
    struct { int type; const void *next; int flags; const void *app; uint32_t layers; const void *layer; uint32_t extensions; const void *extension; } info = {.type = 1};
    uint32_t count = 1, properties[256];
    char e[512];
    jstring result = NULL;
    if (create && create(&info, NULL, &instance) == 0) {
        int (*enumerate)(void *, uint32_t *, void **) = get(instance, "vkEnumeratePhysicalDevices");
        void (*describe)(void *, void *) = get(instance, "vkGetPhysicalDeviceProperties");
        void (*destroy)(void *, const void *) = get(instance, "vkDestroyInstance");
        if (enumerate(instance, &count, &device) >= 0 && count > 0 && device) {
            describe(device, properties);
            uint32_t api = properties[0];
            result = reply(env, "{\"available\":true,\"gpu\":\"%s\",\"deviceApi\":\"%u.%u.%u\"}",
                    js((const char *) (properties + 5), e), api >> 22 & 127, api >> 12 & 1023, api & 4095);
        }
        destroy(instance, NULL);
    }
    if (lib) dlclose(lib);
    return result ? result : reply(env, "{\"available\":false}");
}

/* ---- The level: loading ---- */

FN(jlong, loadLevel)(JNIEnv *env, jclass c, jlong handle, jstring id, jint geometry, jint mesh) {
    char n[256];
    if (!find(env, handle, CATALOGUE) || size_of(env, geometry, text(env, id, n)) < 0 || size_of(env, mesh, n) < 0) return 0;
    Object *o = make(LEVEL, handle);
    memcpy(o->position, SPAWN, sizeof SPAWN);
    return o->id;
}

FN(void, closeLevel)(JNIEnv *env, jclass c, jlong level) { drop(env, level, LEVEL); }

FN(jstring, loadLevelState)(JNIEnv *env, jclass c, jlong handle, jlong level, jint fd) {
    long long bytes = find(env, level, LEVEL) ? size_of(env, fd, "level state") : -1;
    return bytes < 0 ? NULL : reply(env, "{\"state\":true,\"bytes\":%lld}", bytes);
}

FN(jstring, loadLevelCollision)(JNIEnv *env, jclass c, jlong handle, jlong level, jint fd) {
    Object *o = find(env, level, LEVEL);
    if (!o || size_of(env, fd, "level collision") < 0) return NULL;
    o->collision = 1;
    return reply(env, "{\"player\":{\"entity\":%d,\"spawnYaw\":" NUM ",\"position\":[" NUM "," NUM "," NUM "]}}",
            PLAYER, N(spawn_yaw()), N(SPAWN[0]), N(SPAWN[1]), N(SPAWN[2]));
}

/* Each archive descriptor handed in counts as loaded, or failed when it cannot be read. */
FN(jstring, loadWorldVisuals)(JNIEnv *env, jclass c, jlong handle, jlong level, jintArray fds) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    int count = (*env)->GetArrayLength(env, fds), loaded = 0, failed = 0;
    jint *fd = (*env)->GetIntArrayElements(env, fds, NULL);
    struct stat st;
    for (int i = 0; i < count; i++) if (fd[i] >= 0) { if (fstat(fd[i], &st) == 0) loaded++; else failed++; }
    (*env)->ReleaseIntArrayElements(env, fds, fd, JNI_ABORT);
    o->models += loaded;
    return reply(env, "{\"loadedArchives\":%d,\"failedModels\":%d}", loaded, failed);
}

FN(jstring, loadSkeletalModel)(JNIEnv *env, jclass c, jlong handle, jlong level, jstring name, jintArray fds) {
    Object *o = find(env, level, LEVEL);
    char n[256], e[512];
    if (!o) return NULL;
    return reply(env, "{\"model\":\"%s\",\"models\":%d}", js(text(env, name, n), e), ++o->models);
}

FN(jstring, loadMotion)(JNIEnv *env, jclass c, jlong handle, jlong level, jstring model, jstring animation, jint fd) {
    Object *o = find(env, level, LEVEL);
    char n[256], e[512];
    if (!o || size_of(env, fd, text(env, animation, n)) < 0) return NULL;
    return reply(env, "{\"motion\":{\"name\":\"%s\",\"frames\":%d},\"motions\":%d}", js(n, e), FRAMES, ++o->motions);
}

/* ---- Scene actors, motions and scripts ---- */

FN(jstring, addSceneActor)(JNIEnv *env, jclass c, jlong level, jint entity, jstring motion, jfloat scale) {
    Object *o = find(env, level, LEVEL);
    Actor *a = o ? actor(o, entity, 1) : NULL;
    char e[512];
    if (!a) { if (o) fail(env, STATE, "Scene is full"); return NULL; }
    text(env, motion, a->motion);
    return reply(env, "{\"entity\":%d,\"motion\":\"%s\",\"actors\":%d}", entity, js(a->motion, e), o->actors);
}

FN(jstring, startSceneMotion)(JNIEnv *env, jclass c, jlong preview, jlong level, jint entity, jstring first, jstring second, jint speed, jboolean reverse, jlong time) {
    Object *o = level_of(env, preview);
    Actor *a = o ? actor(o, entity, 1) : NULL;
    char e[512];
    if (!a) return NULL;
    text(env, first, a->motion);
    a->started = time;
    return reply(env, "{\"entity\":%d,\"motion\":\"%s\",\"startedMs\":%lld}", entity, js(a->motion, e), (long long) time);
}

FN(jstring, beginScriptMotionAt)(JNIEnv *env, jclass c, jlong handle, jlong level, jint entity, jint index, jint start, jint repeat, jlong time) {
    Object *o = find(env, level, LEVEL);
    Actor *a = o ? actor(o, entity, 1) : NULL;
    if (!a) return NULL;
    a->started = time;
    return reply(env, "{\"runtime\":{\"entity\":%d,\"timeMs\":%lld}}", entity, (long long) time);
}

FN(void, tickWorldAnimations)(JNIEnv *env, jclass c, jlong preview, jlong level, jlong time) {
    Object *o = level_of(env, preview);
    if (o) o->clock = time;
}

/* A started motion runs for one motion length, then its actor has arrived. */
FN(jstring, worldAnimationReport)(JNIEnv *env, jclass c, jlong level) {
    Object *o = find(env, level, LEVEL);
    char jobs[20000] = "", e[512];
    size_t n = 0;
    if (!o) return NULL;
    for (int i = 0; i < o->actors; i++) {
        Actor *a = &o->actor[i];
        if (a->started >= 0) n += snprintf(jobs + n, sizeof jobs - n, "%s{\"entity\":%d,\"motion\":\"%s\",\"status\":\"%s\"}",
                n ? "," : "", a->entity, js(a->motion, e), o->clock - a->started < MOTION_MS ? "moving" : "arrived");
    }
    return reply(env, "{\"clockMs\":%lld,\"actors\":%d,\"movement\":{\"jobs\":[%s]}}", o->clock, o->actors, jobs);
}

/* Eye above and behind the actor, looking at its chest. */
FN(jfloatArray, sceneActorCamera)(JNIEnv *env, jclass c, jlong level, jint entity) {
    Object *o = find(env, level, LEVEL);
    Actor *a = o ? actor(o, entity, 0) : NULL;
    float at[3];
    if (!a) { if (o) fail(env, ARG, "No scene actor %d", entity); return NULL; }
    place(o, a, at);
    float view[6] = {at[0], at[1] + 1.7f, at[2] + 3, at[0], at[1] + 1, at[2]};
    jfloatArray result = (*env)->NewFloatArray(env, 6);
    (*env)->SetFloatArrayRegion(env, result, 0, 6, view);
    return result;
}

FN(jstring, bootWorldScripts)(JNIEnv *env, jclass c, jlong handle, jlong level, jlong time, jboolean soldier) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    return reply(env, "{\"started\":true,\"boots\":%d,\"soldier\":%s,\"actors\":%d,\"timeMs\":%lld}",
            ++o->scripts, soldier ? "true" : "false", o->actors, (long long) time);
}

FN(jstring, sendWorldEngineSignal)(JNIEnv *env, jclass c, jlong level, jstring signal) {
    Object *o = find(env, level, LEVEL);
    char n[256], e[512];
    if (!o) return NULL;
    return reply(env, "{\"signal\":\"%s\",\"accepted\":%s,\"signals\":%d}", js(text(env, signal, n), e),
            o->scripts ? "true" : "false", ++o->signals);
}

/* A signal to an actor's graph starts its motion, and its sound when one is prepared for it. */
FN(jstring, signalWorldGraph)(JNIEnv *env, jclass c, jlong handle, jlong level, jint owner, jint graph, jint node, jint input, jlong time) {
    Object *o = find(env, level, LEVEL);
    Actor *a = o ? actor(o, owner, 0) : NULL;
    if (!o) return NULL;
    if (a) a->started = time;
    if (a && o->prepared == owner) o->playing = 1;
    o->signals++;
    return reply(env, "{\"owner\":%d,\"node\":%d,\"accepted\":%s,\"soundStarted\":%s}", owner, node,
            a ? "true" : "false", a && o->prepared == owner ? "true" : "false");
}

/* Use reaches the nearest actor within reach of the eye and starts its motion. */
FN(jstring, useWorldAt)(JNIEnv *env, jclass c, jlong handle, jlong level, jfloatArray view, jlong time) {
    Object *o = find(env, level, LEVEL);
    float eye[3], at[3], best = REACH;
    Actor *hit = NULL;
    if (!o) return NULL;
    (*env)->GetFloatArrayRegion(env, view, 0, 3, eye);
    for (int i = 0; i < o->actors; i++) {
        place(o, &o->actor[i], at);
        float d = sqrtf((at[0] - eye[0]) * (at[0] - eye[0]) + (at[1] - eye[1]) * (at[1] - eye[1]) + (at[2] - eye[2]) * (at[2] - eye[2]));
        if (d <= best) { best = d; hit = &o->actor[i]; }
    }
    if (hit && hit->motion[0]) hit->started = time;
    return reply(env, "{\"accepted\":%s,\"entity\":%d,\"script\":{\"motionStartedByEvent\":%s}}", hit ? "true" : "false",
            hit ? hit->entity : -1, hit && hit->motion[0] ? "true" : "false");
}

static jstring weapon(JNIEnv *env, jlong level, int weapon, int target) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    int hit = target >= 0 && actor(o, target, 0);
    return reply(env, "{\"weapon\":%d,\"target\":%d,\"accepted\":true,\"hit\":%s}", weapon, target, hit ? "true" : "false");
}

FN(jstring, probeWorldWeaponShot)(JNIEnv *env, jclass c, jlong level, jint frames) { return weapon(env, level, frames, -1); }

FN(jstring, probeWorldWeaponAt)(JNIEnv *env, jclass c, jlong level, jint milliseconds, jint buttons) {
    return weapon(env, level, milliseconds, buttons);
}

/* ---- The player ---- */

FN(jstring, levelPlayerInfo)(JNIEnv *env, jclass c, jlong level) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    return reply(env, "{\"entity\":%d,\"spawnYaw\":" NUM ",\"position\":[" NUM "," NUM "," NUM "],\"steps\":%d}",
            PLAYER, N(spawn_yaw()), N(o->position[0]), N(o->position[1]), N(o->position[2]), o->steps);
}

/* Walks 4 units a second along the floor: forward along yaw, strafing across it; respawn resets. */
FN(jfloatArray, stepLevelPlayer)(JNIEnv *env, jclass c, jlong level, jfloat forward, jfloat strafe, jfloat yaw, jfloat pitch, jfloat seconds, jboolean jump, jboolean respawn) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    if (!o->collision) { fail(env, STATE, "Level collision is not loaded"); return NULL; }
    float *p = o->position, s = sinf(yaw), k = cosf(yaw), d = 4 * seconds;
    if (respawn) memcpy(p, SPAWN, sizeof SPAWN);
    else { p[0] += (s * forward - k * strafe) * d; p[2] += (k * forward + s * strafe) * d; }
    o->steps++;
    float view[12] = {p[0], p[1], p[2], p[0] + s * cosf(pitch), p[1] + sinf(pitch), p[2] + k * cosf(pitch), 0, 1, 0, 1.0471976f, 0.1f, 3000};
    jfloatArray result = (*env)->NewFloatArray(env, 12);
    (*env)->SetFloatArrayRegion(env, result, 0, 12, view);
    return result;
}

/* ---- Sound: one prepared sound per level, playing until cancelled, paused with the scene ---- */

FN(jstring, loadSoundDatabase)(JNIEnv *env, jclass c, jlong handle, jlong level, jint fd) {
    long long bytes = find(env, level, LEVEL) ? size_of(env, fd, "sounds.bin") : -1;
    return bytes < 0 ? NULL : reply(env, "{\"database\":true,\"bytes\":%lld}", bytes);
}

FN(jstring, prepareLevelSound)(JNIEnv *env, jclass c, jlong handle, jlong level, jint sound, jint speed, jint volume, jint fd, jlong time) {
    Object *o = find(env, level, LEVEL);
    if (!o || size_of(env, fd, "level sound") < 0) return NULL;
    o->prepared = sound;
    return reply(env, "{\"sound\":%d,\"prepared\":true,\"volume\":%d}", sound, volume);
}

FN(jstring, prepareWorldSoundSources)(JNIEnv *env, jclass c, jlong handle, jlong level, jstring node, jlong time) {
    Object *o = find(env, level, LEVEL);
    char n[256], e[512];
    if (!o) return NULL;
    return reply(env, "{\"language\":\"%s\",\"sources\":%d}", js(text(env, node, n), e), o->actors);
}

FN(jstring, playLevelSound)(JNIEnv *env, jclass c, jlong level, jint path, jint kind, jint loop, jlong time) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    if (o->prepared && o->prepared == path) o->playing = 1;
    return reply(env, "{\"sound\":%d,\"accepted\":%s}", path, o->prepared && o->prepared == path ? "true" : "false");
}

FN(void, cancelLevelSounds)(JNIEnv *env, jclass c, jlong level) {
    Object *o = find(env, level, LEVEL);
    if (o) o->playing = 0;
}

FN(void, pauseLevelSounds)(JNIEnv *env, jclass c, jlong level, jboolean paused) {
    Object *o = find(env, level, LEVEL);
    if (o) o->paused = paused;
}

FN(jboolean, waitLevelSoundIdle)(JNIEnv *env, jclass c, jlong level, jint milliseconds) {
    Object *o = find(env, level, LEVEL);
    return o && !o->playing;
}

FN(void, publishLevelSoundClock)(JNIEnv *env, jclass c, jlong level, jlong time) {
    Object *o = find(env, level, LEVEL);
    if (o) o->soundClock = time;
}

FN(void, publishLevelSoundView)(JNIEnv *env, jclass c, jlong level, jlong time, jfloatArray view) {
    Object *o = find(env, level, LEVEL);
    if (o) o->soundClock = time;
}

FN(jstring, levelSoundSessionReport)(JNIEnv *env, jclass c, jlong level) {
    Object *o = find(env, level, LEVEL);
    if (!o) return NULL;
    return reply(env, "{\"preparedSound\":%d,\"pendingEntries\":%d,\"activeEntries\":%d,\"streamActive\":false,\"paused\":%s,\"clockMicroseconds\":%lld}",
            o->prepared, o->playing && o->paused, o->playing && !o->paused, o->paused ? "true" : "false", o->soundClock);
}

/* ---- Previews: a handle per render, frames counted by each redraw ---- */

static jstring preview(JNIEnv *env, jlong level, jobject surface, int edge) {
    if (!find(env, level, LEVEL)) return NULL;
    if (!surface) { fail(env, ARG, "No surface to render to"); return NULL; }
    Object *p = make(PREVIEW, level);
    return reply(env, "{\"handle\":%lld,\"level\":%lld,\"edge\":%d}", (long long) p->id, (long long) level, edge);
}

FN(jstring, renderTexturedLevel)(JNIEnv *env, jclass c, jlong handle, jlong level, jintArray fds, jobject surface, jfloatArray view, jint edge, jboolean software, jint list) {
    return preview(env, level, surface, edge);
}

FN(jstring, renderSkinnedModel)(JNIEnv *env, jclass c, jlong handle, jlong level, jstring actor, jstring motion, jfloat frame, jintArray fds, jobject surface, jfloatArray selected, jint edge, jboolean software, jint visibility) {
    return preview(env, level, surface, edge);
}

FN(jstring, renderScriptMotion)(JNIEnv *env, jclass c, jlong handle, jlong level, jfloat frame, jintArray fds, jobject surface, jint edge, jboolean software, jint visibility) {
    return preview(env, level, surface, edge);
}

FN(void, closePreview)(JNIEnv *env, jclass c, jlong preview) { drop(env, preview, PREVIEW); }

FN(jstring, redrawLevel)(JNIEnv *env, jclass c, jlong preview, jfloatArray view) {
    Object *p = find(env, preview, PREVIEW);
    float v[3];
    if (!p) return NULL;
    (*env)->GetFloatArrayRegion(env, view, 0, 3, v);
    return reply(env, "{\"handle\":%lld,\"frames\":%lld,\"eye\":[" NUM "," NUM "," NUM "]}", (long long) preview, ++p->frames,
            N(v[0]), N(v[1]), N(v[2]));
}

FN(jstring, redrawSkinnedModel)(JNIEnv *env, jclass c, jlong preview, jlong level, jstring name, jfloat frame, jfloatArray matrix, jint visibility) {
    Object *p = find(env, preview, PREVIEW);
    return p ? reply(env, "{\"handle\":%lld,\"frames\":%lld,\"frame\":" NUM "}", (long long) preview, ++p->frames, N(frame)) : NULL;
}

FN(jstring, redrawScriptMotionTime)(JNIEnv *env, jclass c, jlong preview, jlong level, jlong time, jint visibility) {
    Object *p = find(env, preview, PREVIEW);
    return p ? reply(env, "{\"handle\":%lld,\"frames\":%lld,\"timeMs\":%lld}", (long long) preview, ++p->frames, (long long) time) : NULL;
}
