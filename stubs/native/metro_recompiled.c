/*
 * STAND-IN for the game engine (libmetro_recompiled.so). The original engine and its renderer are
 * not rebuilt here; this plain stand-in implements only the natives the launcher's Java calls
 * (EngineStartupActivity, EngineInputWindow, MetroShopNative, RecompiledSmoke) so that the app's
 * own code runs end to end. It checks the startup data and the archives it is handed, opens the
 * game window through EngineInputWindow, "presents" frames as a counter while the window is
 * shown, records the input it is sent, serves shop orders and writes telemetry. Every answer
 * comes from its inputs and its own state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define J(c, m) Java_dev_metro2033_launcher_##c##_##m

/* The engine keeps the game's 32-bit address space at this base; GameState reads it through
 * /proc/self/mem. The stand-in reserves the low 16 MiB that GameState looks at, zero-filled: a
 * game with no state yet (no entity registry, no video), rather than whatever the host process
 * happens to have mapped there. */
#define GUEST_BASE 0x1000000000ULL
#define GUEST_BYTES (16u << 20)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    void *guest = mmap((void *) GUEST_BASE, GUEST_BYTES, PROT_READ | PROT_WRITE,
                       MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (guest != MAP_FAILED && guest != (void *) GUEST_BASE) munmap(guest, GUEST_BYTES);
    return JNI_VERSION_1_6;
}
#define PKG "dev/metro2033/launcher/"
#define HWND 0x10a0
#define FAULT_QUIT 1037
#define FAULT_DATA 1060
#define FAULT_ARCHIVE 1061
#define FAULT_WINDOW 1062

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int stopRequested, deadlineSeconds, probeReady;
static volatile long long presents;

/* The engine's view of its input. */
static int foreground, keyTransitions, pointerEvents, moves, clicks, wheel, buttons;
static int padEvents, padButtons, padLt, padRt, wPresses;
static unsigned char held[256];
static long long rumbleSequence;

/* Shop orders handed over by MetroShopNative.deliver; once served, state 2 (DONE), or 3
 * (NO_TEMPLATE) when a mounted shop patch holds no template of the item's class. */
static struct { int id, count, state; char cls[96]; } orders[64];
static int orderCount;
/* The mounted shop patch's template classes, one a line between newlines; empty with no patch. */
static char templates[65536];

/* Startup data: "metro-startup 1", then "fps N" and "require NAME" lines. */
struct startup { int fps, cases, count; char required[16][64]; };

static long long millis(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static int readStartup(const char *path, struct startup *s) {
    char line[128];
    FILE *f = fopen(path, "r");
    memset(s, 0, sizeof *s);
    if (!f) return 0;
    int ok = fgets(line, sizeof line, f) && strcmp(line, "metro-startup 1\n") == 0;
    while (ok && fgets(line, sizeof line, f)) {
        s->cases++;
        if (sscanf(line, "fps %d", &s->fps) == 1) ok = s->fps > 0 && s->fps <= 240;
        else ok = s->count < 16 && sscanf(line, "require %63s", s->required[s->count++]) == 1;
    }
    fclose(f);
    return ok && s->fps > 0 && s->count > 0;
}

typedef struct { char text[8192]; size_t used; } Out;

static void put(Out *o, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int n = vsnprintf(o->text + o->used, sizeof o->text - o->used, format, args);
    va_end(args);
    if (n > 0) o->used = o->used + n < sizeof o->text ? o->used + n : sizeof o->text - 1;
}

static jmethodID method(JNIEnv *e, jclass *c, const char *cls, const char *name, const char *sig) {
    *c = (*e)->FindClass(e, cls);
    return *c ? (*e)->GetStaticMethodID(e, *c, name, sig) : NULL;
}

/* EngineMessageBox.begin, then poll until answered; -2 when no box can be shown. */
static int messageBox(JNIEnv *e, const char *text, int flags) {
    jclass c;
    jmethodID begin = method(e, &c, PKG "EngineMessageBox", "begin", "(Ljava/lang/String;Ljava/lang/String;I)J");
    jmethodID poll = begin ? (*e)->GetStaticMethodID(e, c, "poll", "(JI)I") : NULL;
    if (!poll) return -2;
    jlong id = (*e)->CallStaticLongMethod(e, c, begin, (*e)->NewStringUTF(e, "Метро 2023"),
            (*e)->NewStringUTF(e, text), flags);
    int result = -1;
    while (id != 0 && !(*e)->ExceptionCheck(e) && (result = (*e)->CallStaticIntMethod(e, c, poll, id, 1000)) == -1) {
        if (!stopRequested) continue;
        (*e)->CallStaticVoidMethod(e, c, (*e)->GetStaticMethodID(e, c, "cancel", "(J)V"), id);
        return -2;
    }
    return id == 0 ? -2 : result;
}

/* Lines with text in a newline-separated list that starts with a newline. */
static int filled(const char *text) {
    int n = 0;
    for (; *text; text++) n += text[0] == '\n' && text[1] && text[1] != '\n';
    return n;
}

/* A shop patch is "metro-shop-patch 1", then one template class a line (empty for none). */
static const char header[] = "metro-shop-patch 1\n";

static int mountPatch(int fd, long long length) {
    if (length < (long long) sizeof header - 1 || length >= (long long) sizeof templates) return 0;
    pthread_mutex_lock(&lock);
    int ok = pread(fd, templates, length, 0) == length && memcmp(templates, header, sizeof header - 1) == 0;
    templates[ok ? length : 0] = 0;
    if (ok) memmove(templates, templates + sizeof header - 2, length - sizeof header + 3);
    pthread_mutex_unlock(&lock);
    return ok;
}

/* Checks every handed archive: its descriptor, its size and that it reads; a content.upkN that
 * starts with the shop patch header is mounted, any other is one of the game's own archives.
 * Returns the name at fault, or NULL. */
static const char *checkArchives(JNIEnv *e, struct startup *s, jobjectArray names, jintArray fds,
        jlongArray sizes, int *count, long long *bytes, Out *mounted, char *why, size_t size) {
    static char name[64];
    int n = names ? (*e)->GetArrayLength(e, names) : 0;
    jint *fd = n ? (*e)->GetIntArrayElements(e, fds, NULL) : NULL;
    jlong *length = n ? (*e)->GetLongArrayElements(e, sizes, NULL) : NULL;
    const char *fault = NULL;
    int found[16] = {0};
    for (int i = 0; i < n && !fault; i++) {
        jstring item = (*e)->GetObjectArrayElement(e, names, i);
        const char *chars = (*e)->GetStringUTFChars(e, item, NULL);
        snprintf(name, sizeof name, "%s", chars);
        (*e)->ReleaseStringUTFChars(e, item, chars);
        (*e)->DeleteLocalRef(e, item);
        for (int r = 0; r < s->count; r++) if (strcmp(name, s->required[r]) == 0) found[r] = 1;
        struct stat st;
        char last, head[sizeof header - 1];
        int patch = strncmp(name, "content.upk", 11) == 0 && pread(fd[i], head, sizeof head, 0) == sizeof head
                && memcmp(head, header, sizeof head) == 0;
        if (fstat(fd[i], &st) != 0) snprintf(why, size, "Архив не открыт: %s", name), fault = name;
        else if (st.st_size != length[i]) snprintf(why, size, "Размер архива не совпадает: %s", name), fault = name;
        else if (length[i] > 0 && pread(fd[i], &last, 1, length[i] - 1) != 1) snprintf(why, size, "Архив не читается: %s", name), fault = name;
        else if (patch && !mountPatch(fd[i], length[i])) snprintf(why, size, "Архив не читается: %s", name), fault = name;
        if (!fault && patch) put(mounted, "%s{\"name\":\"%s\",\"bytes\":%lld,\"templates\":%d}", mounted->used ? "," : "", name,
                (long long) length[i], filled(templates));
        *bytes += length[i];
    }
    for (int r = 0; r < s->count && !fault; r++)
        if (!found[r]) snprintf(why, size, "Не найден файл игры: %s", s->required[r]), fault = s->required[r];
    if (fd) (*e)->ReleaseIntArrayElements(e, fds, fd, JNI_ABORT);
    if (length) (*e)->ReleaseLongArrayElements(e, sizes, length, JNI_ABORT);
    *count = n;
    return fault;
}

static void resetInput(void) {
    pthread_mutex_lock(&lock);
    keyTransitions = pointerEvents = moves = clicks = wheel = buttons = padEvents = wPresses = 0;
    memset(held, 0, sizeof held);
    pthread_mutex_unlock(&lock);
}

static void inputRow(Out *o) {
    int down = 0;
    pthread_mutex_lock(&lock);
    for (int k = 0; k < 256; k++) down += held[k];
    put(o, "{\"nativeInput\":true,\"keyTransitions\":%d,\"wPresses\":%d,\"heldKeys\":%d,\"pointerEvents\":%d,"
            "\"pointerMoves\":%d,\"clicks\":%d,\"wheel\":%d,\"gamepadEvents\":%d,\"gamepadButtons\":%d,\"foreground\":%s}\n",
            keyTransitions, wPresses, down, pointerEvents, moves, clicks, wheel, padEvents, padButtons,
            foreground ? "true" : "false");
    pthread_mutex_unlock(&lock);
}

/* Opens the window and waits until EngineInputWindow.poll reports it shown; returns the session
 * or 0 (fault set). */
static jlong openWindow(JNIEnv *e, jclass *w, long long started, int *fault) {
    jmethodID begin = method(e, w, PKG "EngineInputWindow", "begin", "(II)J");
    jlong id = begin ? (*e)->CallStaticLongMethod(e, *w, begin, HWND, 0) : 0;
    jmethodID poll = (*e)->GetStaticMethodID(e, *w, "poll", "(JI)I");
    int state = -1;
    while (id != 0 && !(*e)->ExceptionCheck(e) && !stopRequested
            && (!deadlineSeconds || millis() - started < deadlineSeconds * 1000LL)
            && (state = (*e)->CallStaticIntMethod(e, *w, poll, id, 1000)) == -1) {}
    if (state == 1) return id;
    *fault = id == 0 || (state == -2 && !stopRequested) ? FAULT_WINDOW : FAULT_QUIT;
    return 0;
}

static FILE *telemetry(JNIEnv *e) {
    jclass c;
    jmethodID file = method(e, &c, PKG "EngineDevLog", "telemetryFile", "()Ljava/io/File;");
    jobject f = file ? (*e)->CallStaticObjectMethod(e, c, file) : NULL;
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
    if (!f) return NULL;
    jstring path = (*e)->CallObjectMethod(e, f, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, f), "getPath", "()Ljava/lang/String;"));
    const char *chars = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *out = fopen(chars, "a");
    (*e)->ReleaseStringUTFChars(e, path, chars);
    if (out && ftell(out) == 0) fprintf(out, "{\"telemetry\":1,\"source\":\"engine stand-in\"}\n");
    return out;
}

static void serveOrders(void) {
    char line[100];
    pthread_mutex_lock(&lock);
    for (int i = 0; i < orderCount; i++) {
        snprintf(line, sizeof line, "\n%s\n", orders[i].cls);
        if (orders[i].state == 0) orders[i].state = !templates[0] || strstr(templates, line) ? 2 : 3;
    }
    pthread_mutex_unlock(&lock);
}

static jstring run(JNIEnv *e, jstring replay, jobjectArray names, jintArray fds, jlongArray sizes) {
    long long started = millis();
    Out out = { .used = 0 }, mounted = { .used = 0 };
    struct startup s;
    char why[160] = "";
    int fault = 0, count = 0, fullscreen = 0, power = 0, display[3] = {0, 0, 0}, surface = 0;
    long long bytes = 0, before = presents;
    const char *path = (*e)->GetStringUTFChars(e, replay, NULL);
    int data = readStartup(path, &s);
    (*e)->ReleaseStringUTFChars(e, replay, path);
    resetInput();
    templates[0] = 0;
    /* The engine asks once at start; the launcher answers No (7) on its own. */
    int safeMode = messageBox(e, "The game was not shut down properly.\nWould you like to start in safe mode?", 4 | 0x20) == 6;
    if (!data) fault = FAULT_DATA, snprintf(why, sizeof why, "Данные запуска движка повреждены");
    else if (checkArchives(e, &s, names, fds, sizes, &count, &bytes, &mounted, why, sizeof why)) fault = FAULT_ARCHIVE;
    if (fault && !(*e)->ExceptionCheck(e)) messageBox(e, why, 0x10);
    jclass w = NULL;
    jlong id = fault || (*e)->ExceptionCheck(e) ? 0 : openWindow(e, &w, started, &fault);
    if (id) {
        jintArray size = (*e)->CallStaticObjectMethod(e, w, (*e)->GetStaticMethodID(e, w, "renderDisplay", "()[I"));
        if (size && (*e)->GetArrayLength(e, size) == 3) (*e)->GetIntArrayRegion(e, size, 0, 3, display);
        jobject target = (*e)->CallStaticObjectMethod(e, w, (*e)->GetStaticMethodID(e, w, "renderSurface", "(I)Landroid/view/Surface;"), HWND);
        surface = target != NULL;
        if (display[0] > 0) (*e)->CallStaticVoidMethod(e, w, (*e)->GetStaticMethodID(e, w, "renderBackbuffer", "(II)V"), display[0], display[1]);
        fullscreen = (*e)->CallStaticIntMethod(e, w, (*e)->GetStaticMethodID(e, w, "renderFullscreen", "(IZ)I"), HWND, JNI_TRUE);
        jclass p;
        jmethodID apply = method(e, &p, PKG "EnginePower", "apply", "(I)I");
        power = apply ? (*e)->CallStaticIntMethod(e, p, apply, 3) : 0;
    }
    if (id && !(*e)->ExceptionCheck(e)) {
        /* Presents at the startup data's rate, or the display's when that is lower. */
        int fps = display[2] > 0 && display[2] / 1000 < s.fps ? display[2] / 1000 : s.fps;
        jmethodID poll = (*e)->GetStaticMethodID(e, w, "poll", "(JI)I");
        FILE *log = telemetry(e);
        long long second = millis(), shown = presents;
        while (!stopRequested && !(*e)->ExceptionCheck(e)) {
            long long now = millis();
            if (deadlineSeconds && now - started >= deadlineSeconds * 1000LL) break;
            int state = (*e)->CallStaticIntMethod(e, w, poll, id, 1);
            if (state == -2) break;
            if (state == 1) { presents++; serveOrders(); }
            if (now - second >= 1000) {
                if (log) fprintf(log, "{\"elapsed\":%.3f,\"fps\":%.1f,\"presents\":%lld}\n",
                        (now - second) / 1000.0, (presents - shown) * 1000.0 / (now - second), presents - before), fflush(log);
                second = now, shown = presents;
            }
            usleep(1000000 / fps);
        }
        if (log) fclose(log);
        fault = FAULT_QUIT;
    }
    put(&out, "{\"entryProbe\":true,\"fault\":%d,\"entryElapsedMilliseconds\":%lld,\"diagnosticDeadlineSeconds\":%d,"
            "\"safeMode\":%s,\"startupData\":%s,\"archives\":%d,\"archiveBytes\":%lld,\"mounted\":[%s],\"error\":\"%s\"}\n",
            fault, millis() - started, deadlineSeconds, safeMode ? "true" : "false", data ? "true" : "false",
            count, bytes, mounted.text, why);
    put(&out, "{\"nativeD3D9\":true,\"presents\":%lld,\"display\":[%d,%d,%d],\"surface\":%s,\"fullscreen\":%d,\"power\":%d}\n",
            presents - before, display[0], display[1], display[2], surface ? "true" : "false", fullscreen, power);
    inputRow(&out);
    put(&out, "{\"engineThreads\":1,\"allStopped\":true}\n");
    stopRequested = 0;
    return (*e)->ExceptionCheck(e) ? NULL : (*e)->NewStringUTF(e, out.text);
}

JNIEXPORT jlong JNICALL J(EngineStartupActivity, presentedFrames)(JNIEnv *e, jclass c) { return presents; }

JNIEXPORT jboolean JNICALL J(EngineStartupActivity, setEntryDeadline)(JNIEnv *e, jclass c, jint seconds) {
    deadlineSeconds = seconds > 0 ? seconds : 0;
    stopRequested = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL J(EngineStartupActivity, requestStop)(JNIEnv *e, jclass c) { stopRequested = 1; }

JNIEXPORT jstring JNICALL J(RecompiledSmoke, runNativeWithFiles)(JNIEnv *e, jclass c, jstring replay,
        jobjectArray names, jintArray fds, jlongArray sizes, jlongArray modified) {
    return run(e, replay, names, fds, sizes);
}

/* Verification checks the startup data and a call back into Java; the entry probe runs the engine
 * without game files, so it ends at the archive check. */
JNIEXPORT jstring JNICALL J(RecompiledSmoke, runNative)(JNIEnv *e, jclass c, jstring replay, jboolean entry) {
    if (entry) return run(e, replay, NULL, NULL, NULL);
    struct startup s;
    Out out = { .used = 0 };
    const char *path = (*e)->GetStringUTFChars(e, replay, NULL);
    int ok = readStartup(path, &s);
    (*e)->ReleaseStringUTFChars(e, replay, path);
    put(&out, "{\"supportSummary\":true,\"passed\":%s,\"cases\":%d,\"fps\":%d,\"required\":%d}\n",
            ok ? "true" : "false", s.cases, s.fps, s.count);
    jclass w;
    jmethodID report = method(e, &w, PKG "EngineInputWindow", "report", "()Ljava/lang/String;");
    jstring text = report ? (*e)->CallStaticObjectMethod(e, w, report) : NULL;
    const char *chars = text ? (*e)->GetStringUTFChars(e, text, NULL) : NULL;
    put(&out, "{\"jniProbe\":true,\"returnCode\":%d}\n", chars && chars[0] == '{' ? 0 : 1);
    if (chars) (*e)->ReleaseStringUTFChars(e, text, chars);
    return (*e)->ExceptionCheck(e) ? NULL : (*e)->NewStringUTF(e, out.text);
}

/* Opens the window, declares its input devices acquired and waits for the injected W key, a look
 * drag and a click. */
JNIEXPORT jstring JNICALL J(RecompiledSmoke, runNativeInput)(JNIEnv *e, jclass c, jstring replay) {
    struct startup s;
    Out out = { .used = 0 };
    int fault = 0, seen = 0;
    long long started = millis();
    const char *path = (*e)->GetStringUTFChars(e, replay, NULL);
    int ok = readStartup(path, &s);
    (*e)->ReleaseStringUTFChars(e, replay, path);
    resetInput();
    jclass w = NULL;
    jlong id = ok ? openWindow(e, &w, started, &fault) : 0;
    if (id) {
        jmethodID poll = (*e)->GetStaticMethodID(e, w, "poll", "(JI)I");
        probeReady = 1;
        while (!seen && millis() - started < 60000 && !(*e)->ExceptionCheck(e)
                && (*e)->CallStaticIntMethod(e, w, poll, id, 1) != -2) {
            pthread_mutex_lock(&lock);
            seen = wPresses > 0 && moves > 0 && clicks > 0;
            pthread_mutex_unlock(&lock);
            usleep(10000);
        }
        probeReady = 0;
    }
    put(&out, "{\"inputProbe\":true,\"window\":%s,\"fault\":%d}\n", id ? "true" : "false", fault);
    inputRow(&out);
    put(&out, "{\"supportSummary\":true,\"passed\":%s}\n{\"jniProbe\":true,\"returnCode\":%d}\n",
            ok && seen ? "true" : "false", id ? 0 : 1);
    return (*e)->ExceptionCheck(e) ? NULL : (*e)->NewStringUTF(e, out.text);
}

JNIEXPORT void JNICALL J(EngineInputWindow, nativeSource)(JNIEnv *e, jclass c, jboolean isValid, jboolean isForeground) {
    pthread_mutex_lock(&lock);
    foreground = isValid && isForeground;
    /* Input that loses the window is let go. */
    if (!foreground) memset(held, 0, sizeof held), buttons = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL J(EngineInputWindow, nativeKey)(JNIEnv *e, jclass c, jint key, jboolean pressed, jint time) {
    if (key < 0 || key > 255) return;
    pthread_mutex_lock(&lock);
    keyTransitions++;
    if (pressed && !held[key] && key == 17) wPresses++;
    held[key] = pressed != 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL J(EngineInputWindow, nativePointer)(JNIEnv *e, jclass c, jint dx, jint dy, jint turn, jint pressed, jint time) {
    pthread_mutex_lock(&lock);
    pointerEvents++;
    if (dx || dy) moves++;
    clicks += __builtin_popcount(pressed & ~buttons);
    buttons = pressed;
    wheel += turn;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL J(EngineInputWindow, nativeGamepad)(JNIEnv *e, jclass c, jboolean connected, jint pressed,
        jint leftTrigger, jint rightTrigger, jint lx, jint ly, jint rx, jint ry) {
    pthread_mutex_lock(&lock);
    padEvents++;
    padButtons = connected ? pressed : 0;
    /* The motors follow the triggers: firing rumbles the strong one, aiming the weak one. */
    if (connected && (leftTrigger != padLt || rightTrigger != padRt)) rumbleSequence++;
    padLt = connected ? leftTrigger : 0;
    padRt = connected ? rightTrigger : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL J(EngineInputWindow, inputProbeReady)(JNIEnv *e, jclass c) { return probeReady; }

JNIEXPORT jlong JNICALL J(EngineInputWindow, nativeRumble)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jlong packed = rumbleSequence << 32 | (jlong) (padLt * 257) << 16 | padRt * 257;
    pthread_mutex_unlock(&lock);
    return packed;
}

/* Queues an order; the game serves it on its next presented frame. */
JNIEXPORT jboolean JNICALL J(MetroShopNative, deliver)(JNIEnv *e, jclass c, jint order, jint slot, jint amount,
        jstring cls, jstring swap) {
    jboolean accepted = JNI_FALSE;
    const char *name = cls ? (*e)->GetStringUTFChars(e, cls, NULL) : NULL;
    pthread_mutex_lock(&lock);
    if (name && amount > 0 && orderCount < 64) {
        orders[orderCount].id = order, orders[orderCount].count = amount, orders[orderCount].state = 0;
        snprintf(orders[orderCount++].cls, sizeof orders[0].cls, "%s", name);
        accepted = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    if (name) (*e)->ReleaseStringUTFChars(e, cls, name);
    return accepted;
}

/* Each served order once, as "id:2:count"; served orders leave the queue. */
JNIEXPORT jstring JNICALL J(MetroShopNative, finished)(JNIEnv *e, jclass c) {
    Out out = { .used = 0 };
    pthread_mutex_lock(&lock);
    int kept = 0;
    for (int i = 0; i < orderCount; i++) {
        if (orders[i].state) put(&out, "%s%d:%d:%d", out.used ? " " : "", orders[i].id, orders[i].state, orders[i].count);
        else orders[kept++] = orders[i];
    }
    orderCount = kept;
    pthread_mutex_unlock(&lock);
    return (*e)->NewStringUTF(e, out.text);
}
